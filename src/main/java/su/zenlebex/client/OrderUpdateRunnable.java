/*
 * Shows one order through the activity's flipperHelper and passes the boolean flag to showOrder
 * unchanged; what the flag does is decided there.
 */
package su.zenlebex.client;

import su.zenlebex.client.model.Order;

class OrderUpdateRunnable implements Runnable {
    final ServiceCallback callback;
    final Order order;
    final boolean flag;

    OrderUpdateRunnable(final ServiceCallback callback, final Order order, final boolean flag) {
        this.callback = callback;
        this.order = order;
        this.flag = flag;
    }

    @Override
    public void run() {
        callback.activity.flipperHelper.showOrder(order, flag);
    }
}
