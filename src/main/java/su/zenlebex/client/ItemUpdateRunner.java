/*
 * Runnable that passes the stored position to the location tracker's onItemUpdated; it keeps no
 * other state.
 */
package su.zenlebex.client;

class ItemUpdateRunner implements Runnable {
    private final ServiceCallback callback;
    private final int position;

    ItemUpdateRunner(ServiceCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void run() {
        callback.activity.locationTracker.onItemUpdated(position);
    }
}
