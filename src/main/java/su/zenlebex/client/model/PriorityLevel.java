/*
 * Models a priority level with a name, a numeric value, and background and foreground colors kept
 * as strings in a PriorityLevelData record. fromJson copies each present, non-null key through the
 * setters, and toJson writes all four back. The getters ending in Value convert the stored color
 * strings to packed color integers on demand.
 */
package su.zenlebex.client.model;

import android.graphics.Color;
import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import entity.PriorityLevelData;

import org.json.JSONException;
import org.json.JSONObject;

public class PriorityLevel extends ParcelableJsonObject {
    public static final Parcelable.Creator<PriorityLevel> CREATOR = new ParcelableCreatorFactory()
            .creatorFor(PriorityLevel.class);
    public PriorityLevelData data;

    public PriorityLevel() {
        super();
        data = new PriorityLevelData();
    }

    public PriorityLevel(PriorityLevelData entity) {
        super();
        this.data = entity;
    }

    /**
     * Returns null for empty input or for any string Color.parseColor rejects, letting callers
     * fall back to a default; "#FF0000" gives opaque red, 0xFFFF0000.
     */
    private static Integer parseColor(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("name", getName());
            result.put("value", getValue());
            // Colors are written as the stored strings, not as parsed integers.
            result.put("bgcolor", getBgColor());
            result.put("fgcolor", getFgColor());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }

            if (json.has("value") && !json.isNull("value")) {
                // getDouble also accepts numeric strings; a non-numeric value throws, and the
                // color keys after it are not read.
                setValue(json.getDouble("value"));
            }

            if (json.has("bgcolor") && !json.isNull("bgcolor")) {
                setBgColor(json.getString("bgcolor"));
            }

            if (json.has("fgcolor") && !json.isNull("fgcolor")) {
                setFgColor(json.getString("fgcolor"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBgColor() {
        return data.bgColor;
    }

    public Integer getBgColorValue() {
        return parseColor(getBgColor());
    }

    public String getFgColor() {
        return data.fgColor;
    }

    public Integer getFgColorValue() {
        return parseColor(getFgColor());
    }

    public String getName() {
        return data.name;
    }

    public double getValue() {
        return data.value;
    }

    /**
     * Counts as empty when there is neither a code nor a name; value and colors are ignored.
     */
    public boolean isEmpty() {
        return data.code == null && StringUtils.isEmpty(data.name);
    }

    public void setBgColor(String bgColor) {
        data.bgColor = bgColor;
    }

    public void setFgColor(String fgColor) {
        data.fgColor = fgColor;
    }

    public void setName(String name) {
        data.name = name;
    }

    public void setValue(double value) {
        data.value = value;
    }
}
