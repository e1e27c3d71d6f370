/*
 * Plain holder of an order offer's reason fields and its two bonus values.
 */
package data;

public class OrderOfferData {
    public Integer reasonId;
    public String reason;
    public String reasonLabel;
    public Double bonusComplete;
    public Double bonusReject;
}
