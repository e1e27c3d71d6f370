/*
 * Holds the home-mode state read from JSON: mode, an active flag, a type string, region or
 * coordinates with a radius, the daily usage quota, radius limits, and an optional reason and
 * order id. applyJson parses each key through the tolerant opt*OrNull helpers and replaces invalid
 * limits with defaults. toJson writes every field back with explicit JSON nulls. The is* methods
 * derive flags from the parsed fields.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.SettingsReader;

public class HomeState extends ParcelableJsonObject {
    public static final Parcelable.Creator<HomeState> CREATOR = new ParcelableCreatorFactory().creatorFor(HomeState.class);

    private String mode = "off";
    private boolean active = false;
    private String type;
    private Integer regionId;
    private Double lat;
    private Double lon;
    private Integer radius;
    private Long since;
    /**
     * Zero means no daily limit; applyJson maps missing or negative values to it as well.
     */
    private int dailyLimit = 0;
    private int used = 0;
    private Integer remaining;
    private long resetsAt = 0;
    private int maxRadius = 5000;
    private int radiusStep = 500;
    private String reason;
    private Integer orderId;

    public HomeState() {
    }

    public HomeState(JSONObject json) {
        applyJson(json);
    }

    /**
     * Accepts a JSON number or a numeric string. A number is truncated by longValue, so 7.9
     * becomes 7; a string such as " 42 " is trimmed to 42; unparsable text like "abc" yields null
     * instead of throwing.
     */
    private static Long optLongOrNull(JSONObject j, String key) {
        if (!j.has(key) || j.isNull(key)) {
            return null;
        }
        Object value = j.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String optStringOrNull(JSONObject j, String key) {
        if (!j.has(key) || j.isNull(key)) {
            return null;
        }
        return j.optString(key);
    }

    /**
     * JSONObject.put with a Java null removes the key, so absent values are written as
     * JSONObject.NULL. This keeps every key present and lets applyJson read them back as null.
     */
    private static Object orNullJson(Object value) {
        return value != null ? value : JSONObject.NULL;
    }

    private static Double optDoubleOrNull(JSONObject j, String key) {
        if (!j.has(key) || j.isNull(key)) {
            return null;
        }
        // optDouble returns NaN when the value is not numeric, and NaN is mapped to null just like
        // a missing key.
        double value = j.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    /**
     * Same rules as optLongOrNull, narrowed with intValue.
     */
    private static Integer optIntOrNull(JSONObject j, String key) {
        if (!j.has(key) || j.isNull(key)) {
            return null;
        }
        Object value = j.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("mode", mode);
            j.put("active", active);
            j.put("type", orNullJson(type));
            j.put("region_id", orNullJson(regionId));
            j.put("lat", orNullJson(lat));
            j.put("lon", orNullJson(lon));
            j.put("radius", orNullJson(radius));
            j.put("since", orNullJson(since));
            j.put("daily_limit", dailyLimit);
            j.put("used", used);
            j.put("remaining", orNullJson(remaining));
            j.put("resets_at", resetsAt);
            j.put("max_radius", maxRadius);
            j.put("radius_step", radiusStep);
            j.put("reason", orNullJson(reason));
            j.put("order_id", orNullJson(orderId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public void applyJson(JSONObject j) {
        // A null argument leaves every field unchanged. Otherwise each field is overwritten, and
        // missing keys reset it to null or its default.
        if (j == null) {
            return;
        }
        mode = SettingsReader.normalizeMode(optStringOrNull(j, "mode"));
        active = j.optBoolean("active", false);
        type = optStringOrNull(j, "type");
        regionId = optIntOrNull(j, "region_id");
        lat = optDoubleOrNull(j, "lat");
        lon = optDoubleOrNull(j, "lon");
        radius = optIntOrNull(j, "radius");
        since = optLongOrNull(j, "since");
        Integer limit = optIntOrNull(j, "daily_limit");
        // Missing or negative limits become 0, meaning no limit; for example -5 gives 0, and
        // isNoDailyLimit then returns true.
        dailyLimit = (limit != null && limit >= 0) ? limit : 0;
        Integer usedVal = optIntOrNull(j, "used");
        used = usedVal != null ? usedVal : 0;
        remaining = optIntOrNull(j, "remaining");
        Long resetsVal = optLongOrNull(j, "resets_at");
        resetsAt = resetsVal != null ? resetsVal : 0;
        Integer maxRadiusVal = optIntOrNull(j, "max_radius");
        maxRadius = (maxRadiusVal != null && maxRadiusVal > 0) ? maxRadiusVal : 5000;
        Integer radiusStepVal = optIntOrNull(j, "radius_step");
        radiusStep = (radiusStepVal != null && radiusStepVal > 0) ? radiusStepVal : 500;
        // The step may not exceed the maximum: radius_step 8000 with max_radius 3000 leaves a step
        // of 3000. This must run after maxRadius is settled.
        radiusStep = Math.min(radiusStep, maxRadius);
        reason = optStringOrNull(j, "reason");
        orderId = optIntOrNull(j, "order_id");
    }

    public int getDailyLimit() {
        return dailyLimit;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getRadius() {
        return radius;
    }

    public String getReason() {
        return reason;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public long getResetsAt() {
        return resetsAt;
    }

    public Long getSince() {
        return since;
    }

    // Мягкий признак доступности: нет лимита (0) или остался запас
    public boolean isAvailable() {
        if (isNoDailyLimit()) {
            return true;
        }
        // An unknown remaining count counts as available: with dailyLimit 3, remaining 0 gives
        // false and remaining null gives true.
        return remaining == null || remaining > 0;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Both type checks also require active, so an inactive state is neither district nor point.
     */
    public boolean isDistrict() {
        return active && "district".equals(type);
    }

    public boolean isPoint() {
        return active && "point".equals(type);
    }

    public boolean isNoDailyLimit() {
        return dailyLimit == 0;
    }

}
