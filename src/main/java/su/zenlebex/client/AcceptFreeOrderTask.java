/*
 * Adds a free order's text to the activity's free-orders list unless its id is already recorded,
 * then maps the new row's index to that order id in orderCounts.
 */
package su.zenlebex.client;

import android.util.Log;

    class AcceptFreeOrderTask implements Runnable {
        final int orderId;
        final String orderText;
        final ServiceCallback callback;

        AcceptFreeOrderTask(ServiceCallback callback, int orderId, String orderText) {
            this.callback = callback;
            this.orderId = orderId;
            this.orderText = orderText;
        }

        @Override
        public void run() {
            // indexOfValue searches the stored order ids, not the row indexes, so an order id
            // already in the list is dropped here.
            if (callback.activity.orderCounts.indexOfValue(orderId) >= 0) return;
            Log.d("skat", "Принят свободный заказ: " + orderText);
            callback.activity.freeOrdersAdapter.addOrder(orderText);
            int count = callback.activity.freeOrdersAdapter.getCount();
            // The new row is the last one, so its index is count minus 1; e.g. with two rows
            // before, the new row gets index 2.
            callback.activity.orderCounts.put(count - 1, orderId);
        }
    }
