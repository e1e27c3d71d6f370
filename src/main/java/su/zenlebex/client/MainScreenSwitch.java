/*
 * Sets the network indicator to STATE_IDLE, then starts the location tracker's tracking.
 */
package su.zenlebex.client;

class MainScreenSwitch implements Runnable {
    private final ServiceCallback callback;

    MainScreenSwitch(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setNetIndicator(MainActivity.STATE_IDLE);
        callback.activity.locationTracker.startTracking();
    }
}
