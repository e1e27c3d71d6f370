/*
 * Wraps an OrderOfferData record describing an offer's reason and the bonuses for completing or
 * rejecting it. applyJson and toJson move its five fields to and from JSON. buildSummary turns the
 * label and bonuses into one color-coded line for display, using formatBonus for signed numbers
 * and colorizeText for theme colors.
 */
package su.zenlebex.client.model;

import android.content.Context;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;
import app.support.ThemeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.R;
import data.OrderOfferData;

public class OrderOffer extends ParcelableJsonObject {

    public static final Parcelable.Creator<OrderOffer> CREATOR = new ParcelableCreatorFactory().creatorFor(OrderOffer.class);
    public OrderOfferData offerData;

    /**
     * Keeps the given record as is, so changes made through setters are visible to its other
     * holders.
     */
    public OrderOffer(OrderOfferData offerData) {
        this.offerData = offerData;
    }

    public OrderOffer() {
        offerData = new OrderOfferData();
    }

    @Override
    public JSONObject toJson() {
        // Null fields are left out, since put with null removes the key.
        JSONObject j = new JSONObject();
        try {
            j.put("reasonId", offerData.reasonId);
            j.put("reason", offerData.reason);
            j.put("reasonLabel", offerData.reasonLabel);
            j.put("bonusComplete", offerData.bonusComplete);
            j.put("bonusReject", offerData.bonusReject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public void applyJson(JSONObject j) {
        // Only present, non-null keys are applied and the others keep their values. A value that
        // cannot be read stops the remaining keys.
        try {
            if (j.has("reasonId") && (!j.isNull("reasonId"))) {
                setReasonId(j.getInt("reasonId"));
            }
            if (j.has("reason") && (!j.isNull("reason"))) {
                setReason(j.getString("reason"));
            }
            if (j.has("reasonLabel") && (!j.isNull("reasonLabel"))) {
                setReasonLabel(j.getString("reasonLabel"));
            }

            if (j.has("bonusComplete") && (!j.isNull("bonusComplete"))) {
                setBonusComplete(j.getDouble("bonusComplete"));
            }
            if (j.has("bonusReject") && (!j.isNull("bonusReject"))) {
                setBonusReject(j.getDouble("bonusReject"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Double getBonusComplete() {
        return offerData.bonusComplete;
    }

    public Double getBonusReject() {
        return offerData.bonusReject;
    }

    public String getReasonLabel() {
        return offerData.reasonLabel;
    }

    private static CharSequence colorizeText(Context context, String text, int attrId) {
        SpannableString spannableString = new SpannableString(text);
        // The color is resolved from the given theme attribute, so it follows the context's theme;
        // the span covers the whole text.
        int color = ThemeUtils.resolveColor(context, attrId);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private static String formatBonus(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        // Values that round to zero cents are hidden: 0.004 rounds to 0 and returns null, while
        // 0.005 rounds to 1 and is shown.
        if (Math.round(value * 100) == 0) return null; // скрываем "+0" / "-0"
        // The pattern always shows a sign and up to two decimals: 1.5 gives "+1.5" and -2 gives
        // "-2".
        DecimalFormat df = new DecimalFormat("+#0.##;-#0.##");
        return df.format(value);
    }

    public CharSequence buildSummary(Context context) {
        List<CharSequence> parts = new ArrayList<>();
        if (hasReasonLabel()) parts.add(getReasonLabel());
        // A complete bonus that formats to null is dropped entirely.
        String bonusComplete = hasBonusComplete() ? formatBonus(getBonusComplete()) : null;
        if (bonusComplete != null) {
            parts.add(colorizeText(context,
                    context.getString(R.string.offer_bonus_complete, bonusComplete),
                    R.attr.offerBonusCompleteColor));
        }
        if (hasBonusReject()) {
            String bonusReject = formatBonus(getBonusReject());
            // Unlike the complete bonus, a present reject bonus is always shown, using "0" when it
            // rounds to zero.
            if (bonusReject == null) bonusReject = "0";
            parts.add(colorizeText(context,
                    context.getString(R.string.offer_bonus_reject, bonusReject),
                    R.attr.offerBonusRejectColor));
        }
        // Returns null rather than empty text when there is nothing to show, so callers must check
        // for null.
        if (parts.isEmpty()) return null;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (CharSequence part : parts) {
            // Parts are separated by " · " in the order label, complete bonus, reject bonus.
            if (builder.length() > 0) builder.append(" · ");
            builder.append(part);
        }
        return builder;
    }

    public boolean hasBonusComplete() {
        return offerData.bonusComplete != null;
    }

    public boolean hasBonusReject() {
        return offerData.bonusReject != null;
    }

    public boolean hasReasonLabel() {
        return !StringUtils.isEmpty(offerData.reasonLabel);
    }

    public boolean isEmpty() {
        // True only when the id and both bonuses are null and both texts pass StringUtils.isEmpty.
        return (offerData.reasonId == null) && StringUtils.isEmpty(offerData.reason) && StringUtils.isEmpty(offerData.reasonLabel) && (offerData.bonusComplete == null) && (offerData.bonusReject == null);
    }

    public void setBonusComplete(Double value) {
        offerData.bonusComplete = value;
    }

    public void setBonusReject(Double value) {
        offerData.bonusReject = value;
    }

    public void setReason(String reason) {
        offerData.reason = reason;
    }

    public void setReasonId(Integer reasonId) {
        offerData.reasonId = reasonId;
    }

    public void setReasonLabel(String reasonLabel) {
        offerData.reasonLabel = reasonLabel;
    }

}
