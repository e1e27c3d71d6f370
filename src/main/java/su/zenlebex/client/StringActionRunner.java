/*
 * Passes its stored text to the activity's stopAll, which is the only action it takes.
 */
package su.zenlebex.client;

class StringActionRunner implements Runnable {
    private final ServiceCallback callback;
    private final String text;

    StringActionRunner(ServiceCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        callback.activity.stopAll(text);
    }
}
