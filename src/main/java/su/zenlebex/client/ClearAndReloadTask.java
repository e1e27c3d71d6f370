/*
 * Clears the message template adapter and then calls loadMessageTemplates, so the adapter is empty
 * when loading starts.
 */
package su.zenlebex.client;

    class ClearAndReloadTask implements Runnable {
        final ServiceCallback callback;

        ClearAndReloadTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.templateAdapter.clear();
            callback.activity.loadMessageTemplates();
        }
    }
