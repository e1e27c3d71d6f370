/*
 * Shows the activity's simple message built from the you_are_blocked format string, with the
 * stored code filled into its placeholder.
 */
package su.zenlebex.client;

class BlockedMessageShow implements Runnable {
    private final ServiceCallback callback;
    private final int code;

    BlockedMessageShow(ServiceCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.activity.showSimpleMessage(String.format(callback.activity.getString(R.string.you_are_blocked), code));
    }
}
