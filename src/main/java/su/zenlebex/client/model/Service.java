/*
 * Wraps a server-sent JSON object for one service class, exposing its name and returning that same
 * object from toJson, the JSON pair its ParcelableJsonObject base declares.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONObject;

/**
 * Service class of an order (e.g. "Comfort"), kept as the JSON object the server sent.
 */
public class Service extends ParcelableJsonObject {
    public static final Parcelable.Creator<Service> CREATOR = new ParcelableCreatorFactory().creatorFor(Service.class);

    public JSONObject entity;

    public Service() {
        entity = new JSONObject();
    }

    public Service(JSONObject json) {
        // A null argument becomes an empty object, so getName has an object to read after this
        // constructor.
        entity = json != null ? json : new JSONObject();
    }

    public String getName() {
        return entity.optString("name", null);
    }

    @Override
    public JSONObject toJson() {
        return entity;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Stores the argument as given, with no null check, unlike the constructor.
        entity = json;
    }
}
