/*
 * Re-applies the activity's settings through applySettings when run.
 */
package su.zenlebex.client;

    class RefreshLayoutTask implements Runnable {
        final ServiceCallback callback;

        RefreshLayoutTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.applySettings();
        }
    }
