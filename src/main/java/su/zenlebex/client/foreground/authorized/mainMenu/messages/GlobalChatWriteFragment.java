/*
 * Templates are loaded into an adapter each time the service connects; the list shows them, and a
 * tap copies one into the text field. send checks the text, hands the message for the global
 * channel to the service, and pops back to the channel only when the call succeeds.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import support.StringUtils;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;

/**
 * Writes a message to the dispatcher in the global channel (sent as SMS), then goes back to the
 * channel. The server's message templates are offered; tapping one puts its text in the field.
 */
public class GlobalChatWriteFragment extends BaseFragment {

    private ArrayAdapter<String> templates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, which calls onServiceConnected when the service is there.
        templates = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.stopNavigation();
            // Clearing first keeps a reconnect from listing every template twice.
            templates.clear();
            templates.addAll(service.getChannelNames());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void send(String text) {
        // Nothing is sent for empty text; the driver gets a toast and stays on the screen.
        if (StringUtils.isEmpty(text)) {
            Toast.makeText(requireContext(), R.string.enter_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a service the method returns silently and the typed text stays.
        if (!isServiceAvailable()) return;
        ChatChannel channel = ChatChannel.global();
        try {
            service.sendMessage(channel, new ChatMessage(channel, text), true);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed call keeps the screen open with the text in place.
            return;
        }
        // Reached only after the service accepted the message.
        navController.popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_global_chat_write, container, false);
        EditText text = rootView.findViewById(R.id.messageEditText);
        rootView.findViewById(R.id.sendMessageButton).setOnClickListener(view -> send(text.getText().toString()));
        ListView list = rootView.findViewById(R.id.templatesList);
        list.setAdapter(templates);
        // A tap replaces whatever was typed with the template's text.
        list.setOnItemClickListener((parent, view, position, id) -> text.setText(templates.getItem(position)));
        return rootView;
    }
}
