/*
 * Makes the given order the active reservation, both on the activity and in the service, and fills
 * the reservation views with its address, extras, route start, client, time and comment. The
 * comment gets phone-number links and the action layout replaces the confirm layout. When notify
 * is set, a message and a sound follow and the service is told that the preorder is bound.
 */
package su.zenlebex.client;

import android.os.RemoteException;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.regex.Pattern;

import su.zenlebex.client.model.Client;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.ui.RouteToggleView;
import support.StringUtils;

class PreorderBoundView implements Runnable {
    private final ServiceCallback callback;
    private final Order order;
    private final boolean notify;

    PreorderBoundView(ServiceCallback callback, Order order, boolean notify) {
        this.callback = callback;
        this.order = order;
        this.notify = notify;
    }

    @Override
    public void run() {
        callback.activity.activeReservationId = order.getId();
        // A RemoteException here is only printed; the views are filled in anyway.
        try {
            callback.activity.service.setActiveReservation(callback.activity.activeReservationId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        TextView resClientTextView =
                (TextView) callback.activity.findViewById(R.id.resClientTextView);
        TextView srcLatLngTextView =
                (TextView) callback.activity.findViewById(R.id.resSrcLatLngTextView);
        TextView resTimeTextView =
                (TextView) callback.activity.findViewById(R.id.resTimeTextView);
        TextView resCommentTextView =
                (TextView) callback.activity.findViewById(R.id.resCommentTextView);
        RouteToggleView resRoutePointsTextView =
                (RouteToggleView) callback.activity.findViewById(R.id.resRoutePointsView);
        final LinearLayout confirmLayout = (LinearLayout) callback.activity.findViewById(R.id.resConfirmLayout);
        final LinearLayout actionLayout = (LinearLayout) callback.activity.findViewById(R.id.resOrderActionLayout);

        final Place src = order.getPlace();
        // With no place, the address view keeps whatever text it had before.
        if (src != null) {
            if (src.getStreet() != null) {
                // A null house is skipped, so street "A" with house "12" gives "A;12", and with a
                // null house gives "A".
                srcLatLngTextView.setText(Joiner.on(";").skipNulls()
                        .join(src.getStreet(), src.getHouse()));
            } else {
                srcLatLngTextView.setText("");
            }
        }
        TextView extrasTextView =
                (TextView) callback.activity.findViewById(R.id.resExtrasTextView);
        extrasTextView.setText(order.getExtrasText(callback.activity.extras));
        boolean extrasTextNotNull = true;
        // Extras are hidden when the text is null or empty and shown otherwise.
        if (extrasTextView.getText() == null)
            extrasTextNotNull = false;
        if (StringUtils.isEmpty((extrasTextNotNull) ? extrasTextView.getText().toString() : null)) {
            extrasTextView.setVisibility(View.GONE);
        } else {
            extrasTextView.setVisibility(View.VISIBLE);
        }

        resRoutePointsTextView.reset();
        // reset is called before setSrc on every run, and src is passed even when it is null.
        resRoutePointsTextView.setSrc(src);

        final Client client = order.getClient();
        // With no client, the client view keeps its previous text.
        if (client != null) {
            String contactName = null;
            // A contact name is added only when the client has one, and an empty one becomes the
            // counterparty string, so first name F, no last name and an empty contact name give
            // "F, " followed by that string.
            if (client.hasContactName()) {
                contactName = client.getContactName();
                if (StringUtils.isEmpty(contactName)) {
                    contactName = callback.activity.getString(R.string.counterparty);
                }
            }
            String s = Joiner.on(", ").skipNulls().join(client.getFirstName(),
                    client.getLastName(), contactName);
            resClientTextView.setText(s);
        }
        final String time = order.getTimeText();
        resTimeTextView.setText(time);
        String comment = order.getComment();

        // Matches four or more digits with an optional leading plus that do not touch other
        // digits: "+1234567" in a comment qualifies, while "123" does not.
        Pattern phonePattern = Pattern.compile("(?:^|[^0-9])(\\+?[0-9]{4,})(?:[^0-9]|$)");
        // A null comment leaves the previous comment text, which is still linkified below.
        if (comment != null) {
            resCommentTextView.setText(comment);
        }
        Linkify.addLinks(resCommentTextView, phonePattern, "tel:");
        confirmLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        // Without notify, the views are updated silently and the service is not told.
        if (notify) {
            callback.activity.showSimpleMessage(callback.activity.getString(R.string.preorder_binded) + time);
            callback.activity.orderEventHandler.playSound(R.raw.sms);
            try {
                callback.activity.service.notifyPreorderBound();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
