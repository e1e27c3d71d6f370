/*
 * Calls the activity's loadOrderTimes when run; the task passes no arguments.
 */
package su.zenlebex.client;

    class ReloadCarStatusTask implements Runnable {
        final ServiceCallback callback;

        ReloadCarStatusTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.loadOrderTimes();
        }
    }
