/*
 * Public fields of one tariff. getId returns tariffId.
 */
package entities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import data.ExtraBase;

/**
 * Tariff values behind the Rate model. Distances are in km, times in minutes unless named
 * otherwise; percentMarkup is a fraction (0.15 = 15 %).
 */
public class RateData extends ExtraBase {
    public Integer tariffId;
    public String name;
    public boolean disabled;
    public BigDecimal fare;
    public BigDecimal minimum = BigDecimal.ZERO;
    public BigDecimal price;
    public BigDecimal fixedPrice;
    public BigDecimal percentMarkup;
    public BigDecimal basePrice = BigDecimal.ZERO;
    public double freeDistance;
    public double distanceThreshold;
    public BigDecimal distancePrice = BigDecimal.ZERO;
    public BigDecimal distancePriceAfterThreshold = BigDecimal.ZERO;
    /**
     * The step lists are separate and kept in step by index; both are empty by default.
     */
    public List<BigDecimal> stepDistances = new ArrayList<>();
    public List<BigDecimal> stepPrices = new ArrayList<>();
    public double freeStandMinutes;
    public BigDecimal standPrice = BigDecimal.ZERO;
    /**
     * timeInterval starts at 1, and freeTimeoutMinutes and speedThreshold both default to 10. The
     * 10 matches the meter's DEFAULT_SPEED_THRESHOLD, which it uses when there is no tariff.
     */
    public int timeInterval = 1;
    public int freeTimeIntervals;
    public BigDecimal timeIntervalPrice = BigDecimal.ZERO;
    public BigDecimal waitPrice = BigDecimal.ZERO;
    public int freeTimeoutMinutes = 10;
    public double speedThreshold = 10;
    public boolean standingEnabled;
    /**
     * When present, TaximeterController's setFixedRate prices standing with this nested tariff
     * instead of the tariff itself.
     */
    public RateData standingRate;

    @Override
    public Object getId() {
        return tariffId;
    }
}
