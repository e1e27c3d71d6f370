/*
 * Sets the network indicator to STATE_DONE for status 3 or STATE_WAITING for any other status,
 * resets the ads adapter when one exists, and marks the user unavailable in the service.
 */
package su.zenlebex.client;

import android.os.RemoteException;

class ServiceStopRunner implements Runnable {
    private final ServiceCallback callback;
    private final int status;

    ServiceStopRunner(ServiceCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        // status 3 gets its own indicator state
        if (status == 3) {
            callback.activity.setNetIndicator(MainActivity.STATE_DONE);
        } else {
            callback.activity.setNetIndicator(MainActivity.STATE_WAITING);
        }
        // The ads adapter may be null, so it is reset only when set.
        if (callback.activity.adsAdapter != null) {
            callback.activity.adsAdapter.reset();
        }
        try {
            // A RemoteException is only printed, after the indicator has already been updated.
            callback.activity.service.setAvailable(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
