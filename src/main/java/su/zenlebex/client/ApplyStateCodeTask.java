/*
 * Passes a state code received through the callback to the activity's startRejectTimer when run.
 */
package su.zenlebex.client;

    class ApplyStateCodeTask implements Runnable {
        final int stateCode;
        final ServiceCallback callback;

        ApplyStateCodeTask(ServiceCallback callback, int code) {
            this.callback = callback;
            stateCode = code;
        }

        @Override
        public void run() {
            callback.activity.startRejectTimer(stateCode);
        }
    }
