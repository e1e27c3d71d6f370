/*
 * An extra as attached to one order: whether it is enabled, its global extra's id, a count and its
 * prices. price and pricePercent start at zero rather than null.
 */
package entities;

import java.math.BigDecimal;

import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Rate;

public class OrderExtraData {
    public boolean enabled;
    public int extraId;
    public int count;
    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal pricePercent = BigDecimal.ZERO;
    public Integer rateId;
    public Rate rate;
    public BigDecimal ratePrice;
    public BigDecimal totalPrice;
    public String shortName;
    public String name;
    public GlobalExtra globalExtra;
}
