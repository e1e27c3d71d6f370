/*
 * Holds the address of one dispatch server and carries it through JSON for parceling. fromJson
 * overwrites every field: a missing type or host becomes null and a missing port 0. toJson leaves
 * out a null type or host.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dispatch server a session talks to: "main" or "second", host and port.
 */
public class Server extends ParcelableJsonObject {
    public static final Parcelable.Creator<Server> CREATOR = new ParcelableCreatorFactory().creatorFor(Server.class);

    private String type;
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("host", host);
            json.put("port", port);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        type = json.optString("type", null);
        host = json.optString("host", null);
        // optInt also gives 0 for a port that is not a number.
        port = json.optInt("port");
    }
}
