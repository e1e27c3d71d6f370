/*
 * Tells the user that a preorder was cancelled, for any order id. If the id is the active
 * reservation, it leaves screen 12 through onBackKey when that screen is current, and it clears
 * activeReservationId.
 */
package su.zenlebex.client;

class PreorderCancelledRunnable implements Runnable {
    final ServiceCallback callback;
    final int orderId;

    PreorderCancelledRunnable(final ServiceCallback callback, final int orderId) {
        this.callback = callback;
        this.orderId = orderId;
    }

    @Override
    public void run() {
        callback.activity.showSimpleMessage(callback.activity.getString(R.string.preorder_cancelled));
        if (callback.activity.activeReservationId != null && callback.activity.activeReservationId == orderId) {
            if (callback.activity.connectionState == 12) {
                callback.activity.onBackKey();
            }
            callback.activity.activeReservationId = null;
        }
    }
}
