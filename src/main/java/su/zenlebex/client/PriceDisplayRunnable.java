/*
 * Fills the taxometer screen with a finished fare. The total goes to priceLabel, and a second text
 * block joins the raw price, markup, discount and wait time, one per line. Markup and discount
 * lines are built only when an order is given. After writing the text, it enables the taxometer
 * background, hides the pause button, shows the close button and enables the receipt button.
 */
package su.zenlebex.client;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.taxometr.TaxometrResult;

class PriceDisplayRunnable implements Runnable {
    final ServiceCallback callback;
    final TaxometrResult result;
    final int seconds;
    final Order order;

    PriceDisplayRunnable(ServiceCallback callback, TaxometrResult result, int seconds, su.zenlebex.client.model.Order order) {
        this.callback = callback;
        this.result = result;
        this.seconds = seconds;
        this.order = order;
    }

    @Override
    public void run() {
        final TextView priceTextView = (TextView) callback.activity.findViewById(R.id.priceLabel);
        final TextView discountTextView = (TextView) callback.activity.findViewById(R.id.discountTextView);
        final LinearLayout taxometrBg = (LinearLayout) callback.activity.findViewById(R.id.taxometrBg);
        String priceString;
        String rawPriceString = null;
        String ratePriceString;
        String discountString;
        double cost = result.getTotal().doubleValue();
        // Whole totals print without decimals, so 350.0 becomes "350", while 350.5 becomes
        // "350.50" through the default-locale format.
        if (cost % 1 == 0) {
            priceString = String.valueOf((int) cost);
        } else {
            priceString = String.format("%.2f", cost);
        }
        final int secs = seconds;
        String waitTimeString = null;
        // Wait time is shown only for a positive second count; 125 seconds gives mm 2 and ss 5,
        // printed as 02:05 after the wait_time label.
        if (secs > 0) {
            int ss = secs % 60;
            int mm = secs / 60;
            waitTimeString = String.format(callback.activity.getString(R.string.wait_time) + ": %02d:%02d", mm, ss);
        }
        if (order != null) {
            if (result.markup.signum() != 0) {
                ratePriceString = String.format("%s: %.2f%s", callback.activity.getString(R.string.markup), result.markup.doubleValue(), callback.activity.busyIndicator.currency);
            } else {
                ratePriceString = "";
            }
            double rawCost = result.getRawTotal().doubleValue();
            // The raw price line appears only together with a non-zero discount; otherwise
            // rawPriceString stays null.
            if (result.discount.signum() != 0) {
                discountString = String.format("%s: %.2f%s", callback.activity.getString(R.string.discount), result.discount, callback.activity.busyIndicator.currency);
                rawPriceString = String.format("%s: %.2f%s", callback.activity.getString(R.string.raw_price), rawCost, callback.activity.busyIndicator.currency);
            } else {
                discountString = "";
            }
        } else {
            ratePriceString = "";
            discountString = "";
        }
        // Only null parts are skipped, so the empty markup or discount strings still take a line
        // in the joined text.
        final String finalRate = Joiner.on("\n").skipNulls().join(rawPriceString, ratePriceString, discountString, waitTimeString);
        priceTextView.setText(priceString);
        discountTextView.setText(finalRate);
        taxometrBg.setEnabled(true);
        ((Button) callback.activity.findViewById(R.id.taxometrPauseButton)).setVisibility(View.GONE);
        ((Button) callback.activity.findViewById(R.id.taxometrCloseButton)).setVisibility(View.VISIBLE);
        callback.activity.updateReceiptButton(true);
    }
}
