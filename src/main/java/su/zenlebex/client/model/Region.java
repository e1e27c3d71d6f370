/*
 * Holds one district cell's counts and flags as public fields and maps them to and from flat JSON
 * for parceling. fromJson replaces every field: absent counts become 0 and absent flags false,
 * while id, minValue and maxValue use null to mean absent.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A district (queue) with its car and free-order counts, as the district grid shows it.
 */
public class Region extends ParcelableJsonObject {
    public static final Parcelable.Creator<Region> CREATOR = new ParcelableCreatorFactory().creatorFor(Region.class);

    public Integer id;
    public String name;
    public int carCount;
    public int freeOrderCount;
    public boolean hasNewOrders;
    public boolean selected;
    public Integer minValue;
    public Integer maxValue;

    public boolean hasFree() {
        // The count must be strictly positive; 0 or below shows no free orders.
        return freeOrderCount > 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null id, minValue or maxValue drops its key, and fromJson reads the missing key
            // back as null.
            json.put("id", id);
            json.put("name", name);
            json.put("carCount", carCount);
            json.put("freeOrderCount", freeOrderCount);
            json.put("hasNewOrders", hasNewOrders);
            json.put("selected", selected);
            json.put("minValue", minValue);
            json.put("maxValue", maxValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // isNull covers both an absent key and JSON null, giving null rather than 0. A present but
        // non-numeric id comes back from optInt as 0.
        id = json.isNull("id") ? null : json.optInt("id");
        name = json.optString("name", null);
        carCount = json.optInt("carCount");
        freeOrderCount = json.optInt("freeOrderCount");
        hasNewOrders = json.optBoolean("hasNewOrders");
        selected = json.optBoolean("selected");
        minValue = json.isNull("minValue") ? null : json.optInt("minValue");
        maxValue = json.isNull("maxValue") ? null : json.optInt("maxValue");
    }
}
