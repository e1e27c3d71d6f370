/*
 * An address broken into parts, with optional coordinates and a fixed and a percent markup. Any
 * field may be null.
 */
package entities;

import java.math.BigDecimal;

public class PlaceData {
    public String name;
    public String cityName;
    public String regionName;
    public String street;
    public String house;
    public String entrance;
    public String apartment;
    public String floor;
    public Double latitude;
    public Double longitude;
    public BigDecimal markupFixed;
    public BigDecimal markupPercent;
}
