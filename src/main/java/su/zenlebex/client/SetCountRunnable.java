/*
 * Hands a single count to the activity's locationTracker through setCount, without any check or
 * conversion.
 */
package su.zenlebex.client;

class SetCountRunnable implements Runnable {
    final ServiceCallback callback;
    final int count;

    SetCountRunnable(final ServiceCallback callback, final int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        callback.activity.locationTracker.setCount(count);
    }
}
