/*
 * Carries one chat message between the local store, the server and the screens. An outgoing
 * message is built from its channel with a fresh local id, and serverId, createdAt and status are
 * filled in later through the setters. isSame lets a repeated push be recognised and skipped.
 * toJson(true) is the wire form, while toJson() and fromJson keep sender and status for local
 * storage and parceling.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message. The id is local (a new one is made for an outgoing message); the server's id
 * arrives as "serverId". Status: 1 sent, 2 delivered, 3 failed.
 */
public class ChatMessage extends ParcelableJsonObject {
    public static final Parcelable.Creator<ChatMessage> CREATOR = new ParcelableCreatorFactory().creatorFor(ChatMessage.class);

    private String id;
    private String serverId;
    private String channelId;
    private ChatMember sender;
    private String text;
    private String createdAt;
    private long timestamp;
    private int status;

    public ChatMessage() {
    }

    public ChatMessage(JSONObject json) {
        fromJson(json);
    }

    public ChatMessage(String json) {
        fromJsonString(json);
    }

    public ChatMessage(ChatChannel channel, String text) {
        // channelId copies the channel's key at this moment, such as "order:42", so a later change
        // to the channel does not move the message. Timestamp and status stay 0 until they are
        // set.
        this.id = UUID.randomUUID().toString();
        this.channelId = channel.getId();
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public ChatMember getSender() {
        return sender;
    }

    public void setSender(ChatMember sender) {
        this.sender = sender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Same message in the same state: a repeated push of it changes nothing.
     */
    public boolean isSame(ChatMessage other) {
        // serverId, timestamp, sender and channelId are not compared, so a copy that differs only
        // in those still counts as the same.
        return other != null && Objects.equals(id, other.id) && Objects.equals(text, other.text)
                && Objects.equals(createdAt, other.createdAt) && status == other.status;
    }

    /**
     * remote: the form sent to the server, without the local status.
     */
    public JSONObject toJson(boolean remote) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("serverId", serverId);
            json.put("channelId", channelId);
            json.put("text", text);
            json.put("createdAt", createdAt);
            json.put("timestamp", timestamp);
            // Besides the status, the sender is also kept out of the remote form.
            if (!remote) {
                json.put("sender", sender != null ? sender.toJson() : null);
                json.put("status", status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toJson() {
        return toJson(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        // Every field is overwritten. A missing text, createdAt or channelId becomes null, and a
        // missing timestamp or status becomes 0, which matches none of the three status codes.
        id = json.isNull("id") ? null : json.optString("id");
        serverId = json.isNull("serverId") ? null : json.optString("serverId");
        channelId = json.optString("channelId", null);
        text = json.optString("text", null);
        createdAt = json.optString("createdAt", null);
        timestamp = json.optLong("timestamp");
        // A missing or non-object "sender" leaves the message with no sender.
        JSONObject senderJson = json.optJSONObject("sender");
        sender = senderJson != null ? new ChatMember(senderJson) : null;
        status = json.optInt("status");
    }
}
