/*
 * Switches the activity to the page for the given state number through goToPage.
 */
package su.zenlebex.client;

    class ShowOrderStateTask implements Runnable {
        final int state;
        final ServiceCallback callback;

        ShowOrderStateTask(ServiceCallback callback, int state) {
            this.callback = callback;
            this.state = state;
        }

        @Override
        public void run() {
            callback.activity.goToPage(state);
        }
    }
