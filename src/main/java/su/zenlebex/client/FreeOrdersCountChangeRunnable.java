/*
 * Passes two free-order counts to the activity's locationTracker. When free-order auto-update is
 * on and the connection state is 7 or 15, it also sends a $NFORDS command to the service.
 */
package su.zenlebex.client;

import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

class FreeOrdersCountChangeRunnable implements Runnable {
    final ServiceCallback callback;
    final int first;
    final int second;

    FreeOrdersCountChangeRunnable(final ServiceCallback callback, final int first, final int second) {
        this.callback = callback;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        Log.d("skat", "Free orders count change " + first + ":" + second + " currentScreen:" + callback.activity.connectionState + " autoupdate:" + callback.activity.foAutoUpdate);
        callback.activity.locationTracker.setFreeOrdersCount(first, second);
        // Any other connection state, or auto-update being off, only updates the tracker.
        if (callback.activity.foAutoUpdate && (callback.activity.connectionState.equals(7) || callback.activity.connectionState.equals(15))) {
            try {
                // Sends the activity's freeOrderCount, not the received counts; a value of 20
                // gives "$NFORDS;20". A RemoteException is printed and the command is dropped.
                callback.activity.service.sendCommand(String.format(Locale.ENGLISH, "$NFORDS;%d", callback.activity.freeOrderCount));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
