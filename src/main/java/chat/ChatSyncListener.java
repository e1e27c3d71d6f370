/*
 * Relays chat changes to every ChatCallback the SkatBroadcaster holds. For each change it walks
 * the broadcaster's current items, calls the matching callback method, and then calls
 * finishBroadcast. Status changes are not relayed, and for a message the callbacks get only the
 * message, not the id passed alongside it.
 */
package chat;

import java.util.List;

import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.service.ChatCallback;
import su.zenlebex.client.service.SkatBroadcaster;

/**
 * Passes ChatManager's channel and message changes on to the screens' ChatCallbacks.
 */
public class ChatSyncListener implements ChatListener {

	private final SkatBroadcaster callbacks;

	public ChatSyncListener(SkatBroadcaster callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onChannel(ChatChannel channel) {
		// An exception from one callback is printed and the loop goes on, so the remaining
		// callbacks still get the change. finishBroadcast runs once every item has been tried.
		for (ChatCallback callback : (List<ChatCallback>) callbacks.getBroadcastItems()) {
			try {
				callback.onChannel(channel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	@Override
	public void onMessage(String id, ChatMessage message) {
		for (ChatCallback callback : (List<ChatCallback>) callbacks.getBroadcastItems()) {
			try {
				callback.onChatMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	/** ChatCallback has no status call: a changed message reaches the screens through onMessage. */
	@Override
	public void onStatus(String channelId, String status) {
	}
}
