/*
 * Shows a message string from the service in the activity's simple message display and passes the
 * text through unchanged.
 */
package su.zenlebex.client;

class ShowMessageRunnable implements Runnable {
    final ServiceCallback callback;
    final String message;

    ShowMessageRunnable(final ServiceCallback callback, final String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        callback.activity.showSimpleMessage(message);
    }
}
