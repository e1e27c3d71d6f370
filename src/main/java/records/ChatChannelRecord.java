/*
 * A plain storage record for a chat channel: three public string fields, with getId exposing the
 * id field through the ExtraBase override.
 */
package records;

import data.ExtraBase;

/**
 * Stored chat channel: its id, the id the server gave it (null until the channel is initialised
 * there) and the channel's JSON, which new ChatChannel(data) reads back.
 */
public class ChatChannelRecord extends ExtraBase {
    public String id;
    public String serverId;
    public String data;

    @Override
    public String getId() {
        return id;
    }
}
