/*
 * Puts the given text into the message view and makes the simple message layout visible; it never
 * hides the layout itself.
 */
package su.zenlebex.client;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class SimpleMessageShow implements Runnable {
    private final ServiceCallback callback;
    private final String message;

    SimpleMessageShow(ServiceCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        ((TextView) callback.activity.findViewById(R.id.messageTextView)).setText(message);
        // Visibility is set after the text, so the layout appears with the new message.
        LinearLayout simpleMessageLayout = (LinearLayout) callback.activity.findViewById(R.id.simpleMessageLayout);
        simpleMessageLayout.setVisibility(View.VISIBLE);
    }
}
