/*
 * Makes the given order current and shows it. currentOrder is copied from currentOrder2 without a
 * null check, so a null order clears it, unlike in ApplyOrderUpdate.
 */
package su.zenlebex.client;

import su.zenlebex.client.model.Order;

    class ApplySelectedOrderTask implements Runnable {
        final Order order;
        final ServiceCallback callback;

        ApplySelectedOrderTask(ServiceCallback callback, Order taxOrder) {
            this.callback = callback;
            this.order = taxOrder;
        }

        @Override
        public void run() {
            callback.activity.setCurrentOrder(order);
            callback.activity.currentOrder = callback.activity.currentOrder2;
            callback.activity.flipperHelper.showOrder(callback.activity.currentOrder2);
            // The busy indicator is active exactly when currentOrder2 holds an order.
            callback.activity.busyIndicator2.setActive(callback.activity.currentOrder2!=null);
        }
    }
