/*
 * Fills the order-details screen from an Order. It sets the info button, extras, registration
 * time, a client and service caption, route points, comments with tappable phone numbers, price
 * lines and the two navigator buttons. Views are looked up from callback.activity on every run.
 * Most optional rows are set to GONE when they have nothing to show, so they do not keep an
 * earlier order's content. The code reads activity state (extras, showDiscount, the helper's
 * currency suffix, the order_sendregtime preference) but writes only to views.
 */
package su.zenlebex.client;

import android.graphics.Color;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import su.zenlebex.client.model.Client;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.PriorityLevel;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.Service;
import su.zenlebex.client.ui.RouteToggleView;
import support.StringUtils;

    class BindOrderViewTask implements Runnable {
        final Order order;
        final ServiceCallback callback;

        BindOrderViewTask(ServiceCallback callback, Order order) {
            this.callback = callback;
            this.order = order;
        }

        @Override
        public void run() {

            TextView clientView = (TextView) callback.activity.findViewById(R.id.clientTextView);
            TextView commentsView = (TextView) callback.activity.findViewById(R.id.commentTextView);
            TextView priceView = (TextView) callback.activity.findViewById(R.id.orderPriceTextView);
            LinearLayout priorityIndicator = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
            Button startSrcButton = (Button) callback.activity.findViewById(R.id.startSrcNavButton);
            Button startDstButton = (Button) callback.activity.findViewById(R.id.startDstNavButton);
            RouteToggleView routePointsView = (RouteToggleView) callback.activity.findViewById(R.id.routeToggleView);

            // The route view is reset before src, dst and waypoints are set again below.
            routePointsView.reset();
            // Both branches set visibility because the same button serves every order shown.
            if (order.isInfoHidden()){
                callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.GONE);
            }
            else{
                callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.VISIBLE);
            }

            TextView extrasView = (TextView) callback.activity.findViewById(R.id.extrasTextView);
            extrasView.setText(order.getExtrasText(callback.activity.extras));
            // Visibility follows the text the view holds after setText, so null or empty extras
            // text hides the row.
            if (StringUtils.isEmpty(extrasView.getText() != null ? extrasView.getText().toString() : null)) {
                extrasView.setVisibility(View.GONE);
            } else {
                extrasView.setVisibility(View.VISIBLE);
            }

            //begin regtime
            DateFormat dateFormat = new SimpleDateFormat("HH:mm");
            // The time row shows only when order_sendregtime is on (default off) and the order has
            // a time. It reads as the registered_time label plus 24-hour HH:mm, e.g. "<label>
            // 14:05".
            boolean sendRegtime = callback.activity.getBooleanPref("order_sendregtime", false);
            String regtime = callback.activity.getString(R.string.registered_time);

            TextView orderRegTime = (TextView) callback.activity.findViewById(R.id.orderRegTime);

            // The null check lets layouts without an orderRegTime view skip this block.
            if (orderRegTime != null) {
                if (!sendRegtime || StringUtils.isEmpty(order.getRegTime() != null ? order.getRegTime().toString() : null)) {
                    orderRegTime.setVisibility(View.GONE);
                } else {
                    orderRegTime.setText(regtime + " " + dateFormat.format(order.getRegTime()));
                    orderRegTime.setVisibility(View.VISIBLE);
                }
            }
            //end regtime

            Client client = order.getClient();
            Service service = order.getService();

            // For a counterparty client, who is the counterparty name, or the generic counterparty
            // string when that name is empty. If the client also has a name, it becomes "A (B)"
            // for client A of counterparty B. Other clients use their own name.
            String who = null;
            if (order.hasClient()) {
                if (order.getClient().isCounterparty())
                {
                    who = client.getCounterpartyName();

                    if (StringUtils.isEmpty(who))
                        who = callback.activity.getString(R.string.counterparty);

                    if (order.getClient().hasName())
                        who = String.format("%s (%s)", order.getClient().getName(), who);
                } else {
                    who = order.getClient().getName();
                }
            }

            // A visible service is prefixed in parentheses, e.g. "(S) A". It stands alone when who
            // is null. Without service or client text the caption is "--".
            if (order.hasService() && service.isVisible() && who != null)
                who = String.format("(%s) %s", service.getName(), who);
            else if (order.hasService() && service.isVisible())
                who = service.getName();
            else if (order.hasClient() && who != null)
                who = who;
            else
                who = "--";

            clientView.setText(who);
            if (order.hasSrc())
                routePointsView.setSrc(order.getSrc());
            if (order.hasDst())
                routePointsView.setDst(order.getDst());


            // A priority adds its name as the first line above the comment and shows the indicator
            // in the priority's colour. Color.parseColor throws IllegalArgumentException for a
            // colour string it cannot parse.
            String comments = order.getComment();
            if (order.hasPriority()) {
                PriorityLevel priority = order.getPriority();
                comments = String.format("%s\n%s", priority.getName(), comments);

                priorityIndicator.setVisibility(View.VISIBLE);
                priorityIndicator.setBackgroundColor(Color.parseColor(priority.getColor()));
            }

            // The noncash label is appended after a single space.
            if (order.isNoncash()) {
                comments = String.format("%s %s", comments, callback.activity.getString(R.string.noncash));
            }


            // Matches a run of four or more digits, optionally led by "+", that does not touch
            // other digits. Linkify turns each match into a tel: link; e.g. "call 12345" has a
            // match, "call 123" has none.
            Pattern p = Pattern.compile("(?:^|[^0-9])(\\+?[0-9]{4,})(?:[^0-9]|$)");

            if (!StringUtils.isEmpty(comments)) {
                commentsView.setText(comments);
                Linkify.addLinks(commentsView, p, "tel:");
                commentsView.setVisibility(View.VISIBLE);
            } else {
                commentsView.setVisibility(View.GONE);
            }

            // The price text is cleared first, so an order without a rate shows no price left from
            // the previous order.
            priceView.setText("");
            if (order.hasRate())
            {
                Rate rate = order.getRate();

                BigDecimal priceValue2 = null;
                String strPrice = null;
                // Only a fixed-price rate gives a price line. Otherwise priceValue2 stays null and
                // is passed to formatDiscount as null.
                if (rate.hasFixedPrice())
                {
                    priceValue2=order.getPrice(rate.getRounding());
                    // The amount_value format with the currency suffix appended formats the price
                    // rounded by the rate.
                    strPrice = String.format(callback.activity.getString(R.string.amount_value)+callback.activity.getHelper().currencySuffix, priceValue2);
                }

                String strMarkup = null;
                if (order.hasMarkup()) {
                    strMarkup = order.formatMarkup(rate.getRounding(), callback.activity.getHelper().currencySuffix);
                    if (strMarkup != null)
                        strMarkup = String.format("%s: %s", callback.activity.getString(R.string.markup), strMarkup);
                }

                String strDiscount = null;
                // A discount line needs a discount above zero and either the order's own
                // visibility flag or the activity-wide showDiscount.
                if ((order.isDiscountVisible() || callback.activity.showDiscount) && order.getDiscount().signum() > 0) {

                    strDiscount = order.formatDiscount(priceValue2, callback.activity.getHelper().currencySuffix);
                    if (strDiscount != null)
                        strDiscount = String.format("%s: %s", callback.activity.getString(R.string.discount), strDiscount);
                }

                // skipNulls drops absent parts, so price, markup and discount appear one per line
                // in that order; e.g. price plus discount gives two lines.
                priceView.setText(Joiner.on("\n").skipNulls().join(strPrice, strMarkup, strDiscount));
            }

            // The src button needs a non-null, non-zero latitude; a zero latitude is treated as no
            // coordinate.
            if (order.hasSrc() && order.getSrc().getLatitude() != null && order.getSrc().getLatitude() != 0) {
                Log.d("skat", "Показываем кнопку навигатора src");
                startSrcButton.setVisibility(View.VISIBLE);
            } else {
                Log.d("skat", "Скрываем кнопку навигатора src (нулевая координата)");
                startSrcButton.setVisibility(View.GONE);
            }

            // The dst button also shows when the order has dst navigation, even without a usable
            // dst latitude.
            if (order.hasDstNavigation() || (order.hasDst() && order.getDst().getLatitude() != null && order.getDst().getLatitude() != 0)) {
                Log.d("skat", "Показываем кнопку навигатора dst");
                startDstButton.setVisibility(View.VISIBLE);
            } else {
                Log.d("skat", "Скрываем кнопку навигатора dst (нулевая координата)");
                startDstButton.setVisibility(View.GONE);
            }

            routePointsView.setWaypoints(order.getWaypoints());
        }
    }
