/*
 * Records a message from a sender: it appends it to the chat adapter, stores the sender as the
 * activity's statusText and shows it in the SMS view.
 */
package su.zenlebex.client;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class SmsMessageShow implements Runnable {
    private final ServiceCallback callback;
    private final String sender;
    private final boolean showLayout;
    private final String text;

    SmsMessageShow(ServiceCallback callback, String sender, String text, boolean showLayout) {
        this.callback = callback;
        this.sender = sender;
        this.text = text;
        this.showLayout = showLayout;
    }

    @Override
    public void run() {
        // For sender "op" and text "hi", the chat gets "op < hi" and the SMS view gets "(op): hi".
        callback.activity.chatAdapter.add(sender + " < " + text);
        callback.activity.statusText = sender;
        ((TextView) callback.activity.findViewById(R.id.smsTextView)).setText(String.format("(%s): %s", sender, text));
        LinearLayout smsLayout = (LinearLayout) callback.activity.findViewById(R.id.smsMessageLayout);
        // When showLayout is false, the layout's visibility is left as it was, not hidden.
        if (showLayout) {
            smsLayout.setVisibility(View.VISIBLE);
        }
    }
}
