/*
 * Brings one NavController up to the service's state: connect records the controller first, so
 * isConnected tells the activity it need not call again for it, and only then may navigate to the
 * offer screen. A null controller counts as connected, so nothing is attempted without one.
 */
package su.zenlebex.client.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.support.NavOptionsHelper;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.model.PendingOrder;
import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * Brings the nested navigation up to the service's state once per nav controller: an order offer
 * the service holds (made while no screen was listening, e.g. when the offer launched the app)
 * opens the offer screen, unless an order-action link the activity holds answers it.
 */
class NavigationHelper {
    private final MainActivity activity;
    private NavController connected;

    NavigationHelper(MainActivity activity) {
        this.activity = activity;
    }

    boolean isConnected(NavController navController) {
        return navController == null || navController == connected;
    }

    void connect(SkatServiceBinder2 service, NavController navController) {
        connected = navController;
        // The controller is still recorded, so when the activity's pending intent wins the offer
        // is not reopened later for this controller.
        if (activity.getPendingIntent() != null) return;
        try {
            PendingOrder pending = service.getPendingOrder();
            NavDestination current = navController.getCurrentDestination();
            // Nothing to show without an offer or its order, and an offer screen already on top is
            // not opened a second time.
            if (pending == null || pending.getOrder() == null || current != null && current.getId() == R.id.orderAskFragment)
                return;
            // The offer screen gets its mode, the order and the timestamp at which the offer times
            // out.
            Bundle args = new Bundle();
            args.putInt("mode", pending.getMode());
            args.putParcelable("order", pending.getOrder());
            args.putLong("timeoutTimestamp", pending.getTimeoutTimestamp());
            navController.navigate(R.id.orderAskFragment, args, NavOptionsHelper.getDefaultNavOptions());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
