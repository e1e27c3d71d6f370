/*
 * Ends the cash-accepted wait by re-enabling the given button and setting its label to the
 * cash_accepted string; ServiceStatusRunnable posts it 60 seconds after disabling the button.
 */
package su.zenlebex.client;

import android.widget.Button;

class CashAcceptedButtonRunnable implements Runnable {
    final ServiceStatusRunnable statusRunnable;
    final Button button;

    CashAcceptedButtonRunnable(final ServiceStatusRunnable statusRunnable, final Button button) {
        this.statusRunnable = statusRunnable;
        this.button = button;
    }

    @Override
    public void run() {
        button.setText(statusRunnable.callback.activity.getString(R.string.cash_accepted));
        button.setEnabled(true);
    }
}
