/*
 * Shows the given order's details with the confirm layout visible and the action layout hidden,
 * and moves the flipper to page 12 if it is not already there.
 */
package su.zenlebex.client;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import su.zenlebex.client.model.Order;

class OrderScreenShow implements Runnable {
    private final ServiceCallback callback;
    private final Order order;

    OrderScreenShow(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        callback.activity.showOrderDetails(order);
        final LinearLayout confirmLayout = (LinearLayout) callback.activity.findViewById(R.id.resConfirmLayout);
        final LinearLayout actionLayout = (LinearLayout) callback.activity.findViewById(R.id.resOrderActionLayout);
        confirmLayout.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.GONE);
        // The current page is read before switching so it can be saved as the return target.
        Integer displayedChild = ViewFlipper.class.cast(callback.activity
                .findViewById(R.id.ViewFlipper)).getDisplayedChild();
        Log.d("skat", "Текущий экран: " + displayedChild);
        // 12 is the order details page of the flipper
        if (displayedChild.intValue() != 12) {
            // Records that leaving page 12 returns to the previous page, so coming from page 3
            // stores 12 -> 3; when page 12 is already shown, the earlier mapping is kept.
            callback.activity.backMapping.put(12,
                    displayedChild);
            callback.activity.goToPage(12);
        }
    }
}
