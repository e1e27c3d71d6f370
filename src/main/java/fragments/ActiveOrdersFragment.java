/*
 * Keeps a clickable strip in sync with the driver's current order, taking it from state events
 * published on the event bus and from a direct query of the bound service on each resume. Every
 * source funnels into setActiveOrder, which stores the order and redraws the strip, so the last
 * order seen is always kept even while no view exists. A navigation listener re-runs the same
 * method on every screen change, so the strip hides on the order screen and reappears when the
 * user leaves it.
 */
package fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.support.NavOptionsHelper;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;

/**
 * A strip over the nested screens with the driver's active order: its status and pickup address.
 * A tap opens the order screen. Hidden without an active order and on the order screen itself.
 */
public class ActiveOrdersFragment extends BaseFragment {
	private View rootView;
	private Order activeOrder;
	/**
	 * Reapplies the stored order rather than fetching a new one, because only the current
	 * destination has changed.
	 */
	private final NavController.OnDestinationChangedListener destinationListener =
			(controller, destination, arguments) -> setActiveOrder(activeOrder);

	public static ActiveOrdersFragment newInstance() {
		return new ActiveOrdersFragment();
	}

	private void setActiveOrder(Order order) {
		activeOrder = order;
		// Before the view is inflated the order is only stored; it is drawn on the next call, such
		// as the one made in onResume.
		if (rootView == null) return;
		NavDestination current = navController.getCurrentDestination();
		// Since && binds tighter than ||, this reads: no order, or the order screen is showing.
		if (order == null || current != null && current.getId() == R.id.orderFragment) {
			rootView.setVisibility(View.GONE);
			return;
		}
		((TextView) rootView.findViewById(R.id.activeOrderStatus)).setText(order.getStatusText(requireContext()));
		((TextView) rootView.findViewById(R.id.activeOrderAddress)).setText(order.hasFrom() ? order.getFrom().formatAddress(requireContext()) : "");
		rootView.setVisibility(View.VISIBLE);
	}

	private void openOrder() {
		if (activeOrder == null) return;
		Bundle args = new Bundle();
		// The order screen receives the order's id under "orderId".
		args.putInt("orderId", activeOrder.getId());
		navigateTo(R.id.orderFragment, args, NavOptionsHelper.getDefaultNavOptions());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_active_orders, container, false);
		rootView.setOnClickListener(view -> openOrder());
		// Registered per view and removed in onDestroyView, so the controller never calls back
		// into a destroyed view.
		navController.addOnDestinationChangedListener(destinationListener);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		navController.removeOnDestinationChangedListener(destinationListener);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		runOnActivity(() -> {
			eventBus.subscribe("SkatServiceState", 4, (code, data) -> {
				// Without the class loader the bundle cannot rebuild the Order parcelable.
				data.setClassLoader(Order.class.getClassLoader());
				setActiveOrder(data.getParcelable("activeOrder"));
			});
			// Without a bound service, only later bus events update the strip.
			if (service != null) {
				try {
					setActiveOrder(service.getCurrentOrder());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
