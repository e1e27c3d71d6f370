/*
 * Prices a ride at an agreed fixed amount: the fixed sum replaces the distance amount, time costs
 * nothing, and stand time is charged by the inherited rules only when countStanding is set. The
 * fixed amount can be changed during the ride and is stored in JSON as "fix_amount".
 */
package su.zenlebex.client.taxometr.counters;

import android.os.Parcelable;

import app.support.Logger;
import app.support.ParcelableCreatorFactory;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Rate;

public class FixTaxCounter extends TaxCounter {

    public static final Parcelable.Creator<FixTaxCounter> CREATOR =
            new ParcelableCreatorFactory().creatorFor(FixTaxCounter.class);

    public BigDecimal fixAmount = BigDecimal.ZERO;
    public boolean countStanding = false;

    public FixTaxCounter(
            Order order, Rate rate, BigDecimal fixAmount, boolean countStanding) {
        super(order, rate, 0);
        Logger.debug("skat", "Создаем фиксированный счетчик на тариф " + rate.getName());
        this.fixAmount = fixAmount;
        this.countStanding = countStanding;
    }

    public void setFixAmount(BigDecimal value) {
        Logger.debug("skat", "Обновляем фикс счетчик. Новая цена: " + value);
        fixAmount = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("fix_amount", fixAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {

            // Only fix_amount is read here; countStanding is not stored, so it keeps whatever
            // value the object already has.
            if (json.has("fix_amount")) {
                fixAmount = new BigDecimal(json.getString("fix_amount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int incrementStandTime() {
        // Without countStanding, standTime stays unchanged and 0 is returned, so the stand amount
        // cannot grow. With it, e.g. a fix of 500 plus 600 s standing, with 5 free minutes at 8 a
        // minute, totals 500 + 40 = 540.
        if (countStanding) {
            return ++standTime;
        } else {
            Logger.debug("skat", "Не учитываем стоянку на фикс тарифе");
            return 0;
        }
    }

    @Override
    public BigDecimal getDistanceAmount() {
        return fixAmount;
    }

    @Override
    public BigDecimal getTimeAmount() {
        return BigDecimal.ZERO;
    }

}
