/*
 * Writes the reserved-order count into the resOrdersCount text and into busyIndicator2.
 */
package su.zenlebex.client;

import android.widget.TextView;

class ReservedOrdersCountRunnable implements Runnable {
    final ServiceCallback callback;
    final int count;

    ReservedOrdersCountRunnable(final ServiceCallback callback, final int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        final TextView busyCountView = (TextView) callback.activity.findViewById(R.id.resOrdersCount);
        busyCountView.setText(String.format("%d", count));
        // With reserv_dontsend on, the text still shows the real count but the indicator gets 0;
        // for example, 3 reserved orders display as 3 while busyIndicator2 holds 0.
        if (callback.activity.getBooleanPref("reserv_dontsend", false)) {
            callback.activity.busyIndicator2.setReservedCount(0);
        } else {
            callback.activity.busyIndicator2.setReservedCount(count);
        }
    }
}
