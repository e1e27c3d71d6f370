/*
 * Represents a city entry with an id, a distance, and the city's name and coordinates, stored in a
 * private ProfileData. In JSON, id and distance sit at the top level and the city fields sit in a
 * nested "city" object; fromJson reads that layout and toJson writes it. formatTitle renders the
 * name with the distance converted to kilometers.
 */
package su.zenlebex.client.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import entity.ProfileData;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

public class Profile extends ParcelableJsonObject {
    public static final Parcelable.Creator<Profile> CREATOR = new ParcelableCreatorFactory()
            .creatorFor(Profile.class);
    private final ProfileData data;

    public Profile() {
        super();
        data = new ProfileData();
    }

    public Profile(JSONObject json) {
        // Runs the no-argument constructor first so that data exists before parsing fills it.
        this();
        fromJson(json);
    }

    public Profile(String json) {
        this();
        fromJsonString(json);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", data.id);
            // A missing distance is written as 0.
            json.put("distance", data.distance == null ? 0 : data.distance.doubleValue());

            JSONObject city = new JSONObject();
            city.put("name", data.name);
            city.put("latitude", data.latitude);
            city.put("longitude", data.longitude);
            json.put("city", city);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // The id and the city object with all three of its fields are required; a missing one
            // throws, leaving fields read before it set and the rest unchanged. Distance is
            // optional and falls back to 0, also when it is not a number.
            data.id = json.getInt("id");
            data.distance = json.optDouble("distance", 0d);

            JSONObject city = json.getJSONObject("city");
            data.name = city.getString("name");
            data.latitude = city.getDouble("latitude");
            data.longitude = city.getDouble("longitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return data.name;
    }

    public Double getDistance() {
        if (data.distance == null) {
            return null;
        }
        return data.distance;
    }

    public void setDistance(Double distance) {
        this.data.distance = distance;
    }

    public Integer getId() {
        // A missing id reads as 0.
        return data.id != null ? data.id : 0;
    }

    public Double getLatitude() {
        return data.latitude;
    }

    public Double getLongitude() {
        return data.longitude;
    }

    /**
     * Distance is treated as meters: 1534 gives the name followed by "(1.534" and the
     * kilometers_short label, with three decimals in the default locale. With no distance, a
     * question mark takes the number's place.
     */
    public String formatTitle(Context context) {
        if (getDistance() != null) {
            return String.format(Locale.getDefault(), "%s (%.3f %s)",
                    getName(),
                    getDistance() / 1000,
                    context.getResources().getString(R.string.kilometers_short));
        } else {
            return String.format("%s (? %s)",
                    getName(),
                    context.getResources().getString(R.string.kilometers_short));
        }
    }

    @Override
    public String toString() {
        return formatTitle(App.getAppContext());
    }
}
