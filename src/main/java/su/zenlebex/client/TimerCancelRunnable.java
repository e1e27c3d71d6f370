/*
 * Cancels the activity's pollTimer; ServiceStatusRunnable posts this 60 seconds after starting
 * that timer, which ends the cash-accepted countdown.
 */
package su.zenlebex.client;

class TimerCancelRunnable implements Runnable {
    final ServiceStatusRunnable statusRunnable;

    TimerCancelRunnable(final ServiceStatusRunnable statusRunnable) {
        this.statusRunnable = statusRunnable;
    }

    @Override
    public void run() {
        statusRunnable.callback.activity.pollTimer.cancel();
    }
}
