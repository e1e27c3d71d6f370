/*
 * Holds the driver's profile fields and merges partial server updates into them by key. toJson
 * writes all ten fields under the KEY_ constants, BALANCE and BONUS, and updateFromJson reads the
 * same names back, touching only keys the object contains. fromJson delegates to it, so loading
 * merges into the current values instead of resetting them. Numbers are boxed so an unknown value
 * stays null rather than becoming 0.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in driver. The server sends parts of it (USR_JSON, USR_CODE, BLNC, BONUSACCOUNT)
 * under the KEY_ names; updateFromJson takes only the keys present.
 */
public class User extends ParcelableJsonObject {
    public static final Parcelable.Creator<User> CREATOR = new ParcelableCreatorFactory().creatorFor(User.class);

    public static final String KEY_LOGIN = "login";
    public static final String KEY_NAME = "name";
    public static final String KEY_CODE = "code";
    public static final String KEY_CITY = "city_id";
    public static final String KEY_SERVICE = "service_id";
    public static final String KEY_QUEUE = "queue_id";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_PRIORITY = "priority";
    /**
     * Named without the KEY_ prefix, but written and read as a key exactly like the others.
     */
    public static final String BALANCE = "balance";
    public static final String BONUS = "bonus";

    private String login;
    private String name;
    private String userCode;
    private Integer cityId;
    private Integer serviceId;
    private Integer queueId;
    private String photoUrl;
    private Double priority;
    private Double balance;
    private Double bonus;

    public User() {
    }

    public User(String json) {
        fromJsonString(json);
    }

    /**
     * Login, name, photo, priority, balance and bonus stay null here until an update supplies
     * them.
     */
    public User(String userCode, Integer queueId, Integer serviceId, Integer cityId) {
        this.userCode = userCode;
        this.queueId = queueId;
        this.serviceId = serviceId;
        this.cityId = cityId;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getUserCode() {
        return userCode;
    }

    public Integer getCityId() {
        return cityId;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public Integer getQueueId() {
        return queueId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean hasPhoto() {
        return !StringUtils.isEmpty(photoUrl);
    }

    public Double getPriority() {
        return priority;
    }

    public Double getBalance() {
        return balance;
    }

    public Double getBonus() {
        return bonus;
    }

    /**
     * The whole user as JSON: the service keeps it in the "user" preference and saves again only
     * when it changes.
     */
    public JSONObject getHash() {
        // Builds a fresh JSONObject on every call, so two results must be compared by content, not
        // by identity.
        return toJson();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A null field is dropped by put rather than stored as JSON null, so feeding this output
        // to updateFromJson leaves that field's current value as it was instead of clearing it. A
        // JSONException, such as from a NaN Double, is only printed and the keys put before it
        // remain.
        try {
            json.put(KEY_LOGIN, login);
            json.put(KEY_NAME, name);
            json.put(KEY_CODE, userCode);
            json.put(KEY_CITY, cityId);
            json.put(KEY_SERVICE, serviceId);
            json.put(KEY_QUEUE, queueId);
            json.put(KEY_PHOTO, photoUrl);
            json.put(KEY_PRIORITY, priority);
            json.put(BALANCE, balance);
            json.put(BONUS, bonus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keys that are absent keep their values; a null key clears the value. A malformed number
     * stops the update there.
     */
    public void updateFromJson(JSONObject json) {
        try {
            // has() is checked before isNull(), so an absent key is skipped while an explicit JSON
            // null clears the field; getString also accepts a number and returns its text.
            if (json.has(KEY_LOGIN)) login = json.isNull(KEY_LOGIN) ? null : json.getString(KEY_LOGIN);
            if (json.has(KEY_NAME)) name = json.isNull(KEY_NAME) ? null : json.getString(KEY_NAME);
            if (json.has(KEY_CODE)) userCode = json.isNull(KEY_CODE) ? null : json.getString(KEY_CODE);
            // getInt accepts numbers and numeric strings; for {"city_id":"abc","balance":5} the
            // string keys before it are applied, city_id throws, and balance keeps its old value
            // because the remaining lines are skipped.
            if (json.has(KEY_CITY)) cityId = json.isNull(KEY_CITY) ? null : json.getInt(KEY_CITY);
            if (json.has(KEY_SERVICE)) serviceId = json.isNull(KEY_SERVICE) ? null : json.getInt(KEY_SERVICE);
            if (json.has(KEY_QUEUE)) queueId = json.isNull(KEY_QUEUE) ? null : json.getInt(KEY_QUEUE);
            if (json.has(KEY_PHOTO)) photoUrl = json.isNull(KEY_PHOTO) ? null : json.getString(KEY_PHOTO);
            if (json.has(KEY_PRIORITY)) priority = json.isNull(KEY_PRIORITY) ? null : json.getDouble(KEY_PRIORITY);
            if (json.has(BALANCE)) balance = json.isNull(BALANCE) ? null : json.getDouble(BALANCE);
            if (json.has(BONUS)) bonus = json.isNull(BONUS) ? null : json.getDouble(BONUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fromJson(JSONObject json) {
        // Because this only merges, a reused instance keeps values from earlier JSON for every key
        // the new object lacks.
        updateFromJson(json);
    }
}
