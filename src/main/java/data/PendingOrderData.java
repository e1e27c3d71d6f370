/*
 * Pairs an order with a mode and a timeout timestamp. Its id is the order's id, or null when there
 * is no order.
 */
package data;

import su.zenlebex.client.model.Order;

public class PendingOrderData extends ExtraBase {
    public Order order;
    public int mode;
    public long timeoutTimestamp;

    @Override
    public Object getId() {
        return order != null ? order.getId() : null;
    }
}
