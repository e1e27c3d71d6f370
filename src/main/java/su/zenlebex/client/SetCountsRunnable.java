/*
 * Passes three counts, in the order received, to the activity's locationTracker in one setCounts
 * call, so the tracker gets them together rather than one at a time.
 */
package su.zenlebex.client;

class SetCountsRunnable implements Runnable {
    final ServiceCallback callback;
    final int first, second, third;

    SetCountsRunnable(final ServiceCallback callback, final int first, final int second, final int third) {
        this.callback = callback;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        callback.activity.locationTracker.setCounts(first, second, third);
    }
}
