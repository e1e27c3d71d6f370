/*
 * Lets any model cross a Parcel as one JSON string and gives subclasses a shared text entry point
 * and a map view of JSON. Subclasses supply toJson and the parsing, and writeToParcel and
 * fromJsonString turn the object into text and back.
 */
package su.zenlebex.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models: each one parcels itself as its JSON string, which the creator of
 * ParcelableCreatorFactory reads back through setJson. Subclasses override fromJson or applyJson;
 * each of the two hands over to the other.
 */
public abstract class ParcelableJsonObject implements Parcelable {

    public abstract JSONObject toJson();

    public void fromJson(JSONObject json) {
        applyJson(json);
    }

    public void applyJson(JSONObject json) {
        fromJson(json);
    }

    public void fromJsonString(String json) {
        try {
            // Malformed text is printed and skipped without calling fromJson, so the object keeps
            // its previous fields.
            fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setJson(String json) {
        fromJsonString(json);
    }

    /**
     * Copies only the top-level keys; nested objects and arrays stay as org.json values inside the
     * raw map.
     */
    public static Map toMap(JSONObject json) {
        Map map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }
}
