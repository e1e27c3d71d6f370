/*
 * Tracks one rate's share of a ride: distance in meters and stand, total and wait time in seconds,
 * advanced by addDistance and the increment calls. These figures are priced against the Rate by
 * the static calc methods. getTotalAmount sums the distance, stand and time amounts, while the
 * wait amount is computed separately and left out. Subclasses change pricing by overriding the
 * amount getters or incrementStandTime, and the state is serialized by toJson/fromJson and
 * presented by toStatsJson/toPrintJson.
 */
package su.zenlebex.client.taxometr.counters;

import android.os.Parcelable;

import app.support.JsonEncoder;
import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.ParcelableJsonObject;
import su.zenlebex.client.model.Rate;

public class TaxCounter extends ParcelableJsonObject {

    /**
     * Used for the divisions below, keeping 14 significant digits with half-up rounding.
     */
    protected static final MathContext MATH_CONTEXT =
            new MathContext(14, RoundingMode.HALF_UP);

    public static final Parcelable.Creator<TaxCounter> CREATOR =
            new ParcelableCreatorFactory().creatorFor(TaxCounter.class);

    public Order order;
    public Rate rate;
    public boolean flagged = false;
    public int sortKey;
    public double distance = 0;
    public int standTime = 0;
    public int totalTime = 0;
    public int waitTime = 0;

    public TaxCounter(Order order, Rate rate, int sort) {
        this.order = order;
        this.rate = rate;
        this.sortKey = sort;
    }

    public static void logError(Rate rate, String message) {
        // Does nothing.
    }

    public static BigDecimal calcDistanceAmount(int distance, Rate rate) {
        BigDecimal result;
        // Meters become kilometers truncated to three decimals, e.g. 12345 m gives 12.345 km.
        BigDecimal distKm = BigDecimal.valueOf(distance).divide
                (BigDecimal.valueOf(1000), 3, RoundingMode.DOWN);
        if (rate.getStepCount() == 0) {
            //stepwise=0
            BigDecimal tmp = distKm.subtract(new BigDecimal(rate.getFreeDistance()));
            // The threshold split applies only when the kilometers beyond the free distance exceed
            // the threshold. E.g. 12000 m, 1 free km, threshold 5, price 20 then 15 gives 5 × 20 +
            // (11 - 5) × 15 = 190.
            if (rate.getDistanceThreshold() > 0 && distKm.doubleValue() > rate.getDistanceThreshold() &&
                    tmp.compareTo(new BigDecimal(rate.getDistanceThreshold())) > 0) {
                result = new BigDecimal(rate.getDistanceThreshold())
                        .multiply(rate.getDistancePrice());

                result = tmp.subtract(new BigDecimal(rate.getDistanceThreshold()))
                        .multiply(rate.getDistancePriceAfterThreshold())
                        .add(result);
            } else {
                // Otherwise the kilometers beyond the free distance, never below zero, are charged
                // at the base distance price.
                result = distKm.subtract(new BigDecimal(rate.getFreeDistance()))
                        .max(BigDecimal.ZERO)
                        .multiply(rate.getDistancePrice());
            }

        } else {
            //рассчитываем от первого шага
            //1 step distance
            BigDecimal d = distKm.min(rate.getStepDistances().get(0)).subtract(
                    BigDecimal.valueOf(rate.getFreeDistance())).max(BigDecimal.ZERO);
            //умножаем наш минимум\пробег на цену
            result = d.multiply(rate.getDistancePrice());

            // Ends at the last index whose boundary lies below the distance; -1 means none does,
            // so only the first-step charge applies.
            int stepCount = -1;
            for (int i = 0; i < rate.getStepCount(); i++) {
                if (rate.getStepDistances().get(i).compareTo(distKm) < 0) {
                    stepCount = i;
                }
            }

            //принимаем что все дистанции описаны.
            BigDecimal subtotal = BigDecimal.ZERO;
            // Each passed step is charged its full width at its own price, and the current step up
            // to the distance, each rounded to cents. E.g. boundaries 3 and 10, step prices 25 and
            // 18, base price 30, 1 free km and 12500 m give (3 - 1) × 30 + 7 × 25 + 2.5 × 18 =
            // 280.
            if (stepCount != -1) {
                for (int s = 0; s < stepCount; s++) {
                    subtotal = subtotal.add(rate.getStepDistances().get(s + 1)
                            .subtract(rate.getStepDistances().get(s)).multiply(rate.getStepPrices().get(s))
                            .setScale(2, RoundingMode.HALF_UP)
                    );
                }

                subtotal = subtotal.add(distKm.subtract(
                        rate.getStepDistances().get(stepCount)).multiply(
                        rate.getStepPrices().get(stepCount))
                        .setScale(2, RoundingMode.HALF_UP));
            }
            result = result.add(subtotal);
        }

        // A positive markup raises the sum by that percent and rounds to cents, e.g. 280 at 10
        // percent becomes 308.00; without markup the result is not rounded here.
        if (rate.getMarkupPercent() > 0) {
            result = result.multiply(BigDecimal.valueOf(100 + rate.getMarkupPercent())).divide(
                    BigDecimal.valueOf(100), MATH_CONTEXT).
                    setScale(2, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * Seconds become minutes, the free minutes are taken off, and the rest is charged per minute
     * at cents precision, e.g. 450 s with 5 free minutes at 10 gives 2.5 × 10 = 25.00.
     */
    public static BigDecimal calcStandAmount(int standTime, Rate rate) {
        return BigDecimal.valueOf(standTime).divide(
                BigDecimal.valueOf(60), MATH_CONTEXT).
                subtract(BigDecimal.valueOf(rate.getFreeStandMinutes()), MATH_CONTEXT)
                .max(BigDecimal.ZERO).
                        multiply(rate.getStandPrice()).setScale(2, MATH_CONTEXT.getRoundingMode());
    }

    /**
     * E.g. 1300 s with 10-minute intervals is 2.1667 intervals; less 1 free interval that is
     * 1.1667, rounded up to 2, so at 50 it costs 100.00. A zero interval length makes the divisor
     * zero and throws ArithmeticException.
     */
    public static BigDecimal calcTimeAmount(int totalTime, Rate rate) {
        // Charged per started interval beyond the free ones.
        return BigDecimal.valueOf(totalTime).divide(
                BigDecimal.valueOf(60).multiply(BigDecimal.valueOf(rate.getTimeInterval())), MATH_CONTEXT).
                subtract(BigDecimal.valueOf(rate.getFreeTimeIntervals()))
                .max(BigDecimal.ZERO).
                        setScale(0, RoundingMode.UP).
                        multiply(rate.getTimeIntervalPrice()).setScale(2, MATH_CONTEXT.getRoundingMode());
    }

    /**
     * The wait price is per minute and is applied to seconds, e.g. 90 s at 4 gives 6.00, rounded
     * half-up.
     */
    public static BigDecimal calcWaitAmount(int waitTime, Rate rate) {
        return BigDecimal.valueOf(waitTime).multiply(rate.getWaitPrice(), MATH_CONTEXT).
                divide(BigDecimal.valueOf(60), 2, MATH_CONTEXT.getRoundingMode());
    }

    /**
     * Field defaults apply first and order stays null. In a subclass, its overriding fromJson runs
     * here, before that subclass's own field initializers.
     */
    public TaxCounter(JSONObject json) {
        sortKey = 0;
        fromJson(json);
    }

    public JSONObject toStatsJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("stand", standTime);
            // Amounts get two decimals and a dot regardless of device locale. amount keeps the raw
            // BigDecimal and dist the raw meters, for toPrintJson to reformat.
            json.put("standAmount", String.format(Locale.ENGLISH, "%.2f", getStandAmount()));
            json.put("time", totalTime);
            json.put("timeAmount", String.format(Locale.ENGLISH, "%.2f", getTimeAmount()));
            json.put("dist", distance);
            json.put("distAmount", String.format(Locale.ENGLISH, "%.2f", getDistanceAmount()));
            json.put("amount", getTotalAmount());
            json.put("sort", sortKey);
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }

        return json;
    }

    public BigDecimal getTotalAmount() {
        return getDistanceAmount().add(getStandAmount()).add(getTimeAmount());
    }

    public Rate getRate() {
        return rate;
    }

    public String getRateName() {
        return rate.getName();
    }

    public String formatStandTime() {
        return StringUtils.formatDuration(standTime);
    }

    public String formatWaitTime() {
        return StringUtils.formatDuration(waitTime);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // order is never stored, and rate only when set, so a restored counter has no order.
            if (rate != null) {
                json.put("rate", rate.toJson());
            }
            json.put("dist", distance);
            json.put("standTime", standTime);
            json.put("totalTime", totalTime);
            json.put("waitTime", waitTime);
            json.put("sortKey", sortKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // Each key is optional, but all reads share one try, so a failing key skips every key
        // after it. A present rate is rebuilt into a fresh object.
        try {
            if (json.has("rate")) {
                Rate c_rate = new Rate();
                c_rate.fromJson(json.getJSONObject("rate"));
                rate = c_rate;
            }

            if (json.has("dist")) {
                distance = json.getDouble("dist");
            }

            if (json.has("standTime")) {
                standTime = json.getInt("standTime");
            }

            if (json.has("totalTime")) {
                totalTime = json.getInt("totalTime");
            }

            if (json.has("waitTime")) {
                waitTime = json.getInt("waitTime");
            }

            if (json.has("sortKey")) {
                sortKey = json.getInt("sortKey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int incrementTotalTime() {
        return ++totalTime;
    }

    public double addDistance(double delta) {
        return distance += delta;
    }

    public int incrementStandTime() {
        return ++standTime;
    }

    public int incrementWaitTime() {
        return ++waitTime;
    }

    public BigDecimal getDistanceAmount() {
        // Fractional meters are dropped before pricing, e.g. 1234.9 m is priced as 1234 m.
        return calcDistanceAmount((int) distance, rate);
    }

    public BigDecimal getStandAmount() {
        return calcStandAmount(standTime, rate);
    }

    public BigDecimal getTimeAmount() {
        return calcTimeAmount(totalTime, rate);
    }

    public BigDecimal getWaitAmount() {
        return calcWaitAmount(waitTime, rate);
    }

    public String formatTotalTime() {
        return StringUtils.formatDuration(totalTime);
    }

    /**
     * Returns null if a JSONException escapes while building or encoding the data.
     */
    public String renderTemplate(boolean layout) {
        String templateName =
                layout ? "print/counters" :
                        "counters";

        String result = null;
        try {
            JSONObject ctrJson = toPrintJson();
            result = StringUtils.render("assets/templates/invoice/" + templateName, JsonEncoder.encode(ctrJson));
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return result;
    }


    /**
     * Reworks the stats JSON for display: dist becomes kilometers with two decimals (12340 m shows
     * as 12.34), stand and time become formatted durations, and amount gets two decimals.
     */
    protected JSONObject toPrintJson() {
        JSONObject json = toStatsJson();

        try {
            json.put("name", getRateName());
            json.put("dist", String.format(Locale.ENGLISH, "%.2f", json.getDouble("dist") / 1000));
            json.put("stand", StringUtils.formatDuration(json.getInt("stand")));
            json.put("time", StringUtils.formatDuration(json.getInt("time")));
            json.put("amount", String.format(Locale.ENGLISH, "%.2f", json.getDouble("amount")));
            return json;
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
            return json;
        }
    }

    public String describe() {
        return String.format("Rate: %s, dist %.2f, standtime %d(%d), alltime %d(%d)",
                rate.getName(), distance, standTime, standTime / 60, totalTime, totalTime / 60);
    }

}
