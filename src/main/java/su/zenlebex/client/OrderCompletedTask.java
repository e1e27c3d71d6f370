/*
 * Finishes an order on screen. It optionally announces payment, hides the priority indicator that
 * BindOrderViewTask may have shown, clears the current order, and refreshes the flipper and busy
 * indicator.
 */
package su.zenlebex.client;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

    class OrderCompletedTask implements Runnable {
        final boolean paid;
        final ServiceCallback callback;

        OrderCompletedTask(ServiceCallback callback, boolean paid) {
            this.callback = callback;
            this.paid = paid;
        }

        @Override
        public void run() {
            Log.d("skat", "Order completed2");

            // The payment_received message appears only when paid is true.
            if (paid) {
                callback.activity.showSimpleMessage(callback.activity.getString(R.string.payment_received));
            }

            LinearLayout priorityIndicator = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
            priorityIndicator.setVisibility(View.GONE);

            callback.activity.setCurrentOrder(null);
            // showOrder and the busy indicator read currentOrder2 after setCurrentOrder(null), so
            // they reflect whatever that call leaves there.
            callback.activity.flipperHelper.showOrder(callback.activity.currentOrder2);
            callback.activity.busyIndicator2.setActive(callback.activity.currentOrder2!=null);
        }
    }
