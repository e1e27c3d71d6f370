/*
 * Holds a tariff's prices in a RateData entity and moves them between that entity and JSON, both
 * for parceling and for merging what the server sends. Prices are BigDecimal so amounts keep their
 * exact text, while distances, minutes and thresholds stay plain numbers. fromJson merges key by
 * key in a fixed order, and copy relies on a JSON round trip. A fixed-price tariff may carry a
 * nested standing rate, which is written and read through the same methods. equals and hashCode
 * look only at tariff id and name.
 */
package su.zenlebex.client.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import entities.RateData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

/**
 * Tariff: the fare, minimum and markup of an order and the prices the taximeter counters charge
 * by. "id" in its JSON is the tariff id.
 */
public class Rate extends Model<RateData> {
    public static final Parcelable.Creator<Rate> CREATOR = new ParcelableCreatorFactory().creatorFor(Rate.class);

    public Rate() {
        entity = new RateData();
    }

    public Rate(RateData data) {
        entity = data;
    }

    public Rate copy() {
        // The copy writes this rate to JSON and merges that into a fresh entity, so new step lists
        // and a new standing entity are built rather than shared.
        Rate rate = new Rate();
        rate.fromJson(toJson());
        return rate;
    }

    public Integer getId() {
        return entity.tariffId;
    }

    public String getName() {
        return entity.name;
    }

    /**
     * A rate is set when it names a tariff; one that holds only a fare or price is not.
     */
    public boolean isSet() {
        return entity.tariffId != null;
    }

    public boolean isDisabled() {
        return entity.disabled;
    }

    public boolean hasFare() {
        return entity.fare != null;
    }

    public BigDecimal getFare() {
        return entity.fare;
    }

    public void setFare(BigDecimal fare) {
        entity.fare = fare;
    }

    public boolean hasMinimum() {
        // Only a positive minimum counts: zero or a negative value reads as no minimum, even
        // though getMinimum still returns it.
        return entity.minimum != null && entity.minimum.signum() > 0;
    }

    public BigDecimal getMinimum() {
        return entity.minimum;
    }

    public BigDecimal getPrice() {
        return entity.price;
    }

    public void setPrice(BigDecimal price) {
        entity.price = price;
    }

    public boolean isFixedPrice() {
        return entity.fixedPrice != null;
    }

    public BigDecimal getFixedPrice() {
        return entity.fixedPrice;
    }

    public boolean hasPercentMarkup() {
        // A zero or negative markup counts as none, and getMarkupPercent then gives 0.
        return entity.percentMarkup != null && entity.percentMarkup.signum() > 0;
    }

    public BigDecimal getPercentMarkup() {
        return entity.percentMarkup;
    }

    /**
     * The percent markup in percent (percentMarkup 0.15 gives 15).
     */
    public double getMarkupPercent() {
        return hasPercentMarkup() ? entity.percentMarkup.doubleValue() * 100 : 0;
    }

    public BigDecimal getBasePrice() {
        return entity.basePrice;
    }

    public double getFreeDistance() {
        return entity.freeDistance;
    }

    public double getDistanceThreshold() {
        return entity.distanceThreshold;
    }

    public BigDecimal getDistancePrice() {
        return entity.distancePrice;
    }

    public BigDecimal getDistancePriceAfterThreshold() {
        return entity.distancePriceAfterThreshold;
    }

    public int getStepCount() {
        // The count comes from stepDistances alone.
        return entity.stepDistances.size();
    }

    public List<BigDecimal> getStepDistances() {
        return entity.stepDistances;
    }

    public List<BigDecimal> getStepPrices() {
        return entity.stepPrices;
    }

    public double getFreeStandMinutes() {
        return entity.freeStandMinutes;
    }

    public BigDecimal getStandPrice() {
        return entity.standPrice;
    }

    public int getTimeInterval() {
        return entity.timeInterval;
    }

    public int getFreeTimeIntervals() {
        return entity.freeTimeIntervals;
    }

    public BigDecimal getTimeIntervalPrice() {
        return entity.timeIntervalPrice;
    }

    public BigDecimal getWaitPrice() {
        return entity.waitPrice;
    }

    public int getFreeTimeoutMinutes() {
        return entity.freeTimeoutMinutes;
    }

    public double getSpeedThreshold() {
        return entity.speedThreshold;
    }

    /** A fixed-price tariff that also charges the standing. */
    public boolean isStandingEnabled() {
        return entity.standingEnabled;
    }

    /** The tariff a fixed-price trip's standing is priced by. */
    public Rate getStandingRate() {
        // Each call wraps the stored standing RateData itself, not a copy, so setters on the
        // returned Rate change this rate's standing entity. Two calls give different objects that
        // are still equal.
        return entity.standingRate != null ? new Rate(entity.standingRate) : null;
    }

    public void setStandingRate(Rate rate) {
        // Stores the given rate's entity, so this rate and the argument share it afterwards; null
        // removes the standing rate.
        entity.standingRate = rate != null ? rate.entity : null;
    }

    public String describe(Context context) {
        // A rate without a name shows the generic R.string.rate text.
        return entity.name != null ? entity.name : context.getString(R.string.rate);
    }

    @Override
    public String toString() {
        // Uses the application context from App, so toString works without a context from the
        // caller.
        return describe(App.getAppContext());
    }

    @Override
    public boolean equals(Object o) {
        // Two rates with the same tariff id and name are equal even when their prices differ.
        // hashCode uses the same pair, so hashed collections agree with equals.
        return o instanceof Rate && Objects.equals(getId(), ((Rate) o).getId())
                && Objects.equals(getName(), ((Rate) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getName());
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The key is "id" although the field is tariffId. A null value here, as everywhere in
            // this method, drops the key, so fromJson of this JSON keeps whatever the target
            // already held.
            json.put("id", entity.tariffId);
            json.put("name", entity.name);
            json.put("disabled", entity.disabled);
            json.put("fare", entity.fare);
            json.put("minimum", entity.minimum);
            json.put("price", entity.price);
            json.put("fixedPrice", entity.fixedPrice);
            json.put("percentMarkup", entity.percentMarkup);
            json.put("basePrice", entity.basePrice);
            json.put("freeDistance", entity.freeDistance);
            json.put("distanceThreshold", entity.distanceThreshold);
            json.put("distancePrice", entity.distancePrice);
            json.put("distancePriceAfterThreshold", entity.distancePriceAfterThreshold);
            // Step lists are written as arrays of the BigDecimal values, and decimals reads them
            // back element by element.
            json.put("stepDistances", new JSONArray(entity.stepDistances));
            json.put("stepPrices", new JSONArray(entity.stepPrices));
            json.put("freeStandMinutes", entity.freeStandMinutes);
            json.put("standPrice", entity.standPrice);
            json.put("timeInterval", entity.timeInterval);
            json.put("freeTimeIntervals", entity.freeTimeIntervals);
            json.put("timeIntervalPrice", entity.timeIntervalPrice);
            json.put("waitPrice", entity.waitPrice);
            json.put("freeTimeoutMinutes", entity.freeTimeoutMinutes);
            json.put("speedThreshold", entity.speedThreshold);
            json.put("standingEnabled", entity.standingEnabled);
            // The standing rate is nested as its own full JSON object, built by the same toJson.
            json.put("standingRate", entity.standingRate != null ? getStandingRate().toJson() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keys that are missing or null keep the current values. A non-numeric "id", such as an
     * order's "x100-5+10", leaves the tariff id as it was; other bad values stop the parse there.
     */
    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                try {
                    // getString also returns a numeric id as text, so both 7 and "7" become tariff
                    // 7.
                    entity.tariffId = Integer.valueOf(json.getString("id"));
                } catch (NumberFormatException ignored) {
                }
            }
            if (json.has("name") && !json.isNull("name")) {
                entity.name = json.getString("name");
            }
            // The opt calls fall back to the current value when a key is missing or holds a value
            // of the wrong type, so they never throw.
            entity.disabled = json.optBoolean("disabled", entity.disabled);
            // decimal throws NumberFormatException on text such as "abc". With
            // {"fare":"abc","minimum":"100"}, the fare keeps its old value and minimum is never
            // reached, while the fields set before it stay changed.
            entity.fare = decimal(json, "fare", entity.fare);
            entity.minimum = decimal(json, "minimum", entity.minimum);
            entity.price = decimal(json, "price", entity.price);
            entity.fixedPrice = decimal(json, "fixedPrice", entity.fixedPrice);
            entity.percentMarkup = decimal(json, "percentMarkup", entity.percentMarkup);
            entity.basePrice = decimal(json, "basePrice", entity.basePrice);
            entity.freeDistance = json.optDouble("freeDistance", entity.freeDistance);
            entity.distanceThreshold = json.optDouble("distanceThreshold", entity.distanceThreshold);
            entity.distancePrice = decimal(json, "distancePrice", entity.distancePrice);
            entity.distancePriceAfterThreshold = decimal(json, "distancePriceAfterThreshold", entity.distancePriceAfterThreshold);
            if (json.has("stepDistances") && !json.isNull("stepDistances")) {
                // decimals builds the whole list before the assignment, so one bad element leaves
                // the old list in place.
                entity.stepDistances = decimals(json.getJSONArray("stepDistances"));
            }
            if (json.has("stepPrices") && !json.isNull("stepPrices")) {
                entity.stepPrices = decimals(json.getJSONArray("stepPrices"));
            }
            entity.freeStandMinutes = json.optDouble("freeStandMinutes", entity.freeStandMinutes);
            entity.standPrice = decimal(json, "standPrice", entity.standPrice);
            entity.timeInterval = json.optInt("timeInterval", entity.timeInterval);
            entity.freeTimeIntervals = json.optInt("freeTimeIntervals", entity.freeTimeIntervals);
            entity.timeIntervalPrice = decimal(json, "timeIntervalPrice", entity.timeIntervalPrice);
            entity.waitPrice = decimal(json, "waitPrice", entity.waitPrice);
            entity.freeTimeoutMinutes = json.optInt("freeTimeoutMinutes", entity.freeTimeoutMinutes);
            entity.speedThreshold = json.optDouble("speedThreshold", entity.speedThreshold);
            entity.standingEnabled = json.optBoolean("standingEnabled", entity.standingEnabled);
            if (json.has("standingRate") && !json.isNull("standingRate")) {
                // The nested rate is parsed into a fresh entity, not merged into the current
                // standing one. Its own fromJson catches its own errors, so a partly read standing
                // rate is still stored.
                Rate standing = new Rate();
                standing.fromJson(json.getJSONObject("standingRate"));
                entity.standingRate = standing.entity;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private static BigDecimal decimal(JSONObject json, String key, BigDecimal current) throws JSONException {
        // A value that is absent or JSON null keeps the current one, so JSON cannot clear a price.
        // The text "12.50" gives a BigDecimal with scale 2.
        return json.has(key) && !json.isNull(key) ? new BigDecimal(json.getString(key)) : current;
    }

    private static List<BigDecimal> decimals(JSONArray array) throws JSONException {
        List<BigDecimal> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new BigDecimal(array.getString(i)));
        }
        return list;
    }
}
