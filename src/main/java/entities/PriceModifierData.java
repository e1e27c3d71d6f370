/*
 * A named discount or markup with an amount and a percent; the name serves as the id.
 */
package entities;

import java.math.BigDecimal;

import data.ExtraBase;

public class PriceModifierData extends ExtraBase {
    public String name;
    public BigDecimal amount;
    public BigDecimal percent;

    @Override
    public Object getId() {
        return name;
    }
}
