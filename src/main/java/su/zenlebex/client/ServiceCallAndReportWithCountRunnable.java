/*
 * Silences the service alert, then opens the session-duration confirmation with the text, amount
 * and count. A RemoteException from stopAlert is printed, and the confirmation still appears.
 */
package su.zenlebex.client;

import android.os.RemoteException;

class ServiceCallAndReportWithCountRunnable implements Runnable {
    final ServiceCallback callback;
    final String text;
    final double amount;
    final int count;

    ServiceCallAndReportWithCountRunnable(ServiceCallback callback, String text, double amount, int count) {
        this.callback = callback;
        this.text = text;
        this.amount = amount;
        this.count = count;
    }

    @Override
    public void run() {
        try {
            callback.activity.service.stopAlert();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        callback.activity.showSessionDurationConfirm(text, amount, count);
    }
}
