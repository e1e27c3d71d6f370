/*
 * Shows a toast with the given message using the application context, long when longDuration is
 * set and short otherwise.
 */
package su.zenlebex.client;

import android.widget.Toast;

class ToastShow implements Runnable {
    private final ServiceCallback callback;
    private final boolean longDuration;
    private final String message;

    ToastShow(ServiceCallback callback, boolean longDuration, String message) {
        this.callback = callback;
        this.longDuration = longDuration;
        this.message = message;
    }

    @Override
    public void run() {
        // Short is the default; only a true flag switches to LENGTH_LONG.
        int duration = Toast.LENGTH_SHORT;
        if (longDuration) duration = Toast.LENGTH_LONG;
        Toast.makeText(callback.activity.getApplicationContext(),
                message, duration).show();
    }
}
