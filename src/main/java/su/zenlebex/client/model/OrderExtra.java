/*
 * Wraps an OrderExtraData record for one order extra, and every getter and setter reads or writes
 * that record directly. applyJson fills it from JSON, accepting either extraId or extra_id, and
 * toJson writes it back with nested rate and global extra objects. calculateTotal combines a fixed
 * price, a percentage of a base amount and a rate price taken from taxometer counters. toString
 * and renderTemplate turn the same data into display text.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;
import android.util.SparseArray;

import app.support.Logger;
import app.support.JsonEncoder;
import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

import entities.OrderExtraData;
import su.zenlebex.client.taxometr.counters.ExtraTaxCounter;

public class OrderExtra extends ParcelableJsonObject {

    public static final Parcelable.Creator<OrderExtra> CREATOR = new ParcelableCreatorFactory().creatorFor(OrderExtra.class);
    /**
     * Shared, not copied, when passed to the OrderExtraData constructor, so setters here also
     * change the caller's record.
     */
    public OrderExtraData extraData;

    public OrderExtra(JSONObject json) {
        extraData = new OrderExtraData();
        applyJson(json);
    }

    public OrderExtra(OrderExtraData extraData) {
        this.extraData = extraData;
    }

    public OrderExtra() {
        extraData = new OrderExtraData();
    }

    public void setExtraId(int extraId) {
        extraData.extraId = extraId;
    }

    public void setGlobalExtra(GlobalExtra globalExtra) {
        // A null global extra is ignored. Otherwise it overwrites both name and short name, so any
        // custom name must be set after this call.
        if (globalExtra == null) return;
        extraData.globalExtra = globalExtra;
        extraData.shortName = globalExtra.getShortName();
        extraData.name = globalExtra.getName();
    }

    public void setName(String name) {
        extraData.name = name;
    }

    public void setPrice(BigDecimal price) {
        extraData.price = price;
    }

    public void setPricePercent(BigDecimal pricePercent) {
        extraData.pricePercent = pricePercent;
    }

    public void setRate(Rate obj) {
        extraData.rate = obj;
    }

    public void setRateId(Integer rateId) {
        extraData.rateId = rateId;
    }

    public void setRatePrice(BigDecimal ratePrice) {
        extraData.ratePrice = ratePrice;
    }

    public void setShortName(String shortName) {
        extraData.shortName = shortName;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        extraData.totalPrice = totalPrice;
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("enabled", extraData.enabled);
            j.put("extraId", extraData.extraId);
            j.put("count", extraData.count);
            j.put("price", extraData.price);
            j.put("pricePercent", extraData.pricePercent);
            j.put("rateId", extraData.rateId);
            // Any null field, such as an unset price, rate or global extra, is left out of the
            // output, because put with null removes the key.
            j.put("rate", extraData.rate != null ? extraData.rate.toJson() : null);
            j.put("ratePrice", extraData.ratePrice);
            j.put("totalPrice", extraData.totalPrice);
            j.put("shortName", extraData.shortName);
            j.put("name", extraData.name);
            j.put("globalExtra", extraData.globalExtra != null ? extraData.globalExtra.toJson() : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public void applyJson(JSONObject j) {
        // Only keys present in the JSON are applied, so absent ones keep their current values. The
        // first value that cannot be read throws, and the catch skips every key after it.
        try {
            if (j.has("enabled")) {
                setEnabled(j.getBoolean("enabled"));
            }
            if (j.has("extraId")) {
                setExtraId(j.getInt("extraId"));
            }
            // Checked after extraId, so when both spellings are present extra_id wins.
            if (j.has("extra_id")) {
                setExtraId(j.getInt("extra_id"));
            }
            if (j.has("count")) {
                setCount(j.getInt("count"));
            }
            if (j.has("price") && (!j.isNull("price"))) {
                // Prices go through getString, so a JSON number such as 12.5 is parsed from its
                // text form into BigDecimal 12.5.
                setPrice(new BigDecimal(j.getString("price")));
            }
            if (j.has("pricePercent") && !j.isNull("pricePercent")) {
                setPricePercent(new BigDecimal(j.getString("pricePercent")));
            }
            if (j.has("rateId") && (!j.isNull("rateId"))) {
                setRateId(j.getInt("rateId"));
            }
            if (j.has("rate") && (!j.isNull("rate"))) {
                Rate rate = new Rate();
                rate.applyJson(j.getJSONObject("rate"));
                setRate(rate);
            }
            if (j.has("ratePrice") && (!j.isNull("ratePrice"))) {
                setRatePrice(new BigDecimal(j.getString("ratePrice")));
            }
            if (j.has("totalPrice") && (!j.isNull("totalPrice"))) {
                setTotalPrice(new BigDecimal(j.getString("totalPrice")));
            }
            if (j.has("shortName") && (!j.isNull("shortName"))) {
                setShortName(j.getString("shortName"));
            }
            if (j.has("name") && (!j.isNull("name"))) {
                setName(j.getString("name"));
            }
            if (j.has("globalExtra") && (!j.isNull("globalExtra"))) {
                GlobalExtra globalExtra = new GlobalExtra();
                globalExtra.applyJson(j.getJSONObject("globalExtra"));
                setGlobalExtra(globalExtra);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the extra id, so two extras with id 4 but different prices are
        // equal.
        return (o instanceof OrderExtra) && (getExtraId() == ((OrderExtra) o).getExtraId());
    }

    // Rate price is taken from the counter registered under this extra's id
    public BigDecimal calculateTotal(BigDecimal baseAmount, SparseArray counters) {
        // Starts from the fixed price, which must not be null.
        BigDecimal total = this.getPrice();
        BigDecimal count = new BigDecimal(this.getCount());
        if (this.getPricePercent() != null) {
            // Count scales only the percentage part, rounded to 2 decimals half-up. Example: price
            // 50, percent 10, count 2 and base 300 give 10*2*300/100 = 60.00, for a running total
            // of 110.00.
            total = total.add(this.getPricePercent().multiply(count).multiply(baseAmount).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }
        // As a side effect, a matching counter overwrites the stored rate price; with no match,
        // the previously stored rate price is used. Counter values are cast to ExtraTaxCounter.
        for (int i = 0; i < counters.size(); i++) {
            final int key = counters.keyAt(i);
            if (key == this.getExtraId()) {
                this.setRatePrice(((ExtraTaxCounter) counters.get(key)).getTotalAmount());
                break;
            }
        }
        if (this.getRatePrice() != null) {
            // Continuing the example, a counter total of 25 brings the result to 135.00.
            total = total.add(this.getRatePrice());
        }
        return total;
    }

    public String renderTemplate(boolean print) {
        try {
            // The print flag picks the printable template variant; both variants are filled with
            // the JSON-encoded toJson output.
            String template = print
                    ? "assets/templates/invoice/print/extra"
                    : "assets/templates/invoice/extra";
            return StringUtils.fillTemplate(template, JsonEncoder.encode(this.toJson()));
        } catch (JSONException e) {
            Logger.error("OrderExtra", "Ошибка формирования json " + e.getStackTrace().toString());
        }

        // Returns null when encoding fails, so callers must handle a missing rendering.
        return null;
    }

    public int getCount() {
        return extraData.count;
    }

    public boolean isEnabled() {
        return extraData.enabled;
    }

    public int getExtraId() {
        return extraData.extraId;
    }

    public GlobalExtra getGlobalExtra() {
        return extraData.globalExtra;
    }

    public String getName() {
        return extraData.name;
    }

    public BigDecimal getPrice() {
        return extraData.price;
    }

    public BigDecimal getPricePercent() {
        return extraData.pricePercent;
    }

    public Rate getRate() {
        return extraData.rate;
    }

    public Integer getRateId() {
        return extraData.rateId;
    }

    @Override
    public String toString() {
        BigDecimal totalPrice = getTotalPrice();
        String amount = "";
        if (totalPrice != null && getTotalPrice().signum() != 0) {
            String total = String.format("%s", getTotalPrice().toString());

            if (!StringUtils.isEmpty(""))
                return total;
        }
        // Builds the amount from the nonzero parts joined by " + ". Example: price 50, percent 10
        // and rate price 12.345 give "50 + 10% + 12.35"; only the rate price is rounded.
        if (getPrice() != null && getPrice().signum() != 0) {
            amount = getPrice().toString();
        }
        if (getPricePercent() != null && getPricePercent().signum() != 0) {
            String percent = String.format("%s%%", getPricePercent().toString());
            amount = (StringUtils.isEmpty(amount)) ? percent : amount + " + " + percent;
        }
        if (getRatePrice() != null && getRatePrice().signum() != 0) {
            String ratePrice = String.format("%s", getRatePrice().setScale(2, RoundingMode.HALF_UP).toString());
            amount = (StringUtils.isEmpty(amount)) ? ratePrice : amount + " + " + ratePrice;
        }
        // When no part is nonzero, the text falls back to "0".
        if (StringUtils.isEmpty(amount)) {
            return "0";
        }
        return amount;
    }

    public BigDecimal getRatePrice() {
        return extraData.ratePrice;
    }

    public String getShortName() {
        return extraData.shortName;
    }

    public BigDecimal getTotalPrice() {
        return extraData.totalPrice;
    }

    public void setCount(int count) {
        extraData.count = count;
    }

    public void setEnabled(boolean enabled) {
        extraData.enabled = enabled;
    }

}
