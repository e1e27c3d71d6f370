/*
 * Logs an announcement count from the service and hands it unchanged to busyIndicator2's
 * announcement counter.
 */
package su.zenlebex.client;

import android.util.Log;

class AnnouncementCountRunnable implements Runnable {
    final ServiceCallback callback;
    final int count;

    AnnouncementCountRunnable(final ServiceCallback callback, final int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        Log.d("skat", "Получено кол-во объявлений: " + count);
        callback.activity.busyIndicator2.setAnnouncementCount(count);
    }
}
