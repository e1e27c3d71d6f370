/*
 * Silences the service alert, then asks the user whether to start a session with the given text
 * and amount.
 */
package su.zenlebex.client;

import android.os.RemoteException;

class ServiceCallAndReportRunnable implements Runnable {
    final ServiceCallback callback;
    final String text;
    final double amount;

    ServiceCallAndReportRunnable(ServiceCallback callback, String text, double amount) {
        this.callback = callback;
        this.text = text;
        this.amount = amount;
    }

    @Override
    public void run() {
        // A failed stopAlert call is printed, and the prompt is shown anyway.
        try {
            callback.activity.service.stopAlert();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        callback.activity.askStartSession(text, amount);
    }
}
