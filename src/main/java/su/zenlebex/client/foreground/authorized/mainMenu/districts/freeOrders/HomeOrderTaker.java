/*
 * Intercepts clicks on home orders for the list and map pages. blocksOrder returns false for
 * ordinary orders so the caller carries on. For home orders it shows the status text, or, when the
 * service reports the name home.override as taken, asks for confirmation and calls offerOrder. The
 * pending flag, set from offerOrder's result and cleared by either callback, stops further dialogs
 * while an offer is open, and an order-type error reply runs onDone so the page can refresh.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.widget.Toast;

import app.support.Logger;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.service.HomeCallback;
import su.zenlebex.client.service.HomeModeManager;

class HomeOrderTaker {
	private final BaseFragment fragment;
	private final Runnable onDone;
	/**
	 * True while an offer awaits a reply from the service.
	 */
	private boolean pending = false;

	HomeOrderTaker(BaseFragment fragment, Runnable onDone) {
		this.fragment = fragment;
		this.onDone = onDone;
	}

	// Returns true when the order is a home order and the click was handled here
	boolean blocksOrder(FreeOrder order) {
		if (order == null || !order.isHome())
			return false;
		Context context = fragment.getContext();
		// Without a context or service the click is still swallowed, so the caller never accepts a
		// home order itself.
		if (context == null || !fragment.isServiceAvailable())
			return true;
		boolean override = false;
		try {
			// A remote failure leaves override false, which falls through to the status toast.
			override = fragment.service.isNameTaken("home.override");
		} catch (RemoteException ignored) {
		}
		if (!override) {
			Toast.makeText(context, FreeOrdersAdapter.getStatusText(context, order), Toast.LENGTH_LONG).show();
			return true;
		}
		// While an offer is pending, further clicks are swallowed with no dialog.
		if (pending)
			return true;
		new AlertDialog.Builder(context)
				.setTitle(R.string.free_order_home_take_title)
				.setMessage(R.string.free_order_home_take_confirm)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.free_order_home_take_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						takeOrder(order.getId());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	private void takeOrder(int orderId) {
		if (!fragment.isServiceAvailable())
			return;
		try {
			// offerOrder's boolean result says whether a reply is awaited; either callback clears
			// the flag.
			pending = fragment.service.offerOrder(orderId, new HomeCallback.Stub() {
				@Override
				public void onHomeMessage(String type, String code, String message) {
					pending = false;
					showError(type, code, message);
				}

				@Override
				public void onHomeState(HomeState state) {
					pending = false;
				}
			});
		} catch (RemoteException ex) {
			Logger.error("HomeOrderTaker", ex);
			pending = false;
		}
	}

	private void showError(String type, String code, String message) {
		// An order error runs onDone instead of showing a toast, and only while the fragment is
		// still added.
		if ("homeerr:order".equals(type)) {
			if (fragment.isAdded() && onDone != null)
				onDone.run();
			return;
		}
		Context context = fragment.getContext();
		if (context == null)
			return;
		String text;
		// Timeouts get their own text; every other error is formatted by
		// HomeModeManager.errorMessage.
		if ("TimeoutException".equals(type))
			text = context.getString(R.string.free_order_home_take_timeout);
		else
			text = HomeModeManager.errorMessage(context, type, code, message);
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
