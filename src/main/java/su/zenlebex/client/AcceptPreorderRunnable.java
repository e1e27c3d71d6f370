/*
 * Adds an accepted preorder to the activity's order list unless its id is already stored as a
 * value in messageCounts. It logs the route ends when present, puts the order into orderAdapter,
 * records the id under the new list position, and then resizes the reservation lists.
 */
package su.zenlebex.client;

import android.util.Log;

import su.zenlebex.client.model.Order;

class AcceptPreorderRunnable implements Runnable {
    final ServiceCallback callback;
    final Order order;

    AcceptPreorderRunnable(final ServiceCallback callback, final Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        // Returns without touching the adapter when messageCounts already holds this order id as a
        // value.
        if (callback.activity.messageCounts.indexOfValue(order.getId()) >= 0) {
            return;
        }
        Log.d("skat", "Принят предварительный заказ: " + order.getId());
        if (order.getSource() != null) {
            Log.d("skat", "Адрес начала маршрута: " + order.getSource().toString());
        }
        if (order.getDestination() != null) {
            Log.d("skat", "Адрес назначения: " + order.getDestination().toString());
        }
        callback.activity.orderAdapter.put(order);
        // After put, getCount includes the new order, so the key is the count minus one; for
        // example, a count of 3 stores the id under key 2.
        final int position = callback.activity.orderAdapter.getCount();
        callback.activity.messageCounts.put(position - 1, order.getId());
        callback.activity.adjustReservListHeights();
    }
}
