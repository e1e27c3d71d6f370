/*
 * Order wraps an OrderRecord and reads and writes its fields through typed getters and setters.
 * Nested records come back in fresh Place, Client, Rate, OrderExtra and PriceModifier wrappers on
 * each read. fromJson reads an order JSON object whose fields mostly sit under "attributes", and
 * toJson writes the same layout back, so a new key has to be handled in both. Pricing is built
 * from getMarkupPercent, getFixedMarkupSum and the two discount sums, which calculateMarkup,
 * calculateDiscount, applyMarkup and applyDiscount turn into amounts and which getPriceText and
 * getMarkupText render as strings. Display helpers build status, reservation, contact and summary
 * text from the same fields using an Android Context.
 */
package su.zenlebex.client.model;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.orders.OrderStatusChecks;
import app.support.Logger;
import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

import modifiers.PriceModifierFactory;

import entities.ClientData;
import entities.OrderExtraData;
import entities.OrderRecord;
import entities.PlaceData;
import entities.PriceModifierData;
import entities.RateData;

/**
 * Every accessor reads or writes the record held in entity. Nullable Boolean fields are read as
 * true only when set and true, so unset and false both read as false.
 */
public class Order extends Model<OrderRecord> {

    /**
     * Android looks up a static field named CREATOR when it rebuilds a Parcelable from a Parcel.
     * This one is produced by ParcelableCreatorFactory for the Order class.
     */
    public final static Parcelable.Creator<Order> CREATOR =
            new ParcelableCreatorFactory().creatorFor(Order.class);

    public Order() {
        this.entity = new OrderRecord();
    }

    /**
     * Parses into a fresh record. If the JSON text does not parse, the behaviour is whatever
     * fromJsonString does with it.
     */
    public Order(String json) {
        this.entity = new OrderRecord();
        fromJsonString(json);
    }

    /**
     * Starts from an empty record and then lets fromJson fill it. Any key missing from the JSON
     * keeps the record's default value.
     */
    public Order(JSONObject json) {
        this.entity = new OrderRecord();
        fromJson(json);
    }

    /**
     * Stores the given record itself rather than a copy, so changes made through this Order are
     * seen by anyone else holding r.
     */
    public Order(OrderRecord r) {
        this.entity = r;
    }

    public boolean isEmpty() {
        return this.entity == null;
    }

    /**
     * ID
     */

    public boolean hasId() {
        // An id of zero or below counts as no id, so a locally created order with id 0 reports
        // false here.
        return this.entity.id != null && this.entity.id > 0;
    }

    public Integer getId() {
        return this.entity.id;
    }

    public void setId(Integer id) {
        this.entity.id = id;
    }

    public Integer getLocalId() {
        return this.entity.localId;
    }

    public void setLocalId(Integer id) {
        this.entity.localId = id;
    }


    /**
     * Active
     */

    public boolean isActive() {
        // The null check comes first because comparing a null Boolean with == true would unbox it
        // and throw.
        return this.entity.active != null && this.entity.active == true;
    }

    public void setActive(Boolean flag) {
        this.entity.active = flag;
    }


    /**
     * Can edit
     */

    public boolean isTariffChangeDisabled() {
        return this.entity.tariffChangeDisabled != null && this.entity.tariffChangeDisabled == true;
    }

    public void setTariffChangeDisabled(boolean flag) {
        this.entity.tariffChangeDisabled = flag;
    }


    public boolean isExtrasChangeDisabled() {
        return this.entity.extrasChangeDisabled != null && this.entity.extrasChangeDisabled == true;
    }

    public void setExtrasChangeDisabled(boolean flag) {
        this.entity.extrasChangeDisabled = flag;
    }


    /**
     * Queue id
     */

    public Integer getQueueId() {
        return this.entity.queueId;
    }

    public void setQueueId(Integer id) {
        this.entity.queueId = id;
    }


    /**
     * region_id
     */

    public Integer getRegionId() {
        return this.entity.regionId;
    }

    public void setRegionId(Integer value) {
        this.entity.regionId = value;
    }


    /**
     * Note
     */

    public String getNote() {

        // A null, empty or blank note all come back as "", so callers such as toJson never receive
        // null from this getter.
        if (StringUtils.isBlank(this.entity.note)) {
            return "";
        }

        return this.entity.note;
    }

    public void setNote(String v) {
        this.entity.note = v;
    }

    public void setDescription(String v) {
        this.entity.description = v;
    }

    public void setProfileId(String id) {
        this.entity.profileId = id;
    }


    /**
     * Special flags
     */

    public boolean isAssigned() {
        return this.entity.assigned != null && this.entity.assigned == true;
    }

    public void setAssigned(boolean flag) {
        this.entity.assigned = flag;
    }


    public boolean hasChat() {
        return this.entity.hasChat != null && this.entity.hasChat == true;
    }

    public void setHasChat(boolean flag) {
        this.entity.hasChat = flag;
    }


    public boolean isDirect() {
        return this.entity.direct != null && this.entity.direct == true;
    }

    public void setDirect(Boolean flag) {
        this.entity.direct = flag;
    }

    public boolean isSynchronized() {
        return this.entity.synced != null && this.entity.synced == true;
    }

    public void setSynchronized(Boolean flag) {
        this.entity.synced = flag;
    }


    /**
     * Client priority
     */
    public void setClientPriority(Double value) {
        this.entity.clientPriority = value;
    }


    /**
     * Client
     */
    public boolean hasClient() {
        return this.entity.client != null;
    }

    public Client getClient() {

        if (!hasClient()) {
            return null;
        }

        // Builds a new Client wrapper around the stored client record on every call.
        return new Client(this.entity.client);
    }

    public void setClient(Client client) {
        // Expects a non-null client, because it reads client.entity directly; there is no clearing
        // path through this setter.
        this.entity.client = client.entity;
    }


    /**
     * Redefine method for comparison
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof Order) {

            // Two orders with ids are equal when the ids match, even if they are different
            // objects. An order without an id equals only itself.
            return this.getId() != null ? this.getId().equals(((Order) o).getId()) : this == o;
        }

        return false;
    }

    public boolean isReserved() {
        return this.entity.reserved != null && this.entity.reserved == true;
    }

    public void setReserved(boolean flag) {
        this.entity.reserved = flag;
    }

    /**
     * Origin
     */
    public boolean hasFrom() {
        return this.entity.from != null;
    }

    public Place getFrom() {

        if (!hasFrom()) {
            return null;
        }

        return new Place(this.entity.from);
    }

    public void setOrigin(Place place) {
        // Unlike setClient, a null place is accepted and clears the origin.
        this.entity.from = place != null ? place.data : null;
    }


    /**
     * Waypoints
     */
    public boolean hasWaypoints() {
        // An empty list and a null list both count as no waypoints here, while getWaypoints still
        // tells them apart.
        return this.entity.waypoints != null && this.entity.waypoints.size() > 0;
    }

    /**
     * Returns null when no list is stored, and otherwise a new list of new Place wrappers, so
     * adding to the result does not change the order.
     */
    public List getWaypoints() {

        if (this.entity.waypoints == null) {
            return null;
        }

        List arr = new ArrayList();

        for (PlaceData p : (List<PlaceData>) this.entity.waypoints) {
            arr.add(new Place(p));
        }

        return arr;
    }

    /**
     * Each element must be a Place, or the cast throws. The stored list is replaced, not merged.
     */
    public void setWaypoints(List arr) {

        List<PlaceData> items = new ArrayList<>();

        for (Object o : arr) {
            Place p = (Place) o;
            items.add(p.data);
        }

        this.entity.waypoints = items;
    }

    public void parseWaypoints(String text) {

        // An empty string returns early and leaves the current waypoints untouched.
        if (text != null && text.isEmpty()) {
            return;
        }

        // The old list is dropped before parsing starts, so the points read from text replace the
        // earlier ones entirely.
        this.entity.waypoints = new ArrayList<>();

        try {
            JSONArray json = new JSONArray(text);

            for (int i = 0; i < json.length(); i++) {

                Logger.info("skat", "Читаем точку " + i);

                JSONObject jPlace = json.getJSONObject(i);
                Place p = new Place();
                p.fromJson(jPlace);
                this.entity.waypoints.add(p.data);
            }
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and nothing is rethrown. The points
            // read before the failure stay in the new list.
            e.printStackTrace();
        }
    }


    /**
     * Destination
     */
    public Place getDestination() {

        if (!hasDestination()) {
            return null;
        }

        return new Place(this.entity.to);
    }

    public boolean hasDestination() {
        return this.entity.to != null;
    }

    public void setDestination(Place place) {
        this.entity.to = place == null ? null : place.data;
    }


    /**
     * Extras
     */

    public void setExtras(List extras) {

        // Clears first, so passing null or an empty list leaves the order with no extras. fromJson
        // uses exactly that to reset before adding parsed extras.
        this.entity.extras.clear();

        if (extras != null) {
            for (Object item : extras) {
                // Each element must be an OrderExtra. Only its extraData record is stored.
                this.entity.extras.add(((OrderExtra) item).extraData);
            }
        }
    }

    public void clearExtras() {
        this.entity.extras.clear();
    }

    public boolean hasExtras() {
        return this.entity.extras != null && !this.entity.extras.isEmpty();
    }

    /**
     * Returns null only when no list is stored. Otherwise it wraps each stored extra record in a
     * fresh OrderExtra.
     */
    public List getExtras() {

        if (this.entity.extras == null) {
            return null;
        }

        List<OrderExtra> arr = new ArrayList<>();

        for (OrderExtraData od : (List<OrderExtraData>) this.entity.extras) {
            arr.add(new OrderExtra(od));
        }

        return arr;
    }

    public void addExtra(OrderExtra extra) {
        this.entity.extras.add(extra.extraData);
    }

    public String getExtrasText() {
        List<String> arr = new ArrayList<>();
        if (hasExtras()) {
            for (OrderExtra e : (List<OrderExtra>) getExtras()) {
                String s = e.getName();

                // Extras with a count of 0 or 1 show their name alone. For example, extras A
                // (count 1) and B (count 3) give "A, B x3".
                if (e.getCount() > 1) {
                    s += " x" + e.getCount();
                }

                arr.add(s);
            }
        }

        if (arr.size() > 0) {
            return StringUtils.join(arr, ", ");
        }

        return "";
    }


    /**
     * Discounts
     */
    public boolean hasDiscounts() {
        return this.entity.discounts != null && this.entity.discounts.size() > 0;
    }

    /**
     * Each element must be a PriceModifier. Its entity is stored as PriceModifierData, and the
     * whole discount list is replaced.
     */
    public void setDiscounts(List items) {

        List items2 = new ArrayList();

        for (Object mObj : items) {
            items2.add((PriceModifierData) ((PriceModifier) mObj).entity);
        }

        this.entity.discounts = items2;
    }

    public List getDiscounts() {

        // Unlike getExtras and getWaypoints, this always returns a list, which is empty when no
        // discounts are stored.
        List modifiers = new ArrayList<PriceModifier>();

        if (this.entity.discounts != null) {
            for (Object pd : this.entity.discounts) {
                modifiers.add(new PriceModifier((PriceModifierData) pd));
            }
        }

        return modifiers;
    }

    public BigDecimal getFixedDiscountSum() {
        BigDecimal sum = BigDecimal.ZERO;
        // Expects a non-null discount list and non-null amounts. It adds the fixed amount of every
        // discount modifier, for example 10 and 5 give 15.
        for (PriceModifierData pm : (List<PriceModifierData>) this.entity.discounts) {
            sum = sum.add(pm.amount);
        }
        return sum;
    }

    public BigDecimal getPercentDiscountSum() {
        BigDecimal sum = BigDecimal.ZERO;
        // Adds the percent part of every modifier in the same way, so two 5% discounts give 10,
        // not a compounded value.
        for (PriceModifierData pm : (List<PriceModifierData>) this.entity.discounts) {
            sum = sum.add(pm.percent);
        }
        return sum;
    }

    /**
     * True when there is any positive discount or any charge source. hasAnyCharge supplies the
     * charge side.
     */
    public boolean hasAdjustments() {
        return hasDiscount() || hasAnyCharge();
    }

    /**
     * Only strictly positive sums count, so discounts that are zero or negative are ignored here.
     */
    public boolean hasDiscount() {

        BigDecimal val = getFixedDiscountSum();

        if (val != null && val.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        val = getPercentDiscountSum();

        if (val != null && val.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Checks each charge source in turn and returns at the first hit. It expects the markup and
     * operatorMarkup values to be non-null, because it calls signum on them directly.
     */
    public boolean hasAnyCharge() {

        // Only a positive order markup counts. A nonzero operator markup counts below even when it
        // is negative.
        if (getMarkup().signum() > 0) {
            return true;
        }

        if (hasOperatorMarkup()) {
            return true;
        }

        // A percent markup on the tariff counts as a charge as soon as the tariff reports one.
        if (hasRate() && getTariff().hasPercentMarkup()) {
            return true;
        }

        // Origin, destination and waypoint places count when any of them reports a markup.
        if (hasFrom() && getFrom().hasMarkup()) {
            return true;
        }

        if (hasDestination() && getDestination().hasMarkup()) {
            return true;
        }

        if (hasWaypoints()) {
            for (Object o : getWaypoints()) {
                if (((Place) o).hasMarkup()) {
                    return true;
                }
            }
        }

        if (hasExtras()) {

            for (Object o : getExtras()) {

                OrderExtra e = (OrderExtra) o;

                if (e.getCount() > 0) {

                    // A non-null total price decides the extra on its own. A positive total is a
                    // charge; otherwise the loop moves on without looking at the rate price, unit
                    // price or percent.
                    if (e.getTotalPrice() != null) {

                        if (e.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                            return true;
                        }

                        continue;
                    }

                    // Without a total price, a positive rate price, a positive unit price times
                    // count, or a positive percent each mark a charge. For example, price 50 with
                    // count 2 gives 100.
                    if (e.getRatePrice() != null && e.getRatePrice().compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }

                    BigDecimal q = e.getPrice().multiply(new BigDecimal(e.getCount()));

                    if (q.compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }

                    if (e.getPricePercent().compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Markups
     */
    public boolean hasMarkups() {
        // Same empty-or-null rule as hasDiscounts. When this is true, the explicit markup list
        // overrides the derived sources in getMarkupPercent and getFixedMarkupSum.
        return this.entity.markups != null && this.entity.markups.size() > 0;
    }

    /**
     * Mirrors setDiscounts: the elements must be PriceModifier, and the list is replaced.
     */
    public void setMarkups(List items) {

        List items2 = new ArrayList();

        for (Object mObj : items) {
            items2.add((PriceModifierData) ((PriceModifier) mObj).entity);
        }

        this.entity.markups = items2;
    }

    public List getMarkups() {

        List modifiers = new ArrayList<PriceModifier>();

        if (this.entity.markups != null) {
            for (Object pd : this.entity.markups) {
                modifiers.add(new PriceModifier((PriceModifierData) pd));
            }
        }

        return modifiers;
    }


    /**
     * Offer
     */
    public boolean hasOffer() {
        return this.entity.offer != null;
    }

    public OrderOffer getOffer() {

        if (!hasOffer()) {
            return null;
        }

        // A new OrderOffer wrapper is built around the stored offer record on each call.
        return new OrderOffer(this.entity.offer);
    }

    public void setOffer(OrderOffer offer) {
        // A null offer clears the stored record. fromJson also passes null when a parsed offer
        // turns out to be empty.
        this.entity.offer = offer == null ? null : offer.offerData;
    }


    /**
     * Service
     */
    public boolean hasService() {
        return this.entity.service != null;
    }

    public Service getService() {
        return new Service(this.entity.service);
    }

    public void setService(Service service) {
        this.entity.service = service.entity;
    }


    /**
     * Markup
     */
    public BigDecimal getMarkup() {
        return this.entity.markup;
    }

    public BigDecimal getOperatorMarkup() {
        return this.entity.operatorMarkup;
    }

    public void setMarkup(BigDecimal value) {
        this.entity.markup = value;
    }

    public void setOperatorMarkup(BigDecimal value) {
        this.entity.operatorMarkup = value;
    }

    public void setMarkupInPercent(boolean flag) {
        this.entity.markupInPercent = flag;
    }

    public void setOperatorMarkupInPercent(boolean flag) {
        this.entity.operatorMarkupInPercent = flag;
    }

    public boolean hasOperatorMarkup() {
        // Any nonzero value counts, negative ones included. The field must be non-null, because
        // signum is called on it directly.
        return this.entity.operatorMarkup.signum() != 0;
    }

    public boolean isOperatorMarkupInPercent() {
        // Unboxes the stored flag, so it expects the flag to have been set.
        return this.entity.operatorMarkupInPercent;
    }


    /**
     * Total fare
     */
    public BigDecimal getTotalFare() {
        return this.entity.totalFare;
    }

    public void setTotalFare(BigDecimal value) {
        this.entity.totalFare = value;
    }


    /**
     * Payment
     */
    public boolean isPaidFlag() {
        // Reads the stored paid flag only. Nothing else in this class feeds into it.
        return this.entity.paid != null && this.entity.paid == true;
    }

    public void setPaid(Boolean value) {
        this.entity.paid = value;
    }


    public boolean isNoncashPayment() {
        return this.entity.noncashPayment != null && this.entity.noncashPayment == true;
    }

    public void setNoncashPayment(boolean value) {
        this.entity.noncashPayment = value;
    }


    /**
     * Priority
     */
    public boolean hasPriority() {
        return this.entity.priority != null;
    }

    public PriorityLevel getPriority() {

        if (!hasPriority()) {
            return null;
        }

        return new PriorityLevel(this.entity.priority);
    }

    public void setPriority(PriorityLevel p) {
        // Expects a non-null level, because its data is read directly.
        this.entity.priority = p.data;
    }


    /**
     * Tariff
     */
    public boolean hasRate() {
        return this.entity.rate != null;
    }

    public Rate getTariff() {

        if (!hasRate()) {
            return null;
        }

        return new Rate(this.entity.rate);
    }

    public void setTariff(Rate t) {
        // A null rate clears the tariff.
        this.entity.rate = t != null ? t.entity : null;
    }

    /** The tariff text the server sent with the order; it is not written to the JSON. */
    public void setTariffName(String name) {
        this.entity.tariffName = name;
    }

    public void setTariffId(Integer value) {
        // Replaces the whole rate record with a new one that carries only the tariff id, so any
        // fare or markup held by the previous rate is dropped.
        this.entity.rate = new RateData();
        this.entity.rate.tariffId = value;
    }

    /**
     * Bind minutes
     */
    public Integer getBindMinutes() {
        return this.entity.bindMinutes;
    }

    public void setBindMinutes(Integer minutes) {
        this.entity.bindMinutes = minutes;
    }

    /**
     * Status
     */
    public Integer getStatus() {
        return this.entity.status;
    }

    public void setStatus(Integer status) {
        this.entity.status = status;
    }

    public String getStatusText(Context ctx) {

        // With no Context or no status the text is empty, and no string resources are looked up.
        if (ctx == null || getStatus() == null) {
            return "";
        }

        String txt = "";
        // Several codes share a label: 2, 10 and 60 read as confirmed, and 3 and 7 read as waiting
        // for the client. Codes that no case lists leave the text empty.
        switch (getStatus()) {
            case 2:
                txt = ctx.getString(R.string.order_status_confirmed);
                break;
            case 3:
                txt = ctx.getString(R.string.order_status_waiting_client);
                break;
            case 4:
                txt = ctx.getString(R.string.order_status_in_process);
                break;
            case 7:
                txt = ctx.getString(R.string.order_status_waiting_client);
                break;
            case 10:
                txt = ctx.getString(R.string.order_status_confirmed);
                break;

            case 60:
                txt = ctx.getString(R.string.order_status_confirmed);
                break;
            case 87:
                txt = ctx.getString(R.string.order_status_waiting_payment);
                break;
            case 89:
                txt = ctx.getString(R.string.order_status_waiting_close);
                break;
            case 100:
                txt = ctx.getString(R.string.order_status_completed);
                break;
            default:
                // The inner switch is reached only from the default branch. It adds 11 as waiting
                // for the client, and 50 through 55 as reserved.
                switch (getStatus()) {
                    case 11:
                        txt = ctx.getString(R.string.order_status_waiting_client);
                        break;
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        txt = ctx.getString(R.string.order_status_reserved);
                        break;
                }
                break;
        }
        // Runs after the mapping, so an archived status replaces whatever label was chosen above
        // with the canceled text.
        if (OrderStatusChecks.isArchivedStatus(getStatus())) {
            txt = ctx.getString(R.string.order_status_canceled);
        }
        return txt;
    }

    /**
     * Reservation
     */
    @Nullable
    public Date getReservation() {
        return this.entity.reservation;
    }

    public void setReservation(Date reservation) {
        this.entity.reservation = reservation;
        // The reserved flag follows the date: a null date clears it and any date sets it.
        this.entity.reserved = reservation != null;
    }

    public String getReservationText() {
        return formatDate(getReservation());
    }

    public void setReservationText(String reservation) {
        this.entity.reservation = StringUtils.emptyToNull(reservation);
        // Sets reserved to true even when the text is empty and the stored reservation ends up
        // null.
        this.entity.reserved = true;
    }

    /**
     * Accepts "dd.MM HH:mm" in the current year when the text contains a space, and otherwise a
     * bare time for today. Joda throws IllegalArgumentException on text that matches neither
     * pattern.
     */
    public void setReservationTime(@NonNull String v) {

        Date dt;
        if (v.contains(" ")) {
            // The year is not in the text, so the current local year is supplied. The parsed
            // fields are then kept as-is but labelled UTC.
            dt = org.joda.time.DateTime.parse(v, DateTimeFormat.forPattern("dd.MM HH:mm")
                            .withDefaultYear(new org.joda.time.LocalDate().getYear()))
                    .withZoneRetainFields(DateTimeZone.UTC)
                    .toDate();
        } else {
            // A time alone is placed on today's date, and then its fields are relabelled as UTC in
            // the same way.
            dt = LocalTime.parse(v, DateTimeFormat.forPattern("HH:m"))
                    .toDateTimeToday()
                    .withZoneRetainFields(DateTimeZone.UTC)
                    .toDate();
        }
        // Subtracting the device's zone offset turns the UTC-labelled fields into the instant that
        // shows that wall time locally. For example, "14:30" on a device at UTC+3 becomes 11:30
        // UTC.
        dt.setTime(dt.getTime() - TimeZone.getDefault().getOffset(dt.getTime()));
        // setReservation also sets the reserved flag, because the date is never null here.
        setReservation(dt);
    }

    /**
     * Arrived
     */
    @Nullable
    public Date getArrived() {
        return this.entity.arrived;
    }

    public void setArrived(@Nullable String arrived) {
        this.entity.arrived = StringUtils.emptyToNull(arrived);
    }

    public void setArrivedDate(@Nullable Date arrived) {
        this.entity.arrived = arrived;
    }

    /**
     * Confirmed
     */
    @Nullable
    public Date getConfirmed() {
        return this.entity.confirmed;
    }

    public void setConfirmed(@Nullable String confirmed) {
        this.entity.confirmed = StringUtils.emptyToNull(confirmed);
    }

    public void setConfirmedDate(@Nullable Date confirmed) {
        this.entity.confirmed = confirmed;
    }

    /**
     * Sequence
     */
    public void setSequence(int v) {
        this.entity.sequence = v;
    }

    public void setSortIndex(int i) {
        this.entity.sortIndex = i;
    }

    /**
     * Delivered
     */
    @Nullable
    public Date getDelivered() {
        return this.entity.delivered;
    }

    public void setDelivered(@Nullable String delivered) {
        this.entity.delivered = StringUtils.emptyToNull(delivered);
    }

    public void setDeliveredDate(@Nullable Date delivered) {
        this.entity.delivered = delivered;
    }

    /**
     * DeliveryReported
     */
    @Nullable
    public Date getDeliveryReported() {
        return this.entity.deliveryReported;
    }

    public void setDeliveryReported(@Nullable String reported) {
        this.entity.deliveryReported = StringUtils.emptyToNull(reported);
    }

    public void setDeliveryReportedDate(@Nullable Date reported) {
        this.entity.deliveryReported = reported;
    }

    /**
     * Registered
     */
    @Nullable
    public Date getRegistered() {
        return this.entity.registered;
    }

    public void setRegistered(@Nullable Date registered) {
        this.entity.registered = registered;
    }

    public void setRegisteredText(@Nullable String registered) {
        this.entity.registered = StringUtils.emptyToNull(registered);
    }

    public String getRegisteredText() {
        return formatDate(getRegistered());
    }

    /**
     * Formatting
     */
    protected String formatDate(@Nullable Date date) {

        // A missing date gives an empty string, so getReservationText and getRegisteredText are
        // safe to call without a value.
        if (date == null) {
            return "";
        }

        SimpleDateFormat df;
        // Dates that fall on today show only the time, for example "09:05".
        if (DateUtils.isToday(date.getTime())) {
            df = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        } else {
            // Other days get a short weekday in the device locale plus day and month, for example
            // a weekday name followed by " 03.07 09:05".
            df = new SimpleDateFormat("EE dd.MM HH:mm", Locale.getDefault());
        }

        return df.format(date);
    }

    /**
     * Builds the adjustments alone, without the fare. For example, a 10% markup, a fixed markup of
     * 50, a fixed discount of 20 and a 5% discount give "+10%+50-20-5%".
     */
    public String getMarkupText() {

        String text = "";
        BigDecimal value = getMarkupPercent();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            // Appending "%" after formatting gives the same output as the "%%" escape used for the
            // discount below.
            text += String.format(Locale.US, "+%s", value) + "%";
        }

        value = getFixedMarkupSum();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "+%s", value);
        }

        value = getFixedDiscountSum();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "-%s", value);
        }

        value = getPercentDiscountSum();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            // Each part is added only when it is positive, so an order with no adjustments returns
            // "".
            text += String.format(Locale.US, "-%s%%", value);
        }

        return text;
    }

    public String getPriceText() {

        BigDecimal ttlFare = getTotalFare();

        // возвращаем общую стоимость, если заказ предварительный и эта стоимость задана
        if (isReserved() && ttlFare != null && ttlFare.compareTo(BigDecimal.ZERO) > 0) {
            // The total fare is returned as plain BigDecimal text, with no adjustment suffixes.
            return ttlFare.toString();
        }

        BigDecimal value;
        String text = "";
        Rate rate = getTariff();

        if (rate != null) {

            // The tariff fare leads the string when it is positive. The same adjustment parts as
            // in getMarkupText follow, for example "300+10%-20".
            value = rate.getFare();

            if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
                text += value.toString();
            }
        }

        // Without a positive fare the string can start directly with a sign, such as "+10%".
        value = getMarkupPercent();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "+%s", value) + "%";
        }

        value = getFixedMarkupSum();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "+%s", value);
        }

        value = getFixedDiscountSum();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "-%s", value);
        }

        value = getPercentDiscountSum();

        if (value != null && value.compareTo(BigDecimal.ZERO) > 0) {
            text += String.format(Locale.US, "-%s%%", value);
        }

        return text;
    }

    public String getContactsHtml(Context context) {
        if (!hasClient()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        // The name is HTML-escaped, so characters such as < and & display as text in the HTML
        // output.
        if (!StringUtils.isBlank(getClient().getName())) {
            lines.add(TextUtils.htmlEncode(getClient().getName()));
        }
        if (!StringUtils.isBlank(getClient().getPhone())) {
            String phone = TextUtils.htmlEncode(getClient().getPhone());
            // The escaped phone serves as both the tel link target and the visible link text.
            lines.add(String.format("<a href=\"tel://%s\">%s</a>", phone, phone));
        }
        if (getClient().hasCounterParty()) {
            lines.add(context.getString(R.string.counterparty));
        }
        if (isNoncashPayment()) {
            lines.add(context.getString(R.string.noncash));
        }
        // Lines are joined with <br/> for HTML display. An empty list gives "", while having no
        // client gives null.
        return TextUtils.join("<br/>", lines);
    }

    public String getFlagsText(Context context) {
        if (!hasClient()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        if (getClient().hasCounterParty()) {
            lines.add(context.getString(R.string.counterparty));
        }
        if (isNoncashPayment()) {
            lines.add(context.getString(R.string.noncash));
        }
        // Holds the same two flags as getContactsHtml, joined with newlines as plain text for
        // non-HTML views.
        return TextUtils.join("\n", lines);
    }

    public String describe(Context ctx) {

        StringBuilder text = new StringBuilder();

        // The reservation label and time come first, followed by the origin address on its own
        // line.
        if (isReserved()) {
            text.append(ctx.getString(R.string.reserv_on));
            text.append(" ");
            text.append(getReservationText());
        }

        if (hasFrom()) {
            // The newline is added only when a reservation line is already present, so an origin
            // alone has no leading break.
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(getFrom().formatAddress(ctx));
        }

        if (text.length() > 0) {
            return text.toString();
        }

        // Without reservation or origin, the id is used instead, and the literal "null" when there
        // is none either.
        if (getId() != null) {
            return getId().toString();
        }

        return "null";
    }

    @Override
    public String toString() {
        // Uses the application context from App, so string resources resolve wherever toString is
        // called.
        return describe(App.getAppContext());
    }


    /**
     * Returns a percentage, such as 15 for 15%. An explicit markup list, when present, replaces
     * the operator, tariff and place percentages, while extras are added in either case.
     */
    public BigDecimal getMarkupPercent() {

        BigDecimal sum = BigDecimal.ZERO;

        if (hasMarkups()) {
            for (PriceModifier m : (List<PriceModifier>) getMarkups()) {
                sum = sum.add(m.getPercent());
            }
        } else {

            // The operator markup counts here only when it is stored as a percent; a fixed
            // operator markup goes to getFixedMarkupSum.
            if (hasOperatorMarkup() && isOperatorMarkupInPercent()) {
                sum = sum.add(getOperatorMarkup());
            }

            if (hasRate() && getTariff().hasPercentMarkup()) {
                // The tariff's percent markup is scaled by 100, so a value of 0.15 adds 15.
                sum = sum.add(getTariff().getPercentMarkup().multiply(new BigDecimal(100)));
            }

            if (hasFrom()) {

                Place p = getFrom();

                if (p.hasMarkupPercent()) {
                    sum = sum.add(p.getMarkupPercent());
                }
            }

            if (hasDestination()) {

                Place p = getDestination();

                if (p.hasMarkupPercent()) {
                    sum = sum.add(p.getMarkupPercent());
                }
            }

            if (hasWaypoints()) {
                for (Object o : getWaypoints()) {

                    Place p = (Place) o;

                    if (p.hasMarkupPercent()) {
                        sum = sum.add(p.getMarkupPercent());
                    }
                }
            }
        }

        if (hasExtras()) {
            for (Object o : getExtras()) {

                OrderExtra ex = (OrderExtra) o;

                // Extras with a total price are skipped because their cost is already fixed. The
                // others add percent times count, for example 5% with count 2 adds 10.
                if (ex.getCount() > 0 && ex.getTotalPrice() == null) {
                    sum = sum.add(ex.getPricePercent().multiply(new BigDecimal(ex.getCount())));
                }
            }
        }

        return sum;
    }

    /**
     * Returns the fixed money amount. The explicit markup list overrides the operator and place
     * markups in the same way as getMarkupPercent.
     */
    public BigDecimal getFixedMarkupSum() {

        BigDecimal sum = BigDecimal.ZERO;

        if (hasMarkups()) {
            for (PriceModifier m : (List<PriceModifier>) getMarkups()) {
                sum = sum.add(m.getAmount());
            }
        } else {

            // The operator markup is added here only when it is not a percent, so each operator
            // markup lands in exactly one of the two sums.
            if (hasOperatorMarkup() && !isOperatorMarkupInPercent()) {
                sum = sum.add(getOperatorMarkup());
            }

            if (hasFrom()) {

                Place p = getFrom();

                if (p.hasMarkup()) {
                    sum = sum.add(p.getMarkup());
                }

            }

            if (hasDestination()) {

                Place p = getDestination();

                if (p.hasMarkup()) {
                    sum = sum.add(p.getMarkup());
                }
            }

            if (hasWaypoints()) {
                for (Object o : getWaypoints()) {

                    Place p = (Place) o;

                    if (p.hasMarkup()) {
                        sum = sum.add(p.getMarkup());
                    }
                }
            }
        }
        if (hasExtras()) {
            for (Object o : getExtras()) {

                OrderExtra ex = (OrderExtra) o;

                // Extras with count zero or less are skipped entirely.
                if (ex.getCount() > 0) {

                    // A total price replaces the per-unit calculation for that extra, and the
                    // continue skips the rate price and unit price.
                    if (ex.getTotalPrice() != null) {
                        sum = sum.add(ex.getTotalPrice());
                        continue;
                    }

                    // Without a total price, both the rate price and price times count are added.
                    // For example, rate price 20 with unit price 30 and count 2 adds 80.
                    if (ex.getRatePrice() != null) {
                        sum = sum.add(ex.getRatePrice());
                    }

                    sum = sum.add(ex.getPrice().multiply(new BigDecimal(ex.getCount())));
                }
            }
        }

        return sum;
    }

    /**
     * Splits a tariff id into markup, discount and base value. For example, "_500+10" gives a
     * fixed markup of 10 and, for an order already marked reserved, a total fare of 510. tariff
     * must be non-null.
     */
    public void parseTariffId(String tariff) {

        BigDecimal markupValue = BigDecimal.ZERO;
        boolean isMarkupInPercent = false;

        if (tariff.contains("+")) {
            // The markup sits after "+". The part before it is kept as the tariff text, which the
            // discount step below then parses again.
            String[] params = tariff.split("\\+");
            tariff = params[0];

            if (params[1] != null) {

                String part = params[1];

                // A trailing "%" marks the markup as a percent and is removed before the number is
                // parsed.
                if (part.endsWith("%")) {
                    isMarkupInPercent = true;
                    part = part.substring(0, part.length() - 1);
                }

                markupValue = new BigDecimal(part);
            }
        }

        // These calls always run, so an id without "+" resets the markup to zero and to a fixed
        // amount.
        setMarkup(markupValue);
        setMarkupInPercent(isMarkupInPercent);

        // The same flag is reused for the discount, so it must be reset here; otherwise a percent
        // markup would make the discount a percent too.
        isMarkupInPercent = false;

        BigDecimal discountValue = BigDecimal.ZERO;

        // The discount sits after "-". For example, "_500-20" gives tariff text "_500" and a fixed
        // discount of 20.
        if (tariff.contains("-")) {
            String[] params = tariff.split("-");
            tariff = params[0];

            if (params[1] != null) {

                String part = params[1];

                if (part.endsWith("%")) {
                    isMarkupInPercent = true;
                    part = part.substring(0, part.length() - 1);
                }

                discountValue = new BigDecimal(part);
            }
        }

        // The discount list is always replaced with one modifier named "discount", even when the
        // value is zero.
        if (isMarkupInPercent) {
            setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", BigDecimal.ZERO, discountValue)));
        } else {
            setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", discountValue, BigDecimal.ZERO)));
        }
        try {
            if (isReserved()) {
                // Drops the first character of the tariff text and adds markup minus discount. For
                // example, "_500-20" gives 0 + 500 − 20 = 480. Text that does not parse as a
                // number skips the total fare only.
                setTotalFare(markupValue.add(new BigDecimal(tariff.substring(1))).subtract(discountValue));
            }
        } catch (NumberFormatException ex) {

        }
    }

    /**
     * Adds the fixed markup to the percent markup. For example, a sum of 200 with 15% and a fixed
     * 30 gives 30 + 30.00 = 60.00.
     */
    public BigDecimal calculateMarkup(BigDecimal sum) {
        return getFixedMarkupSum().add(calculatePercentMarkup(sum));
    }

    public BigDecimal calculatePercentMarkup(BigDecimal sum) {
        // Multiplies before dividing, as calculateDiscount does, so 12.345% of 1000 is 123.45
        // and only the result is rounded to two decimals.
        return sum.multiply(getMarkupPercent()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    public BigDecimal calculateDiscount(BigDecimal sum) {
        // The fixed discount plus the percent of the sum, rounded half-up to two decimals. For
        // example, a fixed 10 and 5% of 333 give 10 + 16.65 = 26.65.
        return getFixedDiscountSum().add(sum.multiply(getPercentDiscountSum()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
    }

    /**
     * Returns null for a zero amount so callers can skip the line. Otherwise it gives two decimals
     * with a dot, such as "60.00".
     */
    public String formatMarkupAmount(BigDecimal input) {
        BigDecimal amount = calculateMarkup(input);
        if (amount != null && amount.signum() != 0) {
            // Locale.ENGLISH keeps the decimal point as "." whatever the device locale.
            return String.format(Locale.ENGLISH, "%.2f", amount);
        }
        return null;
    }

    /**
     * Works like formatMarkupAmount but for the discount from calculateDiscount, with null for
     * zero.
     */
    public String formatDiscountAmount(BigDecimal input) {
        BigDecimal amount = calculateDiscount(input);
        if (amount != null && amount.signum() != 0) {
            return String.format(Locale.ENGLISH, "%.2f", amount);
        }
        return null;
    }

    /**
     * Рассчитывает сумму заказа с учетом скидки, не опуская её ниже нуля
     *
     * @param sum Сумма
     */
    public BigDecimal applyDiscount(BigDecimal sum) {

        Logger.debug("skatService", "input price " + sum);

        BigDecimal amount = calculateDiscount(sum);

        // A zero discount returns the original object with its scale unchanged.
        if (amount.signum() == 0) {
            return sum;
        }

        // For example, a sum of 100 with a computed discount of 120 gives 0 rather than −20.
        BigDecimal result = sum.subtract(amount).max(BigDecimal.ZERO);

        Logger.debug("skatService", "Сумма со скидкой: " + result);

        return result;
    }

    /**
     * Рассчитывает сумму заказа с учетом наценки
     *
     * @param sum Сумма
     */
    public BigDecimal applyMarkup(BigDecimal sum) {

        // When the markup is zero the input comes back at once, before the tariff minimum is
        // checked.
        BigDecimal amount = calculateMarkup(sum);

        if (amount.signum() == 0) {
            return sum;
        }

        Logger.debug("skatService", "markup input price " + sum);

        BigDecimal total = sum.add(amount);

        // The markup is applied only when the result stays positive. For example, 50 with a markup
        // of −60 keeps 50.
        if (total.signum() > 0) {
            sum = total;
        }

        // Raises the result to the tariff minimum when it falls below it. For example, 100 plus 20
        // gives 120, and a minimum of 150 lifts that to 150.
        if (getTariff() != null && getTariff().hasMinimum() && sum.compareTo(getTariff().getMinimum()) < 0) {
            sum = getTariff().getMinimum();
        }

        Logger.debug("skatService", "Сумма с наценкой: " + sum);

        return sum;
    }

    @Override
    public JSONObject toJson() {

        // Top-level keys hold id and localId, and everything else goes under "attributes",
        // matching what fromJson reads.
        JSONObject json = new JSONObject();

        try {

            // org.json's put removes the key when the value is null, so an order without an id or
            // localId omits those keys.
            json.put("id", getId());
            json.put("localId", getLocalId());

            JSONObject attrs = new JSONObject();

            // Nullable flags are written only when set, so unset and false stay distinct after a
            // round trip through fromJson.
            if (this.entity.tariffChangeDisabled != null) {
                attrs.put("disableTariffChange", isTariffChangeDisabled());
            }

            if (this.entity.extrasChangeDisabled != null) {
                attrs.put("disableExtrasChange", isExtrasChangeDisabled());
            }

            attrs.put("queue_id", getQueueId());
            attrs.put("region_id", getRegionId());

            if (this.entity.hasChat != null) {
                attrs.put("has_chat", hasChat());
            }

            if (this.entity.active != null) {
                attrs.put("isActive", isActive());
            }

            if (this.entity.assigned != null) {
                attrs.put("isAssigned", isAssigned());
            }

            if (this.entity.direct != null) {
                attrs.put("isDirect", isDirect());
            }

            if (this.entity.synced != null) {
                attrs.put("isSynchronized", isSynchronized());
            }

            // The operator markup and its percent flag are written only when the markup is
            // nonzero.
            if (hasOperatorMarkup()) {
                attrs.put("operatorMarkup", getOperatorMarkup());
                attrs.put("isOperatorMarkupInPercent", isOperatorMarkupInPercent());
            }

            if (getTotalFare() != null) {
                attrs.put("totalFare", getTotalFare());
            }

            if (hasFrom()) {
                attrs.put("from", getFrom().toJson());
            }

            if (hasDestination()) {
                attrs.put("to", getDestination().toJson());
            }

            attrs.put("note", getNote());

            // Writes queue_id a second time with the same value; the later put simply overwrites
            // the first.
            attrs.put("queue_id", getQueueId());
            attrs.put("status", getStatus());

            if (hasRate()) {
                attrs.put("tariff", getTariff().toJson());
            }

            if (hasPriority()) {
                attrs.put("priority", getPriority().toJson());
            }

            if (isNoncashPayment()) {
                attrs.put("noncashPayment", isNoncashPayment());
            }

            if (hasClient()) {
                attrs.put("client", getClient().toJson());
            }

            if (hasService()) {
                attrs.put("service", getService().toJson());
            }

            if (hasOffer()) {
                attrs.put("offer", getOffer().toJson());
            }

            Rate rate = getTariff();

            // The fare key is written only when the tariff's fare is positive, and fromJson reads
            // it back into a new Rate.
            if (rate != null && rate.hasFare() && rate.getFare().signum() > 0) {
                attrs.put("fare", rate.getFare());
            }

            List extras = getExtras();

            // Extras are written as an array whenever the list exists, so an order with no extras
            // still sends "extras": [].
            if (extras != null) {

                JSONArray extrasJson = new JSONArray();

                Iterator it = extras.iterator();

                while (it.hasNext()) {
                    OrderExtra item = (OrderExtra) it.next();
                    extrasJson.put(item.toJson());
                }

                attrs.put("extras", extrasJson);
            }

            List waypoints = getWaypoints();
            // The array is built every time but attached only when a waypoint list exists.
            JSONArray waypointsJson = new JSONArray();

            if (waypoints != null) {

                Iterator it = waypoints.iterator();

                while (it.hasNext()) {
                    Place item = (Place) it.next();
                    waypointsJson.put(item.toJson());
                }

                attrs.put("waypoints", waypointsJson);
            }

            if (hasMarkups()) {

                JSONObject mJson = new JSONObject();

                for (PriceModifier pm : (List<PriceModifier>) getMarkups()) {
                    // Modifiers are keyed by name, so two with the same name leave only the last
                    // one in the object.
                    mJson.put(pm.getName(), pm.toJson());
                }

                attrs.put("markup", mJson);
            }

            if (hasDiscounts()) {

                JSONObject mJson = new JSONObject();

                for (PriceModifier pm : (List<PriceModifier>) getDiscounts()) {
                    mJson.put(pm.getName(), pm.toJson());
                }

                attrs.put("discount", mJson);
            }

            // All order times are grouped under "time", and each date goes through
            // StringUtils.toIsoDate.
            JSONObject timeJson = new JSONObject();

            timeJson.put("registered", StringUtils.toIsoDate(getRegistered()));
            timeJson.put("arrived", StringUtils.toIsoDate(getArrived()));
            timeJson.put("confirmed", StringUtils.toIsoDate(getConfirmed()));
            timeJson.put("bindMinutes", getBindMinutes());
            timeJson.put("deliveryReported", StringUtils.toIsoDate(getDeliveryReported()));
            timeJson.put("delivered", StringUtils.toIsoDate(getDelivered()));
            timeJson.put("reservation", StringUtils.toIsoDate(getReservation()));

            attrs.put("time", timeJson);

            json.put("attributes", attrs);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {

        try {

            // "orderId" wins over "id" when both are present.
            if (json.has("orderId") && !json.isNull("orderId")) {
                setId(json.getInt("orderId"));
            } else if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }

            if (json.has("localId") && !json.isNull("localId")) {
                setLocalId(json.getInt("localId"));
            }

            // Everything below needs "attributes". If it is missing, getJSONObject throws, the
            // catch at the end prints the trace, and only the id fields have been read.
            JSONObject j = json.getJSONObject("attributes");

            // Each flag is set only when its key is present and not null, so missing keys leave
            // the current value in place.
            if (j.has("isActive") && !j.isNull("isActive")) {
                setActive(j.getBoolean("isActive"));
            }

            if (j.has("isAssigned") && !j.isNull("isAssigned")) {
                setAssigned(j.getBoolean("isAssigned"));
            }

            if (j.has("isDirect") && !j.isNull("isDirect")) {
                setDirect(j.getBoolean("isDirect"));
            }

            if (j.has("isSynchronized") && !j.isNull("isSynchronized")) {
                setSynchronized(j.getBoolean("isSynchronized"));
            }

            if (j.has("has_chat") && !j.isNull("has_chat")) {
                setHasChat(j.getBoolean("has_chat"));
            }

            if (j.has("queue_id") && !j.isNull("queue_id")) {
                setQueueId(j.getInt("queue_id"));
            }

            if (j.has("region_id") && !j.isNull("region_id")) {
                setRegionId(j.getInt("region_id"));
            }

            if (j.has("disableTariffChange") && !j.isNull("disableTariffChange")) {
                setTariffChangeDisabled(j.getBoolean("disableTariffChange"));
            }

            if (j.has("disableExtrasChange") && !j.isNull("disableExtrasChange")) {
                setExtrasChangeDisabled(j.getBoolean("disableExtrasChange"));
            }

            // Reads queue_id a second time with the same outcome as the earlier check.
            if (j.has("queue_id") && !j.isNull("queue_id")) {
                setQueueId(j.getInt("queue_id"));
            }

            if (j.has("client_priority") && !j.isNull("client_priority")) {
                setClientPriority(j.getDouble("client_priority"));
            }

            if (j.has("note") && !j.isNull("note")) {
                setNote(j.getString("note"));
            }

            if (j.has("status") && !j.isNull("status")) {
                setStatus(j.getInt("status"));
            }

            // A top-level fare creates a new tariff holding only that fare. A later "rate" or
            // "tariff" object is read into that tariff rather than replacing it.
            if (j.has("fare") && !j.isNull("fare")) {
                Rate r = new Rate();
                r.setFare(new BigDecimal(j.getString("fare")));
                this.setTariff(r);
            }

            if (j.has("totalFare") && !j.isNull("totalFare")) {
                setTotalFare(new BigDecimal(j.getString("totalFare")));
            }

            if (j.has("noncashPayment") && !j.isNull("noncashPayment")) {
                setNoncashPayment(j.getBoolean("noncashPayment"));
            }

            if (j.has("from") && !j.isNull("from")) {
                Place p = new Place();
                try {
                    p.fromJson(j.getJSONObject("from"));
                } catch (JSONException e) {
                    // When the value is not a JSON object, getJSONObject throws, and the value is
                    // used as the street text instead.
                    p.setStreet(j.getString("from"));
                }
                this.setOrigin(p);
            } else {
                // A missing or null "from" clears the origin, so reparsing never keeps a stale
                // one; "to" below works the same way.
                this.setOrigin(null);
            }

            if (j.has("to") && !j.isNull("to")) {
                Place p = new Place();
                try {
                    p.fromJson(j.getJSONObject("to"));
                } catch (JSONException e) {
                    p.setStreet(j.getString("to"));
                }
                this.setDestination(p);
            } else {
                this.setDestination(null);
            }

            if (j.has("client") && !j.isNull("client")) {
                Client c = new Client();
                c.fromJson(j.getJSONObject("client"));
                this.setClient(c);
            }

            JSONObject priorityData = null;

            // Priority is read from "attributes" first, and from the top level only when it is
            // absent there.
            if (j.has("priority") && !j.isNull("priority")) {

                priorityData = j.getJSONObject("priority");

            } else if (json.has("priority") && !json.isNull("priority")) {

                priorityData = json.getJSONObject("priority");
            }

            if (priorityData != null) {

                PriorityLevel p = new PriorityLevel();
                p.fromJson(priorityData);

                // An empty priority level is not stored, but its value is still copied into the
                // client priority on the next line.
                if (!p.isEmpty()) {
                    setPriority(p);
                }

                this.setClientPriority(p.getValue());
            }

            if (j.has("service") && !j.isNull("service")) {
                this.setService(new Service(j.getJSONObject("service")));
            }

            if (j.has("offer") && !j.isNull("offer")) {

                OrderOffer o = new OrderOffer();
                o.fromJson(j.getJSONObject("offer"));
                // An empty offer is stored as null, so hasOffer stays false for it.
                this.setOffer(o.isEmpty() ? null : o);

            } else {
                this.setOffer(null);
            }

            // The operator markup can come from here or from inside the tariff object, and the
            // tariff value, read later, wins.
            if (j.has("operatorMarkup")) {
                this.setOperatorMarkup(new BigDecimal(j.getString("operatorMarkup")));
            }

            if (j.has("isOperatorMarkupInPercent")) {
                this.setOperatorMarkupInPercent(j.getBoolean("isOperatorMarkupInPercent"));
            }

            JSONObject tariffJson = null;

            if (j.has("rate") && !j.isNull("rate")) {
                tariffJson = j.getJSONObject("rate");
            } else if (j.has("tariff") && !j.isNull("tariff")) {
                tariffJson = j.getJSONObject("tariff");
            }

            if (tariffJson != null) {

                // A new Rate is set only when none exists, so a fare read above is kept.
                if (this.getTariff() == null) {
                    this.setTariff(new Rate());
                }

                if (tariffJson.has("id")) {

                    String id = tariffJson.getString("id");

                    // Only ids containing "_", "+" or "-" go through parseTariffId. Plain ids
                    // leave the markup and discounts as they were.
                    if (id.contains("_") || id.contains("+") || id.contains("-")) {
                        parseTariffId(id);
                    }
                }


                // Runs after parseTariffId, so the rate fields come from the JSON while the markup
                // and discount found in the id stay unless the keys below override them.
                this.getTariff().fromJson(tariffJson);

                if (tariffJson.has("markup")) {
                    this.setMarkup(new BigDecimal(tariffJson.getString("markup")));
                }

                if (tariffJson.has("isMarkupInPercent")) {
                    this.setMarkupInPercent(tariffJson.getBoolean("isMarkupInPercent"));
                }

                // A "discount" key needs "isDiscountInPercent" next to it, or getBoolean throws
                // and parsing stops in the catch below.
                if (tariffJson.has("discount")) {

                    boolean isInPercent = tariffJson.getBoolean("isDiscountInPercent");

                    if (isInPercent) {
                        this.setDiscounts(PriceModifierFactory.create(
                                new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(tariffJson.getString("discount")))));
                    } else {
                        this.setDiscounts(PriceModifierFactory.create(
                                new PriceModifier("discount", new BigDecimal(tariffJson.getString("discount")), BigDecimal.ZERO)));
                    }

                }

                // A bonus replaces the discount list just like a discount does, so when both keys
                // are present only the bonus remains.
                if (tariffJson.has("bonus")) {

                    boolean isInPercent = tariffJson.getBoolean("isBonusInPercent");

                    if (isInPercent) {
                        this.setDiscounts(PriceModifierFactory.create(
                                new PriceModifier("bonus", BigDecimal.ZERO, new BigDecimal(tariffJson.getString("bonus")))));
                    } else {
                        this.setDiscounts(PriceModifierFactory.create(
                                new PriceModifier("bonus", new BigDecimal(tariffJson.getString("bonus")), BigDecimal.ZERO)));
                    }

                }

                if (tariffJson.has("operatorMarkup")) {
                    this.setOperatorMarkup(new BigDecimal(tariffJson.getString("operatorMarkup")));
                }

                if (tariffJson.has("isOperatorMarkupInPercent")) {
                    this.setOperatorMarkupInPercent(tariffJson.getBoolean("isOperatorMarkupInPercent"));
                }
            }

            // A discount under "attributes" is read last among the discount sources and replaces
            // any discount taken from the tariff.
            if (j.has("discount") && !j.isNull("discount")) {

                try {
                    this.setDiscounts(PriceModifier.parseAll(j.getJSONObject("discount")));
                } catch (JSONException e) {

                    // When "discount" is not an object, it is read as a single value whose
                    // percent-or-fixed kind comes from "isDiscountInPercent".
                    boolean isInPercent = j.getBoolean("isDiscountInPercent");

                    if (isInPercent) {
                        this.setDiscounts(PriceModifierFactory.create(
                                new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(j.getString("discount")))));
                    } else {
                        this.setDiscounts(PriceModifierFactory.create(
                                new PriceModifier("discount", new BigDecimal(j.getString("discount")), BigDecimal.ZERO)));
                    }
                }
            }

            if (j.has("time") && !j.isNull("time")) {

                JSONObject timeJson = j.getJSONObject("time");

                // Each time key is read only when present; the string setters turn the text into
                // the stored value.
                if (timeJson.has("confirmed")) {
                    setConfirmed(timeJson.getString("confirmed"));
                }

                if (timeJson.has("bindMinutes")) {
                    setBindMinutes(timeJson.getInt("bindMinutes"));
                }

                if (timeJson.has("registered")) {
                    setRegisteredText(timeJson.getString("registered"));
                }

                if (timeJson.has("arrived")) {
                    setArrived(timeJson.getString("arrived"));
                }

                if (timeJson.has("deliveryReported")) {
                    setDeliveryReported(timeJson.getString("deliveryReported"));
                }

                if (timeJson.has("delivered")) {
                    setDelivered(timeJson.getString("delivered"));
                }
                // setReservationText already sets reserved, so setReserved(true) here leaves the
                // flag as it was.
                if (timeJson.has("reservation")) {
                    setReservationText(timeJson.getString("reservation"));
                    setReserved(true);
                }

                // Read after "reservation", so a local reservation time replaces the other one
                // when both are sent.
                if (timeJson.has("reservationLocal")) {
                    setReservationText(timeJson.getString("reservationLocal"));
                    setReserved(true);
                }
            }

            // Empties the extras list before reading, so parsing into an existing order replaces
            // its extras instead of adding to them.
            setExtras(null);

            if (j.has("extras") && !j.isNull("extras")) {

                JSONArray sjson = j.getJSONArray("extras");

                for (int i = 0; i < sjson.length(); i++) {
                    this.addExtra(new OrderExtra(sjson.getJSONObject(i)));
                }
            }

            if (j.has("waypoints") && !j.isNull("waypoints")) {

                JSONArray sjson = j.getJSONArray("waypoints");

                // The array is turned back into text because parseWaypoints takes a string, and it
                // replaces the stored waypoints.
                parseWaypoints(sjson.toString());
            }

            if (j.has("markup") && !j.isNull("markup")) {
                // When present, this explicit markup list takes over the markup calculations from
                // the operator and place markups.
                this.setMarkups(PriceModifier.parseAll(j.getJSONObject("markup")));
            }

        } catch (JSONException e) {
            // Any JSONException ends parsing at the failing key. Fields read before it stay set,
            // and nothing is rethrown.
            e.printStackTrace();
        }
    }

}
