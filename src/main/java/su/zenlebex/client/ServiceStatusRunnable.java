/*
 * Reacts to one order status code from the service by changing the activity's screens and shared
 * state. Status 4 hides the close and receipt buttons, 11 restarts the arrival countdown, and 87
 * moves to payment screen 14 and locks the cash-accepted button for a minute. Status 100 and
 * declined codes return to screen 1 and clear the current order. The checks run in sequence, and
 * while connectionState is 14 any status other than 100 shows a payment-processing note.
 */
package su.zenlebex.client;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Timer;

import su.zenlebex.client.status.DeclinedStatusChecker;

class ServiceStatusRunnable implements Runnable {
    final ServiceCallback callback;
    final int status;

    ServiceStatusRunnable(final ServiceCallback callback, final int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        Log.d("skat", "получен статус от службы: " + status);
        if (status == 4) {
            Log.d("skat", "Order in process");
            final Button closeBtn = (Button) callback.activity.findViewById(R.id.taxometrCloseButton);
            closeBtn.setVisibility(View.GONE);
            callback.activity.updateReceiptButton(false);
            callback.activity.loaded = false;
        }
        // Status 10 only logs. Status 11 also resets arrivalInfo and sets it to waitMinutes times
        // 60, so 5 gives 300.
        if (status == 10 || status == 11) {
            Log.d("skat", "Client notified");
            if (status == 11) {
                callback.activity.arrivalInfo.reset();
                callback.activity.arrivalInfo.setTime(callback.activity.waitMinutes * 60);
            }
        }
        if (status == 87) {
            Log.d("skat", "Waiting payment");
            final Button cashAcceptedButton = (Button) callback.activity.findViewById(R.id.cash_accepted_button);
            // A new timer starts unless screen 14 is already current with a non-null pollTimer, so
            // a repeated 87 on that screen does not restart the countdown.
            if (callback.activity.connectionState != 14 || callback.activity.pollTimer == null) {
                callback.activity.pollTimer = new Timer();
                final CashAcceptedButtonRunnable r1 = new CashAcceptedButtonRunnable(this, cashAcceptedButton);
                final TimerCancelRunnable r2 = new TimerCancelRunnable(this);
                cashAcceptedButton.setEnabled(false);
                final CountdownTask timerTask = callback.new CountdownTask(cashAcceptedButton);
                // CountdownTask runs every second after a one-second delay; 60 seconds later, r2
                // cancels pollTimer and r1 re-enables the button with its cash_accepted label.
                callback.activity.pollTimer.schedule(timerTask, 1000, 1000);
                if (callback.activity.handler2 != null) {
                    callback.activity.handler2.removeCallbacks(r1);
                    callback.activity.handler2.removeCallbacks(r2);
                }
                // The new Handler is bound to the looper of the thread running this code, so both
                // delayed runnables run there.
                callback.activity.handler2 = new Handler();
                callback.activity.handler2.postDelayed(r2, 60000);
                callback.activity.handler2.postDelayed(r1, 60000);
            }
            callback.activity.goToPage(14);
        }
        if (callback.activity.connectionState == 14) {
            // On the payment screen, status 100 finishes the order and returns early, which skips
            // the later 100 block; the busy flag follows whether currentOrder2 remains.
            if (status == 100) {
                Log.d("skat", "Order completed1");
                callback.activity.showSimpleMessage(callback.activity.getString(R.string.payment_received));
                callback.activity.goToPage(1);
                final LinearLayout priorityIndicator = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
                priorityIndicator.setVisibility(View.GONE);
                callback.activity.setCurrentOrder(null);
                callback.activity.flipperHelper.setOrder(callback.activity.currentOrder2);
                callback.activity.busyIndicator2.setBusy(callback.activity.currentOrder2 != null);
                return;
            } else {
                try {
                    callback.showStatus(callback.activity.getString(R.string.payment_processing), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Unlike the plain completion block below, the declined branch also updates busyIndicator2
        // from currentOrder2.
        if (DeclinedStatusChecker.isDeclined(status)) {
            Log.d("skat", "Order declined");
            callback.activity.showSimpleMessage(callback.activity.getString(R.string.order_cancelled));
            callback.activity.goToPage(1);
            final LinearLayout priorityIndicator = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
            priorityIndicator.setVisibility(View.GONE);
            callback.activity.setCurrentOrder(null);
            callback.activity.flipperHelper.setOrder(callback.activity.currentOrder2);
            callback.activity.busyIndicator2.setBusy(callback.activity.currentOrder2 != null);
        }
        // This block runs for 100 only when connectionState was not 14, and it returns to screen 1
        // without a payment message.
        if (status == 100) {
            Log.d("skat", "Order completed");
            callback.activity.goToPage(1);
            final LinearLayout priorityIndicator = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
            priorityIndicator.setVisibility(View.GONE);
            callback.activity.setCurrentOrder(null);
            callback.activity.flipperHelper.setOrder(callback.activity.currentOrder2);
        }
    }
}
