/*
 * Logs under the skat tag, then asks the activity's location tracker to clear its marks.
 */
package su.zenlebex.client;

import android.util.Log;

    class ClearMarksTask implements Runnable {
        final ServiceCallback callback;

        ClearMarksTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Log.d("skat", "Снятие с отметок");
            callback.activity.locationTracker.clearMarks();
        }
    }
