/*
 * Logs the old and new free order counts along with the activity's connection state and
 * auto-update flag, then passes both counts to the location tracker's onFreeOrderCountChanged.
 */
package su.zenlebex.client;

import android.util.Log;

class FreeOrderCountChanged implements Runnable {
    private final ServiceCallback callback;
    private final int oldCount;
    private final int newCount;

    FreeOrderCountChanged(ServiceCallback callback, int oldCount, int newCount) {
        this.callback = callback;
        this.oldCount = oldCount;
        this.newCount = newCount;
    }

    @Override
    public void run() {
        Log.d("skat", "Free orders count change " + oldCount + ":" + newCount + " currentScreen:" + callback.activity.connectionState + " autoupdate:" + callback.activity.foAutoUpdate);
        // Оповещение об изменении списка свободных заказов
        callback.activity.locationTracker.onFreeOrderCountChanged(oldCount, newCount);
    }
}
