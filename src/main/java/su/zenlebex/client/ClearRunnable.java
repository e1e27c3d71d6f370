/*
 * Clears the activity's flipperHelper; the callback is kept only to reach the activity.
 */
package su.zenlebex.client;

class ClearRunnable implements Runnable {
    final ServiceCallback callback;

    ClearRunnable(final ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.flipperHelper.clear();
    }
}
