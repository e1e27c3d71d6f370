/*
 * Runnable that passes its stored boolean to the activity's setBusy, so the same class both sets
 * and clears the busy state.
 */
package su.zenlebex.client;

class BooleanActionRunner implements Runnable {
    private final ServiceCallback callback;
    private final boolean value;

    BooleanActionRunner(ServiceCallback callback, boolean value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.activity.setBusy(value);
    }
}
