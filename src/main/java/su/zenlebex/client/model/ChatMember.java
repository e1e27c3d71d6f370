/*
 * Holds one chat participant and decides who is shown and when two members are the same person.
 * Identity rests on id and role alone, and the display name falls back from name to title to id.
 * toJson(true) strips the locally chosen title before a member goes to the server, while fromJson
 * replaces every field.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat participant: {"id", "role" (driver, operator, client), "name", "title"}.
 */
public class ChatMember extends ParcelableJsonObject {
    public static final Parcelable.Creator<ChatMember> CREATOR = new ParcelableCreatorFactory().creatorFor(ChatMember.class);

    private String id;
    private String role;
    private String name;
    private String title;

    public ChatMember() {
    }

    public ChatMember(JSONObject json) {
        fromJson(json);
    }

    public ChatMember(String json) {
        fromJsonString(json);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The name, else the title, else the id; "" when none is known.
     */
    public String getDisplayName() {
        if (!StringUtils.isEmpty(name)) {
            return name;
        }
        if (!StringUtils.isEmpty(title)) {
            return title;
        }
        return id != null ? id : "";
    }

    /**
     * Returns the role itself, such as "driver", with no lookup.
     */
    public String getDefaultTitle() {
        return role;
    }

    @Override
    public boolean equals(Object o) {
        // Name and title are left out, so a member renamed by a later push still equals the stored
        // one. hashCode hashes the same two fields, so equal members also land in the same hash
        // bucket.
        return o instanceof ChatMember && Objects.equals(id, ((ChatMember) o).id)
                && Objects.equals(role, ((ChatMember) o).role);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, role);
    }

    /**
     * remote: the form sent to the server, without the locally chosen title.
     */
    public JSONObject toJson(boolean remote) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("role", role);
            json.put("name", name);
            if (!remote) {
                json.put("title", title);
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
        // Every field is replaced, and a missing key comes back as null, so parsing a partial
        // object clears whatever it lacks.
        id = json.isNull("id") ? null : json.optString("id");
        role = json.optString("role", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
    }
}
