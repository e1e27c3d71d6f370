/*
 * Sets the activity's network indicator to STATE_ACTIVE and does nothing else.
 */
package su.zenlebex.client;

class SecondScreenSwitch implements Runnable {
    private final ServiceCallback callback;

    SecondScreenSwitch(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setNetIndicator(MainActivity.STATE_ACTIVE);
    }
}
