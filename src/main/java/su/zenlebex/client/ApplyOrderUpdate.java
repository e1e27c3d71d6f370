/*
 * Applies an order update to the activity. It sets the current order, shows it in the flipper and
 * switches the busy indicator on or off, and all three depend on the order setCurrentOrder leaves
 * in currentOrder2. When the update carries no order and the connection state is 11, a
 * cancellation message is shown.
 */
package su.zenlebex.client;

import android.widget.Button;

import su.zenlebex.client.model.Order;

    class ApplyOrderUpdate implements Runnable {

        final Order newOrder;
        final ServiceCallback callback;

        ApplyOrderUpdate(ServiceCallback callback, Order taxOrder) {
            this.callback = callback;
            this.newOrder = taxOrder;
        }

        @Override
        public void run() {
            // The rate button is enabled only when the no_rate_change preference is not "1" and
            // the order does not lock its rate. A null order leaves the button unchanged.
            if (newOrder != null) {
                ((Button) callback.activity.findViewById(R.id.rateName)).setEnabled(!callback.activity.prefs.getString("no_rate_change", "0").equals("1") && !newOrder.isRateLocked());
            }
            callback.activity.setCurrentOrder(newOrder);
            // currentOrder is overwritten only when currentOrder2 is non-null, so an empty update
            // keeps the previous currentOrder.
            if (callback.activity.currentOrder2 != null) {
                callback.activity.currentOrder = callback.activity.currentOrder2;
            }
            callback.activity.flipperHelper.showOrder(callback.activity.currentOrder2);
            callback.activity.busyIndicator2.setActive(callback.activity.currentOrder2!=null);
            // States 11, 14 and 2 pass this check, but the inner check excludes 14 and 2. So only
            // state 11 with no order shows order_cancelled.
            if (newOrder == null && (callback.activity.connectionState.intValue() == 11 || callback.activity.connectionState.intValue() == 14 || callback.activity.connectionState.intValue() == 2)) {
                if (!(callback.activity.connectionState.intValue() == 14 || callback.activity.connectionState.intValue() == 2)) {
                    callback.activity.showSimpleMessage(callback.activity.getString(R.string.order_cancelled));
                }
            }
        }
    }
