/*
 * Chat panel for one order: it lists messages through a ChatMessageAdapter, sends typed text over
 * RemoteService, and turns sending on or off. initialize must run first, once the layout's child
 * views exist, because it creates the adapter and binds the listener. setOrder then points the
 * adapter at the order's channel and sets the active flag. Channel-change callbacks from the
 * service update that same flag, which sendMessage checks.
 */
package su.zenlebex.client.ui.chat;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import su.zenlebex.client.ChatEventSource;
import su.zenlebex.client.MainActivity;
import su.zenlebex.client.R;
import su.zenlebex.client.RemoteService;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.util.DebouncedClickListener;
import support.StringUtils;

public class OrderChatView extends LinearLayout {
    /**
     * Starts true, so sending is allowed until setOrder or a channel change says otherwise;
     * setIsActive keeps it in step with the send button.
     */
    private boolean active = true;
    private MainActivity activity;
    public ChatMessageAdapter adapter;

    /**
     * Registered with the service by bindChatService; channel changes copy the channel's active
     * state onto this view.
     */
    private ChatEventSource.ChatListener listener = new ChatEventSource.ChatListener() {
        @Override
        public void onMessage(String id, ChatMessage message) {
        }

        @Override
        public void onChannelChanged(ChatChannel chatChannel) {
            setIsActive(chatChannel.isActive());
        }
    };

    public OrderChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Casts context to MainActivity, so any other context throws ClassCastException; until this
     * runs adapter is null, and setOrder, setChatService and sendMessage would throw
     * NullPointerException.
     */
    public void initialize(Context context) {
        activity = (MainActivity) context;
        final ListView listView = (ListView) findViewById(R.id.chatMessagesListView);
        adapter = new ChatMessageAdapter(activity, activity.service, null);
        listView.setAdapter(adapter);
        activity.registerForContextMenu(listView);

        bindChatService(activity.service);

        final EditText messageEditText = (EditText) findViewById(R.id.messageEditText);
        ((Button) findViewById(R.id.sendMessageButton)).setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public boolean onDebouncedClick(View v) {
                sendMessage(messageEditText.getText().toString());
                // The field is cleared once sendMessage returns, even when it refused the text.
                messageEditText.setText("");
                return true;
            }
        });
    }

    /**
     * Each refusal shows a short toast and sends nothing; a RemoteException is only printed, so
     * callers get no sign of failure. The adapter's current channel id is both the target and part
     * of the ChatMessage.
     */
    public void sendMessage(String message) {
        if (!active) {
            Toast.makeText(getContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (StringUtils.isEmpty(message)) {
            Toast.makeText(getContext(), getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            activity.service.sendChatMessage(adapter.getChannelId(), new ChatMessage(adapter.getChannelId(), message), false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setChatService(RemoteService chatService) {
        adapter.setService(chatService);
        bindChatService(chatService);
    }

    public void bindChatService(RemoteService chatService) {
        // Remove the listener first so it is never registered twice.
        if (chatService != null) {
            try {
                chatService.removeChatListener(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (chatService == null) return;
        try {
            chatService.addChatListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setIsActive(boolean isActive) {
        this.active = isActive;
        ((Button) findViewById(R.id.sendMessageButton)).setEnabled(active);
    }

    /**
     * A null order clears the channel id and sub-header and disables sending; otherwise sending
     * follows order.isChatAvailable().
     */
    public void setOrder(Order order) {
        adapter.setChannelId(order != null ? order.getId() : null);
        ((TextView) findViewById(R.id.chatOrderSubHeader))
                .setText(order != null ? String.format(Locale.ENGLISH,
                        getResources().getString(R.string.chat_sub_header), order.getId()) : "");
        setIsActive(order != null && order.isChatAvailable());
    }
}
