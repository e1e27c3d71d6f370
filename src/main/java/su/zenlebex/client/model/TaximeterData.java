/*
 * Carries one taximeter reading as plain fields and implements the toJson and fromJson pair its
 * ParcelableJsonObject base declares. The full constructor sets every field at once, the getters
 * only read, and nothing else but fromJson changes a reading after it is built. toJson and
 * fromJson use the same fourteen keys, so a reading written by one is restored by the other.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One taximeter reading sent to the order screens. The price is in hundredths.
 */
public class TaximeterData extends ParcelableJsonObject {
    public static final Parcelable.Creator<TaximeterData> CREATOR = new ParcelableCreatorFactory().creatorFor(TaximeterData.class);

    private int orderId;
    private boolean finished;
    private boolean stand;
    private boolean engineRunning;
    private float speed;
    /**
     * Kept as a whole number of hundredths, so 123.45 is held as 12345.
     */
    private long price;
    private float distance;
    private int totalTime;
    private int standTime;
    private int stops;
    private int extras;
    private String distanceCost;
    private String standCost;
    private String discountText;

    public TaximeterData() {
    }

    public TaximeterData(int orderId, boolean finished, boolean stand, boolean engineRunning, float speed, long price,
                         float distance, int totalTime, int standTime, int stops, int extras,
                         String distanceCost, String standCost, String discountText) {
        this.orderId = orderId;
        this.finished = finished;
        this.stand = stand;
        this.engineRunning = engineRunning;
        this.speed = speed;
        this.price = price;
        this.distance = distance;
        this.totalTime = totalTime;
        this.standTime = standTime;
        this.stops = stops;
        this.extras = extras;
        this.distanceCost = distanceCost;
        this.standCost = standCost;
        this.discountText = discountText;
    }

    public long getPrice() {
        return price;
    }

    public float getDistance() {
        return distance;
    }

    public float getSpeed() {
        return speed;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getStandTime() {
        return standTime;
    }

    public int getStopCount() {
        return stops;
    }

    /**
     * Before the meter starts, the service sends the negated free waiting time left in the place
     * of the stop count.
     */
    public int getFreeTimeLeft() {
        // Returns the field as stored, still negated, so a caller wanting the positive time must
        // flip the sign.
        return stops;
    }

    public String getDistanceCost() {
        return distanceCost;
    }

    public String getStandCost() {
        return standCost;
    }

    public String getDiscountText() {
        return discountText;
    }

    public boolean isStand() {
        return stand;
    }

    public boolean isPaused() {
        // Reports a pause whenever engineRunning is false, including for a reading from the
        // no-argument constructor, where it defaults to false.
        return !engineRunning;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException is only printed, and the object comes back with the keys put before the
        // failure; org.json rejects NaN and infinite numbers, so a NaN speed would drop speed and
        // every key after it.
        try {
            json.put("orderId", orderId);
            json.put("finished", finished);
            json.put("stand", stand);
            json.put("engineRunning", engineRunning);
            json.put("speed", speed);
            json.put("price", price);
            json.put("distance", distance);
            json.put("totalTime", totalTime);
            json.put("standTime", standTime);
            json.put("stops", stops);
            json.put("extras", extras);
            // Putting a null string removes the key rather than storing JSON null, so absent cost
            // texts stay absent in the output.
            json.put("distanceCost", distanceCost);
            json.put("standCost", standCost);
            json.put("discountText", discountText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Missing keys fall back to 0 or false, the same values a fresh TaximeterData holds.
        orderId = json.optInt("orderId");
        finished = json.optBoolean("finished");
        stand = json.optBoolean("stand");
        engineRunning = json.optBoolean("engineRunning");
        // Read as double and narrowed to float, matching how the float was widened when written.
        speed = (float) json.optDouble("speed", 0);
        price = json.optLong("price");
        distance = (float) json.optDouble("distance", 0);
        totalTime = json.optInt("totalTime");
        standTime = json.optInt("standTime");
        stops = json.optInt("stops");
        extras = json.optInt("extras");
        // An absent key yields null, which restores the null that toJson left out.
        distanceCost = json.optString("distanceCost", null);
        standCost = json.optString("standCost", null);
        discountText = json.optString("discountText", null);
    }
}
