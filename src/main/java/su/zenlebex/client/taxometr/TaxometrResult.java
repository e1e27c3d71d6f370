/*
 * Holds a computed fare as price, markup and discount, converts it to and from JSON, and derives
 * the payable amounts from those three parts.
 */
package su.zenlebex.client.taxometr;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.ParcelableJsonObject;

public class TaxometrResult extends ParcelableJsonObject {

    public static final Parcelable.Creator<TaxometrResult> CREATOR =
            new ParcelableCreatorFactory().creatorFor(TaxometrResult.class);

    public BigDecimal price;
    public BigDecimal markup;
    public BigDecimal discount;

    public TaxometrResult() {
    }

    public TaxometrResult(BigDecimal price, BigDecimal markup, BigDecimal discount) {
        this.price = price;
        this.markup = markup;
        this.discount = discount;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // A null field removes the key instead of storing JSON null, so reading the object
            // back leaves that field as it was.
            json.put("price", price);
            json.put("markup", markup);
            json.put("discount", discount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Values are read as strings and parsed by BigDecimal to keep exact decimal digits; an
            // absent or null key leaves its field unchanged.
            if (json.has("price") && !json.isNull("price"))
                price = new BigDecimal(json.getString("price"));
            if (json.has("markup") && !json.isNull("markup"))
                markup = new BigDecimal(json.getString("markup"));
            if (json.has("discount") && !json.isNull("discount"))
                discount = new BigDecimal(json.getString("discount"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three fields must be set, and the result is clamped at zero, e.g. 300 + 50 - 400 = -50
     * is returned as 0.
     */
    public final BigDecimal getTotal() {
        return price.add(markup).subtract(discount).max(BigDecimal.ZERO);
    }

    public final BigDecimal getSubtotal() {
        return price.add(markup);
    }

}
