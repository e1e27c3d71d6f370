/*
 * Hosts a MessagesListFragment for the operator channel in a child container, plus a button that
 * navigates to the write screen.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.NavOptionsHelper;
import messages.MessagesListFragment;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.ChatChannel;

/**
 * The dispatcher's messages (the operator channel, where the service puts them); the driver
 * writes to the dispatcher on GlobalChatWriteFragment.
 */
public class GlobalChatChannelFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_global_chat_channel, container, false);
        // After the view is recreated the child manager restores the earlier list fragment, found
        // by this tag, so no second list is added.
        if (getChildFragmentManager().findFragmentByTag("MessagesListFragment") == null)
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.messagesListFragment, MessagesListFragment.newInstance(ChatChannel.operator()), "MessagesListFragment")
                    .commit();
        rootView.findViewById(R.id.writeMessageButton).setOnClickListener(view ->
                navigateTo(R.id.globalChatWriteFragment, null, NavOptionsHelper.getDefaultNavOptions()));
        return rootView;
    }
}
