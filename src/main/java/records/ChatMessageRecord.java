/*
 * A plain storage record for a chat message; getId returns its own id, and channelId ties it to a
 * channel.
 */
package records;

import data.ExtraBase;

/**
 * Stored chat message: its id, its channel and the message's JSON, which new ChatMessage(data)
 * reads back.
 */
public class ChatMessageRecord extends ExtraBase {
    public String id;
    public String channelId;
    public String data;

    @Override
    public String getId() {
        return id;
    }
}
