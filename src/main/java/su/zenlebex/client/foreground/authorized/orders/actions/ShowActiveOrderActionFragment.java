/*
 * Shows a loading layout and, once resumed, forwards to the screen of the service's current order,
 * or steps back when there is none. onResume hands showActiveOrder to runOnActivity, and a
 * RemoteException from the service is only printed.
 */
package su.zenlebex.client.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.NavOptionsHelper;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;

public class ShowActiveOrderActionFragment extends BaseFragment {

	/**
	 * Without a current order this only calls navController.popBackStack(). Otherwise it opens the order
	 * screen for that order's id.
	 */
	private void showActiveOrder() throws RemoteException {
		Order order = service.getCurrentOrder();
		if (order == null) {
			navController.popBackStack();
		} else {
			Bundle args = new Bundle();
			args.putInt("orderId", order.getId());
			// The order screen gets only the id, as an int under "orderId".
			// NavOptionsHelper.forDestination builds the navigation options from navController.
			navigateTo(R.id.orderFragment, args, NavOptionsHelper.forDestination(navController));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loading, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		runOnActivity(() -> {
			try {
				showActiveOrder();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		});
	}
}
