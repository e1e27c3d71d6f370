/*
 * Puts an order into the activity's myReservationAdapter and resizes the lists, printing any
 * exception so the next step still runs. If the order's id equals activeReservationId, the order
 * is shown again through the callback's showPreorder with false.
 */
package su.zenlebex.client;

import android.os.RemoteException;

import su.zenlebex.client.model.Order;

class RemoveOrderRunnable implements Runnable {
    final ServiceCallback callback;
    final Order order;

    RemoveOrderRunnable(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        try {
            callback.activity.myReservationAdapter.put(order);
            callback.activity.adjustReservListHeights();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (order.getId().equals(callback.activity.activeReservationId)) {
            try {
                callback.showPreorder(order, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
