/*
 * Runs the activity's checkGpsEnabled. Any Exception it throws is caught and dropped, so none
 * escapes run.
 */
package su.zenlebex.client;

    class RetryLoadTask implements Runnable {
        final ServiceCallback callback;

        RetryLoadTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                callback.activity.checkGpsEnabled();
            } catch (Exception ignored) {}
        }
    }
