/*
 * Wraps a PlaceData record as a parcelable, JSON-convertible address point. The setters write
 * straight into that record, trimming name, street, house and entrance, and fromJson routes each
 * present, non-null key through those setters. toJson writes the same fields back, leaving out
 * empty strings and non-positive markups. formatAddress, and toString through it, turn the fields
 * into a one-line readable address using string resources.
 */
package su.zenlebex.client.model;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import entities.PlaceData;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

public class Place extends ParcelableJsonObject {
    public static final Parcelable.Creator<Place> CREATOR = new ParcelableCreatorFactory()
            .creatorFor(Place.class);
    /**
     * Holds every address field; the getters and setters read and write it directly, and the
     * PlaceData constructor stores the passed object itself, so changes made here show in that
     * object too.
     */
    public PlaceData data;

    public Place() {
        super();
        data = new PlaceData();
    }

    /**
     * Coordinates are stored as given, longitude first; all other fields stay as a fresh PlaceData
     * leaves them.
     */
    public Place(Double lng, Double lat) {
        this();
        data.longitude = lng;
        data.latitude = lat;
    }

    public Place(PlaceData entity) {
        super();
        this.data = entity;
    }

    public void setApartment(String apartment) {
        data.apartment = apartment;
    }

    public void setCityName(String cityName) {
        data.cityName = cityName;
    }

    public void setEntrance(String entrance) {
        // Trimmed only when StringUtils.isEmpty rejects the value; a value it counts as empty is
        // stored exactly as passed.
        data.entrance = StringUtils.isEmpty(entrance) ? entrance : entrance.trim();
    }

    public void setFloor(String floor) {
        data.floor = floor;
    }

    public void setHouse(String house) {
        // Same trim rule as setEntrance.
        data.house = StringUtils.isEmpty(house) ? house : house.trim();
    }

    public void setLatitude(Double latitude) {
        data.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        data.longitude = longitude;
    }

    public void setMarkupFixed(BigDecimal markupFixed) {
        data.markupFixed = markupFixed;
    }

    public void setName(String name) {
        data.name = StringUtils.isEmpty(name) ? name : name.trim();
    }

    public void setMarkupPercent(BigDecimal markupPercent) {
        data.markupPercent = markupPercent;
    }

    public void setRegionName(String regionName) {
        data.regionName = regionName;
    }

    public void setStreet(String street) {
        data.street = StringUtils.isEmpty(street) ? street : street.trim();
    }

    /**
     * Builds city, street, then house, floor, apartment and entrance, each inserted into its
     * string resource pattern, with the region in parentheses at the end. For example, city Kazan,
     * street Lenina, house 5 and region Tatarstan give "Kazan, Lenina, " plus the house text, then
     * " (Tatarstan)".
     */
    public String formatAddress(Context context) {
        if (data == null) {
            return "";
        }

        String address = data.street != null ? data.street : "";

        if (!StringUtils.isEmpty(data.cityName)) {
            address = String.format("%s, %s", data.cityName, address);
        }

        // With neither street nor city the result stays empty, even when house, floor or other
        // details are set.
        if (address.isEmpty()) {
            return address;
        }

        if (!StringUtils.isEmpty(data.house)) {
            // The resource string is a format pattern that receives the house value; Locale.US
            // fixes the formatting rules whatever the device locale is.
            address = String.format("%s, %s", address, String.format(Locale.US, context.getString(R.string.house), data.house));
        }
        if (!StringUtils.isEmpty(data.floor)) {
            address = String.format("%s, %s", address, String.format(Locale.US, context.getString(R.string.floor), data.floor));
        }
        if (!StringUtils.isEmpty(data.apartment)) {
            address = String.format("%s, %s", address, String.format(Locale.US, context.getString(R.string.apartment), data.apartment));
        }
        if (!StringUtils.isEmpty(data.entrance)) {
            address = String.format("%s, %s", address, String.format(Locale.US, context.getString(R.string.place_entrance), data.entrance));
        }
        if (!StringUtils.isEmpty(data.regionName)) {
            // The region is joined with parentheses rather than a comma, so it always ends the
            // address.
            address = String.format("%s (%s)", address, data.regionName);
        }

        return address;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // Coordinates and street are written without any emptiness check, unlike the optional
            // fields below.
            result.put("latitude", data.latitude);
            result.put("longitude", data.longitude);
            result.put("street", data.street);
            if (data.cityName != null && !data.cityName.isEmpty()) {
                result.put("cityName", data.cityName);
            }
            if (data.regionName != null && !data.regionName.isEmpty()) {
                result.put("regionName", data.regionName);
            }
            if (data.house != null && !data.house.isEmpty()) {
                result.put("house", data.house);
            }
            if (data.entrance != null && !data.entrance.isEmpty()) {
                result.put("entrance", data.entrance);
            }
            if (data.apartment != null && !data.apartment.isEmpty()) {
                result.put("apartment", data.apartment);
            }
            if (data.floor != null && !data.floor.isEmpty()) {
                result.put("floor", data.floor);
            }
            if (data.name != null && !data.name.isEmpty()) {
                result.put("name", data.name);
            }
            // A markup counts only when positive, matching hasMarkup. The fixed value goes under
            // both "markup" and "markupFixed", so fromJson reads it back through either of its
            // branches.
            if (data.markupFixed != null && data.markupFixed.signum() > 0) {
                result.put("markup", data.markupFixed);
                result.put("markupFixed", data.markupFixed);
            }
            if (data.markupPercent != null && data.markupPercent.signum() > 0) {
                result.put("markupPercent", data.markupPercent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Each key applies only when present and not JSON null, so missing keys leave the
            // current field values in place.
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }

            if (json.has("cityName") && !json.isNull("cityName")) {
                setCityName(json.getString("cityName"));
            }

            if (json.has("regionName") && !json.isNull("regionName")) {
                setRegionName(json.getString("regionName"));
            }

            if (json.has("street") && !json.isNull("street")) {
                setStreet(json.getString("street"));
            }

            if (json.has("house") && !json.isNull("house")) {
                setHouse(json.getString("house"));
            }

            // "porch" is accepted as an alternative key for the entrance
            if (json.has("entrance") && !json.isNull("entrance")) {
                setEntrance(json.getString("entrance"));
            } else if (json.has("porch") && !json.isNull("porch")) {
                setEntrance(json.getString("porch"));
            }

            if (json.has("apartment") && !json.isNull("apartment")) {
                setApartment(json.getString("apartment"));
            }

            if (json.has("floor") && !json.isNull("floor")) {
                setFloor(json.getString("floor"));
            }

            // getDouble also accepts numeric strings; a non-numeric value throws, and every field
            // after it is skipped.
            if (json.has("latitude") && !json.isNull("latitude")) {
                setLatitude(json.getDouble("latitude"));
            }

            if (json.has("longitude") && !json.isNull("longitude")) {
                setLongitude(json.getDouble("longitude"));
            }
            // The presence of markupPercent, even as null, selects the format with separate
            // percent and fixed keys. Otherwise the single "markup" value is fixed unless
            // isMarkupInPercent is true: {"markup": 50} alone sets a fixed markup of 50, and
            // adding "isMarkupInPercent": true makes it a 50 percent markup.
            if (json.has("markupPercent")) {
                if (json.has("markupPercent") && !json.isNull("markupPercent")) {
                    // Markups are parsed from the string form by BigDecimal; an unparsable value
                    // throws, is caught below, and leaves the earlier fields already set.
                    setMarkupPercent(new BigDecimal(json.getString("markupPercent")));
                }

                if (json.has("markupFixed") && !json.isNull("markupFixed")) {
                    setMarkupFixed(new BigDecimal(json.getString("markupFixed")));
                }
            } else if (json.has("markup") && !json.isNull("markup")) {
                boolean isMarkupPercent = json.has("isMarkupInPercent") && !json.isNull("isMarkupInPercent") ? json.getBoolean("isMarkupInPercent") : false;

                if (isMarkupPercent) {
                    setMarkupPercent(new BigDecimal(json.getString("markup")));
                } else {
                    setMarkupFixed(new BigDecimal(json.getString("markup")));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Squared plane distance, with x as longitude and y as latitude, in squared degrees. A place
     * at longitude 31, latitude 62 and a point (30, 60) give 1 + 4 = 5. It fits comparing
     * nearness, not real distance. Without coordinates it returns 0, so such a place compares as
     * nearest.
     */
    public double distanceSquaredTo(PointF other) {
        if (getLongitude() != null && getLatitude() != null) {
            return (other.x - getLongitude()) * (other.x - getLongitude()) + (other.y - getLatitude()) * (other.y - getLatitude());
        } else {
            return 0d;
        }
    }

    public String getHouse() {
        return data.house;
    }

    public Double getLatitude() {
        return data.latitude;
    }

    public Double getLongitude() {
        return data.longitude;
    }

    /**
     * Returns the fixed markup only; the percent markup has its own getter.
     */
    public BigDecimal getMarkup() {
        return data.markupFixed;
    }

    public String getName() {
        return data.name;
    }

    public BigDecimal getMarkupPercent() {
        return data.markupPercent;
    }

    public String getStreet() {
        return data.street;
    }

    /**
     * A zero on either axis counts as no coordinates, the same as null.
     */
    public boolean hasCoordinates() {
        return getLongitude() != null && getLatitude() != null && getLongitude() != 0d && getLatitude() != 0d;
    }

    public boolean hasMarkup() {
        return data != null && data.markupFixed != null && data.markupFixed.signum() > 0;
    }

    public boolean hasMarkupPercent() {
        return data != null && data.markupPercent != null && data.markupPercent.signum() > 0;
    }

    @Override
    public String toString() {
        // Uses the application context, so no caller Context is needed.
        return formatAddress(App.getAppContext());
    }
}
