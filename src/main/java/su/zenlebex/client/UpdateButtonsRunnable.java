/*
 * Sets up the current-order controls. flipperHelper gets the first flag together with the
 * hide_price and call_enable preferences. Then the on-place, start-order, reject and
 * client-not-out buttons are shown or hidden, and arrivalInfo gets the arrival value.
 */
package su.zenlebex.client;

import android.view.View;
import android.widget.Button;

class UpdateButtonsRunnable implements Runnable {
    final ServiceCallback callback;
    final boolean first;
    final boolean onPlace;
    final int arrivalMinutes;
    final boolean showReject;
    final boolean showNotOut;

    UpdateButtonsRunnable(final ServiceCallback callback, final boolean first, final boolean onPlace, final int arrivalMinutes, final boolean showReject, final boolean showNotOut) {
        this.callback = callback;
        this.first = first;
        this.onPlace = onPlace;
        this.arrivalMinutes = arrivalMinutes;
        this.showReject = showReject;
        this.showNotOut = showNotOut;
    }

    @Override
    public void run() {
        final Button onPlaceBtn = (Button) callback.activity.findViewById(R.id.onplaceButton);
        final Button cashAcceptedBtn = (Button) callback.activity.findViewById(R.id.startOrderButton);
        // Both preferences are stored as strings and count as on only when they equal "1"; a
        // missing value defaults to "0".
        final boolean pref = callback.activity.prefs.getString("call_enable", "0").equals("1");
        final boolean priceVisible = callback.activity.prefs.getString("hide_price", "0").equals("1");
        callback.activity.flipperHelper.updateOrderControls(first, priceVisible, pref);
        // With onPlace set, startOrderButton shows only when not busy. Without onPlace, a busy
        // activity shows it, and a non-busy one leaves its visibility unchanged.
        if (onPlace) {
            onPlaceBtn.setVisibility(View.VISIBLE);
            if (callback.activity.isBusy) {
                cashAcceptedBtn.setVisibility(View.GONE);
            } else {
                cashAcceptedBtn.setVisibility(View.VISIBLE);
            }
        } else {
            onPlaceBtn.setVisibility(View.GONE);
            if (callback.activity.isBusy) {
                cashAcceptedBtn.setVisibility(View.VISIBLE);
            }
        }
        callback.activity.arrivalInfo.setTime(arrivalMinutes);
        final Button rejectOrderBtn = (Button) callback.activity.findViewById(R.id.rejectOrderButton);
        // The reject button is visible when the service asks for it or allowReject is set;
        // otherwise it becomes INVISIBLE and keeps its layout space.
        if (showReject) {
            rejectOrderBtn.setVisibility(View.VISIBLE);
        } else if (callback.activity.allowReject) {
            rejectOrderBtn.setVisibility(View.VISIBLE);
        } else {
            rejectOrderBtn.setVisibility(View.INVISIBLE);
        }
        final Button notOutBtn = (Button) callback.activity.findViewById(R.id.clientNotOutButton);
        // The client-not-out button follows showNotOut alone, and when hidden it becomes INVISIBLE
        // so the layout does not shift.
        if (showNotOut) {
            notOutBtn.setVisibility(View.VISIBLE);
        } else {
            notOutBtn.setVisibility(View.INVISIBLE);
        }
    }
}
