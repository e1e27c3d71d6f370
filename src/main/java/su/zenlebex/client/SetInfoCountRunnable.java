/*
 * Sets arrivalInfo's time directly from the received count, without the times-60 conversion that
 * ServiceStatusRunnable applies.
 */
package su.zenlebex.client;

class SetInfoCountRunnable implements Runnable {
    final ServiceCallback callback;
    final int count;

    SetInfoCountRunnable(final ServiceCallback callback, final int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        callback.activity.arrivalInfo.setTime(count);
    }
}
