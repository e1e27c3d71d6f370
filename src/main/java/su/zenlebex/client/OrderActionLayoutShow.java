/*
 * Shows the given order's details, then switches the reservation area to its action layout and
 * hides the confirm layout; OrderScreenShow does the reverse swap.
 */
package su.zenlebex.client;

import android.view.View;
import android.widget.LinearLayout;

import su.zenlebex.client.model.Order;

class OrderActionLayoutShow implements Runnable {
    private final ServiceCallback callback;
    private final Order order;

    OrderActionLayoutShow(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        callback.activity.showOrderDetails(order);
        // The visibilities are set after showOrderDetails, so they are what this run leaves in
        // place.
        final LinearLayout confirmLayout = (LinearLayout) callback.activity.findViewById(R.id.resConfirmLayout);
        final LinearLayout actionLayout = (LinearLayout) callback.activity.findViewById(R.id.resOrderActionLayout);
        confirmLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
    }
}
