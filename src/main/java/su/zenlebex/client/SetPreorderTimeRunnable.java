/*
 * Logs a received prepaid-time value and passes it unchanged to the activity's updatePrepaidTimer,
 * which decides how it is shown.
 */
package su.zenlebex.client;

import android.util.Log;

class SetPreorderTimeRunnable implements Runnable {
    final ServiceCallback callback;
    final int time;

    SetPreorderTimeRunnable(final ServiceCallback callback, final int time) {
        this.callback = callback;
        this.time = time;
    }

    @Override
    public void run() {
        Log.d("skat", "Получено значение предоплаченного времени: " + time);
        callback.activity.updatePrepaidTimer(time);
    }
}
