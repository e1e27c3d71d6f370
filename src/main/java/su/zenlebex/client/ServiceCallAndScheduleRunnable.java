/*
 * Silences the service alert, then opens the session-billing confirmation with the text, the
 * amount and a start time parsed from a string.
 */
package su.zenlebex.client;

import android.os.RemoteException;

import java.util.Date;

import org.joda.time.DateTime;

class ServiceCallAndScheduleRunnable implements Runnable {
    final ServiceCallback callback;
    final String startTime;
    final String text;
    final double amount;

    ServiceCallAndScheduleRunnable(ServiceCallback callback, String startTime, String text, double amount) {
        this.callback = callback;
        this.startTime = startTime;
        this.text = text;
        this.amount = amount;
    }

    @Override
    public void run() {
        try {
            callback.activity.service.stopAlert();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Joda's DateTime constructor parses startTime as an ISO 8601 date-time and throws
        // IllegalArgumentException if the text does not parse; nothing here catches it.
        final DateTime dt = new DateTime(startTime);
        Date date = dt.toDate();
        callback.activity.showSessionBillingConfirm(text, amount, date);
    }
}
