/*
 * Replaces the activity's extras list with the received orders and shows the extras area only when
 * the list ends up non-empty.
 */
package su.zenlebex.client;

import java.util.List;

import su.zenlebex.client.util.CollectionUtils;

class OrdersListUpdateRunnable implements Runnable {
    final ServiceCallback callback;
    final List orders;

    OrdersListUpdateRunnable(final ServiceCallback callback, final List orders) {
        this.callback = callback;
        this.orders = orders;
    }

    @Override
    public void run() {
        // Clearing first keeps old entries out of the new list; an empty incoming list hides the
        // extras.
        callback.activity.extras.clear();
        callback.activity.extras.addAll(orders);
        callback.activity.flipperHelper.setExtrasVisible(!CollectionUtils.isEmpty(callback.activity.extras));
    }
}
