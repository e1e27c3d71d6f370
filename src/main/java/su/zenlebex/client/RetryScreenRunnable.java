/*
 * Opens the activity's error dialog and prints any exception thrown while showing it, instead of
 * letting the exception escape run.
 */
package su.zenlebex.client;

class RetryScreenRunnable implements Runnable {
    final ServiceCallback callback;

    RetryScreenRunnable(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.activity.showErrorDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
