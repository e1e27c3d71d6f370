/*
 * Shows only a loading layout and, once resumed, acts on the order the driver was asked about and
 * then leaves. rejectOrder reads mode and order from the ask screen's back stack arguments or,
 * when that screen is not on the stack, from the service's pending order. It picks a service call
 * by mode and ends with navController.popBackStack() unless a service call throws, in which case
 * onResume only prints the RemoteException.
 */
package su.zenlebex.client.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavBackStackEntry;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.PendingOrder;

public class RejectOrderActionFragment extends BaseFragment {

	private void rejectOrder() throws RemoteException {
		int mode = 0;
		Order order = null;
		try {
			NavBackStackEntry askEntry = navController.getBackStackEntry(R.id.orderAskFragment);
			mode = askEntry.getArguments().getInt("mode");
			order = askEntry.getArguments().getParcelable("order");
		} catch (IllegalArgumentException ignored) {
			// The ask screen is not on the back stack, fall back to the service's pending order
			PendingOrder pendingOrder = service.getPendingOrder();
			mode = pendingOrder.getMode();
			order = pendingOrder.getOrder();
		}

		if (order != null) {
			// Modes 1 and 2 mark the order done and mode 4 rejects it. Any other mode, or a null
			// order, sends nothing but still pops the screen.
			if (mode == 1 || mode == 2) {
				service.markOrderDone(order.getId());
			} else if (mode == 4) {
				service.rejectOrder(order.getId());
			}
		}
		navController.popBackStack();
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
				rejectOrder();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		});
	}
}
