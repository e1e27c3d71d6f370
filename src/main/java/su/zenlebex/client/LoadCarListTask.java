/*
 * Replaces the contents of the cars adapter with a received list of car names.
 */
package su.zenlebex.client;

import android.util.Log;

import java.util.List;

    class LoadCarListTask implements Runnable {
        /**
         * This is a raw List that run casts to List<String>, so a non-String element throws
         * ClassCastException inside the loop.
         */
        final List cars;
        final ServiceCallback callback;

        LoadCarListTask(ServiceCallback callback, List cars) {
            this.callback = callback;
            this.cars = cars;
        }

        @Override
        public void run() {
            Log.d("skat", "Получен список автомобилей");
            // Clearing first leaves the adapter holding only the new list.
            callback.activity.carsAdapter.clear();

            for (String s : (List<String>) cars) {
                callback.activity.carsAdapter.add(s);
            }
        }
    }
