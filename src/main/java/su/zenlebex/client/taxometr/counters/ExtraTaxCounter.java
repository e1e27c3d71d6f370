/*
 * Prices a global extra under a rate: the inherited distance, stand and time amounts plus the
 * rate's base price, never less than the rate's minimum. It keeps the GlobalExtra alongside the
 * inherited counters, stores it under "globalExtra" in JSON, and shows its short name in print
 * output.
 */
package su.zenlebex.client.taxometr.counters;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Rate;

public class ExtraTaxCounter extends TaxCounter {

    public static final Parcelable.Creator<ExtraTaxCounter> CREATOR =
            new ParcelableCreatorFactory().creatorFor(ExtraTaxCounter.class);

    private GlobalExtra globalExtra;

    public ExtraTaxCounter(GlobalExtra globalExtra, Rate rate, int sort) {
        super(null, rate, sort);
        this.globalExtra = globalExtra;
    }

    @Override
    public BigDecimal getTotalAmount() {
        // E.g. an inherited total of 40 plus a base price of 10 gives 50; with a minimum of 80 the
        // method returns 80. A sum equal to the minimum returns the minimum itself.
        BigDecimal result = BigDecimal.ZERO.add(super.getTotalAmount()).add(rate.getBasePrice());
        if (result.compareTo(rate.getMinimum()) > 0) {
            return result;
        } else {
            return rate.getMinimum();
        }
    }

    public GlobalExtra getGlobalExtra() {
        return globalExtra;
    }

    /**
     * The inherited constructor calls the overridden fromJson before this class runs its own
     * initializers. globalExtra has no initializer, so the value read there survives.
     */
    public ExtraTaxCounter(JSONObject json) {
        super(json);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("globalExtra", globalExtra.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            if (json.has("globalExtra")) {
                globalExtra = new GlobalExtra(json.getJSONObject("globalExtra"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject toPrintJson() {
        JSONObject json = super.toPrintJson();

        try {
            json.put("name", getGlobalExtra().getShortName());
            return json;
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
            return json;
        }

    }
}
