/*
 * Describes a chat channel and derives, from its type, target and server-given id, the key that
 * messages and stores file it under. The factories build the fixed channels, and ChatMessage takes
 * getId when a message is created. toJson(true) gives the server only the addressing fields, while
 * toJson() and fromJson also keep the member and the subscription flag for local storage and
 * parceling.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat channel: its type ("order", "operator", "global"), the target (order id or phone
 * number) and the local member. Without an id of its own the id is "type:target", or the type.
 */
public class ChatChannel extends ParcelableJsonObject {
    public static final Parcelable.Creator<ChatChannel> CREATOR = new ParcelableCreatorFactory().creatorFor(ChatChannel.class);

    private String id;
    private String type;
    private String targetId;
    private ChatMember member;
    private boolean subscribed;

    public ChatChannel() {
    }

    public ChatChannel(JSONObject json) {
        fromJson(json);
    }

    public ChatChannel(String json) {
        fromJsonString(json);
    }

    public ChatChannel(String targetId, String type) {
        this.targetId = targetId;
        this.type = type;
    }

    /**
     * Returns a random UUID; nothing in this class calls it, and it does not set the channel's id.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** Messages to the dispatcher, sent as SMS to its number "0" (received ones come from it). */
    public static ChatChannel global() {
        return new ChatChannel("0", "global");
    }

    public static ChatChannel operator() {
        return new ChatChannel(null, "operator");
    }

    /**
     * Always "operator": a fresh operator channel has neither an id nor a target, so getId falls
     * through to the type.
     */
    public static String operatorId() {
        return operator().getId();
    }

    public String getId() {
        // A channel with a target (an order's) keeps the key type:target after the server names
        // it, so the order's screens and the store find it; a global send goes by its own id.
        if (id != null && (targetId == null || "global".equals(type))) {
            return id;
        }
        // Worked: type "order", target "42" and id "abc" give "order:42". Type "global", target
        // "0" and id "abc" give "abc". The same global channel with no id gives "global:0".
        return targetId != null ? type + ":" + targetId : type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /** The order an "order" channel belongs to; null for the others. */
    public String getOrderId() {
        return "order".equals(type) ? targetId : null;
    }

    public ChatMember getMember() {
        return member;
    }

    public void setMember(ChatMember member) {
        this.member = member;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * remote: the form sent to the server, without the member and the local subscription flag.
     */
    public JSONObject toJson(boolean remote) {
        JSONObject json = new JSONObject();
        try {
            // A null id or targetId is dropped from the JSON by org.json rather than written as
            // null.
            json.put("id", id);
            json.put("type", type);
            json.put("targetId", targetId);
            if (!remote) {
                json.put("member", member != null ? member.toJson() : null);
                json.put("subscribed", subscribed);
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
        // isNull counts both an absent key and JSON null, so either one leaves id and targetId
        // null. Unlike Article, every field here is overwritten, and a missing "subscribed"
        // becomes false.
        id = json.isNull("id") ? null : json.optString("id");
        type = json.optString("type", null);
        targetId = json.isNull("targetId") ? null : json.optString("targetId");
        // optJSONObject gives null for a missing or non-object value, which leaves the channel
        // without a member.
        JSONObject memberJson = json.optJSONObject("member");
        member = memberJson != null ? new ChatMember(memberJson) : null;
        subscribed = json.optBoolean("subscribed");
    }
}
