/*
 * Refreshes the location tracker's regions on the device, then sends the $RGNS command to the
 * service.
 */
package su.zenlebex.client;

import android.os.RemoteException;

    class RefreshRegionsTask implements Runnable {
        final ServiceCallback callback;

        RefreshRegionsTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.locationTracker.refreshRegions();
            // A RemoteException from the command is swallowed, so the earlier region refresh still
            // stands.
            try {
                callback.activity.service.sendCommand("$RGNS");
            } catch (RemoteException ignored) {}
        }
    }
