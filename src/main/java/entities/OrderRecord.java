/*
 * Public fields of one order, which the Order model reads and DataStore saves as JSON. getId
 * returns the Integer id, which is the order's row key. DataStore's filters read active, direct,
 * synced and status.
 */
package entities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import data.ExtraBase;
import data.OrderOfferData;
import entity.PriorityLevelData;

/**
 * Stored order row behind the Order model.
 */
public class OrderRecord extends ExtraBase {
    public Integer id;
    public Integer localId;
    /**
     * These are Boolean objects, and DataStore treats only TRUE as set, so null means false for
     * active, direct and synced.
     */
    public Boolean active;
    public Boolean tariffChangeDisabled;
    public Boolean extrasChangeDisabled;
    public Integer queueId;
    public Integer regionId;
    public String note;
    public String description;
    public String profileId;
    public String tariffName;
    public Boolean assigned;
    public Boolean hasChat;
    public Boolean direct;
    public Boolean synced;
    public Double clientPriority;
    public ClientData client;
    public Boolean reserved;
    public PlaceData from;
    public PlaceData to;
    public List<PlaceData> waypoints;
    /**
     * extras and discounts start as empty lists, while markups and waypoints start as null. Only
     * the latter two need a null check before they are walked.
     */
    public List<OrderExtraData> extras = new ArrayList<>();
    public List<PriceModifierData> discounts = new ArrayList<>();
    public List<PriceModifierData> markups;
    public OrderOfferData offer;
    public JSONObject service;
    /**
     * Zero by default, so sums over a fresh record need no null checks.
     */
    public BigDecimal markup = BigDecimal.ZERO;
    public BigDecimal operatorMarkup = BigDecimal.ZERO;
    public boolean markupInPercent;
    public boolean operatorMarkupInPercent;
    public BigDecimal totalFare;
    public Boolean paid;
    public Boolean noncashPayment;
    public PriorityLevelData priority;
    public RateData rate;
    public Integer bindMinutes;
    /**
     * OrderStatusChecks.isCancelStatus on this value decides whether DataStore lists the order as
     * open or closed.
     */
    public Integer status;
    public Date reservation;
    public Date arrived;
    public Date confirmed;
    public Date delivered;
    public Date deliveryReported;
    public Date registered;
    public int sequence;
    public int sortIndex;

    @Override
    public Object getId() {
        return id;
    }
}
