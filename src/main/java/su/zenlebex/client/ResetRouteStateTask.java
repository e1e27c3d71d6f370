/*
 * Delegates to the flipper helper's resetRouteState on the activity; the task holds only the
 * callback.
 */
package su.zenlebex.client;

    class ResetRouteStateTask implements Runnable {
        final ServiceCallback callback;

        ResetRouteStateTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.flipperHelper.resetRouteState();
        }
    }
