/*
 * Holds a named price modifier with an optional fixed amount and an optional percent, kept in the
 * PriceModifierData entity inherited from Model. Instances come from direct values, from a JSON
 * object read by fromJson, or from parseAll, which turns a JSON map of names to parameter objects
 * into a list. toJson writes all three fields back, with the numbers as plain decimal strings.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import entities.PriceModifierData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceModifier extends Model<PriceModifierData> {
    public static final Parcelable.Creator<PriceModifier> CREATOR = new ParcelableCreatorFactory().creatorFor(PriceModifier.class);

    public PriceModifier(String name, BigDecimal amount, BigDecimal percent) {
        super();
        // The entity is created first because each setter writes into it.
        this.entity = new PriceModifierData();
        setAmount(amount);
        setPercent(percent);
        setName(name);
    }

    public PriceModifier(JSONObject json) {
        super();
        this.entity = new PriceModifierData();
        fromJson(json);
    }

    public PriceModifier(PriceModifierData entity) {
        super();
        this.entity = entity;
    }

    // Each key of the object is a modifier name mapped to its parameters
    public static List parseAll(JSONObject json) {
        // Raw list of PriceModifier; an entry whose value is not a JSON object is printed and
        // skipped. For example, {"night": {"percent": "20"}} yields one modifier named night with
        // percent 20 and no amount assigned.
        ArrayList result = new ArrayList();

        if (json != null) {
            Iterator i = json.keys();
            while (i.hasNext()) {
                String name = (String) i.next();
                try {
                    JSONObject p = json.getJSONObject(name);
                    // Copies the key into the nested object, which changes the caller's JSON,
                    // because fromJson needs a name field there.
                    p.put("name", name);
                    result.add(new PriceModifier(p));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public BigDecimal getAmount() {
        return entity.amount;
    }

    public String getName() {
        return entity.name;
    }

    public BigDecimal getPercent() {
        return entity.percent;
    }

    public void setAmount(BigDecimal amount) {
        entity.amount = amount;
    }

    public void setName(String name) {
        entity.name = name;
    }

    public void setPercent(BigDecimal percent) {
        this.entity.percent = percent;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", entity.name);
            // toPlainString avoids exponent notation, so 1E+2 is written as "100".
            json.put("amount", entity.amount != null ? entity.amount.toPlainString() : null);
            json.put("percent", entity.percent != null ? entity.percent.toPlainString() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // The name is required; without it a JSONException also skips amount and percent.
            setName(json.getString("name"));

            // Keys are only checked for presence, so a field absent from the JSON keeps its
            // current value.
            if (json.has("amount")) {
                setAmount(new BigDecimal(json.getString("amount")));
            }

            if (json.has("percent")) {
                setPercent(new BigDecimal(json.getString("percent")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
