/*
 * One callback per kind of change: a channel, a message with its id, and a channel's status
 * string.
 */
package chat;

import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;

/**
 * Told by ChatManager about every chat change.
 */
public interface ChatListener {
	void onChannel(ChatChannel channel);

	void onMessage(String id, ChatMessage message);

	void onStatus(String channelId, String status);
}
