/*
 * Shows the activity's simple message with the unblocked_success string; it takes no data besides
 * the callback.
 */
package su.zenlebex.client;

class UnblockedMessageShow implements Runnable {
    private final ServiceCallback callback;

    UnblockedMessageShow(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.showSimpleMessage(callback.activity.getString(R.string.unblocked_success));
    }
}
