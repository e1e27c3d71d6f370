/*
 * Ties an Order to an integer mode and a timeout timestamp, all kept in a PendingOrderData entity
 * inherited from Model. toJson nests the order's own JSON alongside the two numbers. applyJson
 * reads them back, rebuilding the order through its JSON constructor.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONObject;

import data.PendingOrderData;

public class PendingOrder extends Model<PendingOrderData> {
    public static final Parcelable.Creator<PendingOrder> CREATOR = new ParcelableCreatorFactory().creatorFor(PendingOrder.class);

    public PendingOrder() {
        // Creating the entity here keeps the getters and setters, which dereference it directly,
        // from failing on a fresh instance.
        entity = new PendingOrderData();
    }

    public PendingOrder(Order order, int mode, long timeout) {
        PendingOrderData data = new PendingOrderData();
        entity = data;
        data.order = order;
        data.mode = mode;
        data.timeoutTimestamp = timeout;
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            // The order is written first. If it is null, the exception is caught before mode and
            // timeout are added, leaving an empty object.
            j.put("order", ((PendingOrderData) entity).order.toJson());
            j.put("mode", ((PendingOrderData) entity).mode);
            j.put("timeoutTimestamp", ((PendingOrderData) entity).timeoutTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public void applyJson(JSONObject j) {
        // Only present, non-null keys are applied, so missing ones keep their current values.
        try {
            if (j.has("order") && !j.isNull("order")) {
                setOrder(new Order(j.getJSONObject("order")));
            }
            if (j.has("mode") && !j.isNull("mode")) {
                setMode(j.getInt("mode"));

            }
            if (j.has("timeoutTimestamp") && !j.isNull("timeoutTimestamp")) {
                setTimeoutTimestamp(j.getLong("timeoutTimestamp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMode() {
        return ((PendingOrderData) entity).mode;
    }

    public Order getOrder() {
        return ((PendingOrderData) entity).order;
    }

    public long getTimeoutTimestamp() {
        return ((PendingOrderData) entity).timeoutTimestamp;
    }

    public void setMode(int mode) {
        ((PendingOrderData) entity).mode = mode;
    }

    public void setOrder(Order order) {
        ((PendingOrderData) entity).order = order;
    }

    public void setTimeoutTimestamp(long timeoutTimestamp) {
        ((PendingOrderData) entity).timeoutTimestamp = timeoutTimestamp;
    }
}
