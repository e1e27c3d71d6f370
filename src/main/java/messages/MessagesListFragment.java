package messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.service.ChatCallback;

/**
 * Messages of one chat channel, oldest first, reloaded when the service reports a message of it.
 */
public class MessagesListFragment extends BaseFragment {

    private ChatChannel channel;
    private ArrayAdapter<ChatMessage> adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ChatCallback.Stub chatListener = new ChatCallback.Stub() {
        @Override
        public void onChannel(ChatChannel chatChannel) {
        }

        @Override
        public void onChatMessage(ChatMessage message) {
            if (message != null && channel != null && channel.getId().equals(message.getChannelId())) {
                mainHandler.post(MessagesListFragment.this::reload);
            }
        }

        @Override
        public void onTextMessage(String from, String text) {
        }
    };

    public static MessagesListFragment newInstance(ChatChannel channel) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        channel = requireArguments().getParcelable("channel");
        adapter = new ArrayAdapter<ChatMessage>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ChatMessage message = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(message.getText());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        message.getSender() != null ? message.getSender().getDisplayName() : "");
                return view;
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        service.addOrderListener(chatListener);
        reload();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            service.removeOrderListener(chatListener);
        }
    }

    public void reload() {
        if (service == null || adapter == null) return;
        try {
            List<ChatMessage> messages = service.getChannelMessages(channel);
            adapter.clear();
            if (messages != null) {
                adapter.addAll(messages);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
