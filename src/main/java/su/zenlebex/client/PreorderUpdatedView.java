/*
 * Refreshes the reservation views for an updated preorder. It marks the order as the active
 * reservation on the activity and in the service, fills address, extras, route start, client, time
 * and comment, and shows the action layout instead of the confirm layout. It then always shows a
 * preorder_updated message with the time and plays the sms sound. Unlike PreorderBoundView, it
 * fills extras before the address, sets the comment even when null, adds no phone links and never
 * calls notifyPreorderBound.
 */
package su.zenlebex.client;

import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import su.zenlebex.client.model.Client;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.ui.RouteToggleView;
import support.StringUtils;

class PreorderUpdatedView implements Runnable {
    private final ServiceCallback callback;
    private final Order order;

    PreorderUpdatedView(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        callback.activity.activeReservationId = order.getId();
        // A RemoteException is only printed; the view updates still happen.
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
        TextView extrasTextView =
                (TextView) callback.activity.findViewById(R.id.resExtrasTextView);
        extrasTextView.setText(order.getExtrasText(callback.activity.extras));
        boolean extrasTextNotNull = true;
        if (extrasTextView.getText() == null)
            extrasTextNotNull = false;
        // The extras view is hidden for null or empty text and visible otherwise.
        if (StringUtils.isEmpty((extrasTextNotNull) ? extrasTextView.getText().toString() : null)) {
            extrasTextView.setVisibility(View.GONE);
        } else {
            extrasTextView.setVisibility(View.VISIBLE);
        }

        final Place src = order.getPlace();
        // Without a place, the address text is left as it was; a null house is skipped, so street
        // "A" alone gives "A".
        if (src != null) {
            if (src.getStreet() != null) {
                srcLatLngTextView.setText(Joiner.on(";").skipNulls()
                        .join(src.getStreet(), src.getHouse()));
            } else {
                srcLatLngTextView.setText("");
            }
        }
        resRoutePointsTextView.reset();
        resRoutePointsTextView.setSrc(src);

        final Client client = order.getClient();
        // Without a client, the client view is not touched; an empty contact name becomes the
        // counterparty string before the names are joined with ", ".
        if (client != null) {
            String contactName = null;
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
        // The comment is set even when null, which clears any earlier comment text.
        resCommentTextView.setText(comment);
        confirmLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        // The message and the sound run on every update, with no flag to silence them.
        callback.activity.showSimpleMessage(callback.activity.getString(R.string.preorder_updated) + time);
        callback.activity.orderEventHandler.playSound(R.raw.sms);
    }
}
