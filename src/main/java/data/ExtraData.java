/*
 * Public fields of one global extra, which DataStore stores through GlobalExtra. getId returns the
 * Integer id, which is the key of its row in the extras table.
 */
package data;

import java.math.BigDecimal;

import su.zenlebex.client.model.Rate;

public class ExtraData extends ExtraBase {
    public Integer id;
    public String name;
    public String shortName;
    public BigDecimal price;
    public BigDecimal pricePercent;
    public Integer rateId;
    public Rate rate;
    public Integer queueId;
    public boolean isDefault;
    public String access;
    public boolean allowMultiple;
    public Integer maxValue;
    public String iconName;
    public String iconColor;

    @Override
    public Object getId() {
        return id;
    }
}
