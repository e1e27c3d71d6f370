/*
 * Drops the activity's active reservation when it matches the given order id; if screen 12 is
 * current, it first leaves that screen through onBackKey.
 */
package su.zenlebex.client;

class ClearPreorderRunnable implements Runnable {
    final ServiceCallback callback;
    final int orderId;

    ClearPreorderRunnable(final ServiceCallback callback, final int orderId) {
        this.callback = callback;
        this.orderId = orderId;
    }

    @Override
    public void run() {
        // The null check comes first because comparing the Integer with the int unboxes it.
        if (callback.activity.activeReservationId != null && callback.activity.activeReservationId == orderId) {
            if (callback.activity.connectionState == 12) {
                callback.activity.onBackKey();
            }
            callback.activity.activeReservationId = null;
        }
    }
}
