/*
 * Keeps the fare state of one trip in a TaxometerState and drives it from two inputs: a
 * main-looper Handler tick each second while the meter is enabled, and the location fixes passed
 * to onLocation. Every change ends in update. update prices the trip in result, copies the figures
 * into the state, reports them to the Listener, and saves the whole state as JSON in preferences
 * so restoreState can resume it. Tariffs come from the encrypted rates file through loadRates, and
 * zones from the rateregions file through zones.load. Public methods are mostly synchronized on
 * the controller, so ticks and callers don't interleave.
 */
package fare;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.support.CredentialUtil;
import app.support.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.taxometr.TaxometrResult;
import su.zenlebex.client.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client.taxometr.counters.FixTaxCounter;
import su.zenlebex.client.taxometr.counters.TaxCounter;

/**
 * The fare meter of the active order. Once a second it adds the trip time, or the waiting time
 * while the client is awaited, to the counter of the current tariff, to a fixed-price counter and
 * to the extras' counters; standing is counted when the speed is at most the tariff's threshold or
 * the driver turned it on. GPS fixes add the distance driven. A tariff change during the trip
 * starts a new counter, so each tariff charges its own part.
 */
public class TaximeterController {

    /** What the meter reports to; the service implements it. */
    public interface Listener {
        /**
         * update is the only caller shown, and it fills these positions with other values than the
         * names say. For example, waitingTime gets the standing seconds, tariffName the discount
         * line, and extras the number of extra counters.
         */
        void notifyTaximeterData(boolean engineRunning, boolean waiting, float movingDistanceMeters, BigDecimal totalCost,
                int movingTime, int waitingTime, String tariffName, float currentSpeed, int stops, int extras,
                boolean finished, String pos1, String pos2, String text);

        void broadcastRate(int chargeScheme, Rate rate);

        /**
         * calculate always passes 0 as the reason.
         */
        void notifyOrderFinished(Order data, TaxometrResult taxometrResult, int reason);
    }

    /**
     * Preferences key of the saved state. saveState writes it on every update and resetMeter
     * removes it.
     */
    private static final String STATE_KEY = "taximeter_state";
    /** km/h, as TaximeterNotStartedNotificator takes it when there is no tariff */
    private static final double DEFAULT_SPEED_THRESHOLD = 10;

    /**
     * The first line of the rates file. It is set only when the whole file parsed.
     */
    public String ratesKey;
    public final TariffZones zones = new TariffZones();

    private final Context context;
    private final Listener listener;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single state object handed out by getState. Its fields are changed in place, so holders
     * of it keep seeing live values.
     */
    private final TaxometerState state = new TaxometerState();
    /**
     * A raw list of Rate, replaced as a whole by each successful loadRates.
     */
    private List rates = new ArrayList();
    /**
     * While true, ticks count waiting time and fixes add no distance.
     */
    private boolean waiting;
    /**
     * Taken from the last fix: speed at or below the threshold. It starts true and becomes true
     * again when GPS goes off, so without fixes a ready trip counts as standing.
     */
    private boolean standing = true;
    /**
     * Standing state at the previous tick; a change from false to true counts one stop.
     */
    private boolean onStand;
    private int travelTime;
    private int waitingTime;
    private float speed;
    private Location lastLocation;
    private int zone;

    /**
     * onTick reposts this runnable, so one post keeps the clock going until removeCallbacks is
     * called or a tick finds the meter disabled.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public TaximeterController(Context context) {
        this.context = context;
        // Only a context that implements Listener receives reports; with any other context the
        // meter counts and saves silently.
        this.listener = context instanceof Listener ? (Listener) context : null;
        this.prefs = App.getPreferencesFor(context);
    }

    public TaxometerState getState() {
        return state;
    }

    /**
     * True from start until calculate or resetMeter. stop and pause leave it true.
     */
    public synchronized boolean isRunning() {
        return state.status.enabled;
    }

    public synchronized Order getOrder() {
        return state.status.order;
    }

    public synchronized void setOrder(Order order) {
        // Only the tariff counters are pointed at the new order; the fixed and extra counters keep
        // whatever order they had.
        state.status.order = order;
        for (TaxCounter counter : counters()) {
            counter.order = order;
        }
    }

    /**
     * Starts counting for the order. waiting counts the time the client is awaited instead of the
     * trip; withExtras also puts the order's extras on the meter. What was counted so far stays.
     */
    public synchronized void start(Order order, boolean waiting, boolean withExtras) {
        setOrder(order);
        this.waiting = waiting;
        // prepare makes a first counter only when none exists, so starting again after stop or
        // restoreState keeps the amounts already counted.
        prepare();
        if (withExtras && order != null && order.hasExtras()) {
            applyExtras(order.getExtras());
        }
        state.status.enabled = true;
        // Removing any pending tick first keeps a second start from running two tick chains, which
        // would count two seconds each second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        // Reports at once instead of after the first second.
        update();
    }

    public void start(Order order, boolean waiting) {
        start(order, waiting, false);
    }

    /** Stops the clock without finishing the trip; the counted state stays saved. */
    public synchronized void stop() {
        // enabled stays true, so isRunning() still holds and fixes still add distance; only the
        // per-second counting halts.
        handler.removeCallbacks(tick);
    }

    /** Back to zero for a new trip: the tariff stays, the counters, times and extras go. */
    public synchronized void resetMeter() {
        handler.removeCallbacks(tick);
        state.reset();
        state.status.enabled = false;
        state.status.setPaused(false);
        state.status.setManual(false);
        waiting = false;
        onStand = false;
        travelTime = 0;
        waitingTime = 0;
        // Removing the saved state keeps restoreState from bringing the finished trip back.
        prefs.edit().remove(STATE_KEY).apply();
    }

    /** Puts the counter of the current tariff on the meter, a fixed-price one for a fixed tariff. */
    public synchronized void prepare() {
        Rate rate = state.fare.rate;
        if (rate == null) {
            return;
        }
        if (rate.isFixedPrice()) {
            // For a fixed tariff an existing fixed counter is kept, so calling prepare again
            // doesn't restart its standing count.
            if (state.fare.fixedTaxCounter == null) {
                setFixedRate(rate);
            }
        } else if (counters().isEmpty()) {
            // Index 0 is the first tariff, whose base price result adds.
            counters().add(new TaxCounter(getOrder(), rate, 0));
            state.fare.tariffIndex = 0;
        }
    }

    /** Pause on, or off when paused: nothing is counted while paused. */
    public synchronized void stopTaximeter() {
        // Toggles the pause, so a second call resumes. The trip isn't ended and the tick keeps
        // running, but onTick counts nothing while paused.
        state.status.setPaused(!state.status.isPaused());
        update();
    }

    /** The driver turns standing on; it ends when the car moves faster than the threshold. */
    public synchronized void clearTaximeter() {
        // Manual standing counts even when the status isn't ready; see onTick.
        state.status.setManual(true);
        update();
    }

    public synchronized void setGpsActive(boolean active) {
        state.status.setGpsEnabled(active);
        // With GPS off no speed is known, so the car is taken as standing at speed 0. A manual
        // standing flag is kept.
        if (!active) {
            standing = true;
            speed = 0;
        }
    }

    public synchronized void onLocation(Location location) {
        // Location speed is in m/s; times 3.6 gives km/h to compare with the threshold. Example: 5
        // m/s is 18 km/h, above a threshold of 10, so not standing, while exactly 10 km/h would
        // count as standing.
        speed = location.getSpeed() * 3.6f;
        Rate rate = state.fare.rate;
        standing = speed <= (rate != null ? rate.getSpeedThreshold() : DEFAULT_SPEED_THRESHOLD);
        if (!standing) {
            state.status.setManual(false);
        }
        // lastLocation moves on every fix, whether the segment was counted or not, so a stretch
        // driven while standing, waiting or paused is never added later. Distance is the straight
        // line between two fixes.
        if (isRunning() && !waiting && !standing && !state.status.isPaused() && lastLocation != null) {
            float meters = lastLocation.distanceTo(location);
            // state.fare.distance holds the sum over all tariffs. Only the active counters get the
            // segment, so after a tariff change the old counter's distance stops growing.
            state.fare.distance += meters;
            for (TaxCounter counter : activeCounters()) {
                counter.addDistance(meters);
            }
        }
        lastLocation = location;
        // The zone is updated on every fix, running or not.
        zone = zones.find(location.getLatitude(), location.getLongitude());
    }

    private synchronized void onTick() {
        // A disabled meter doesn't repost, which ends the tick chain.
        if (!isRunning()) {
            return;
        }
        // Each tick is posted 1000 ms after the previous one runs, so the clock drifts by the time
        // a tick takes; the times are counts of ticks, not measured time.
        handler.postDelayed(tick, 1000);
        TaxometerState.TaxStatus status = state.status;
        // While paused, the tick still reposts and reports but counts nothing.
        if (!status.isPaused()) {
            if (waiting) {
                // While the client is awaited only the waiting time grows; stops and standing are
                // not counted.
                waitingTime++;
                for (TaxCounter counter : activeCounters()) {
                    counter.incrementWaitTime();
                }
            } else {
                // Manual standing always counts, while speed-based standing counts only when
                // status.isReady() holds. Example: ready and at 4 km/h with a threshold of 10, the
                // tick counts as standing.
                boolean stand = status.isManual() || (status.isReady() && standing);
                // A stop is counted only on the change to standing, so one long stand is one stop.
                if (stand && !onStand) {
                    state.fare.stops++;
                }
                onStand = stand;
                // travelTime grows every trip second, standing included; idleTime grows only on
                // standing seconds.
                travelTime++;
                if (stand) {
                    state.fare.idleTime++;
                }
                for (TaxCounter counter : activeCounters()) {
                    // Only the active counters see time, so a counter left behind by a tariff
                    // change keeps its amounts fixed.
                    counter.incrementTotalTime();
                    if (stand) {
                        counter.incrementStandTime();
                    }
                }
            }
        }
        update();
    }

    /**
     * Finishes the trip and prices it. A distance, when given, replaces the one driven (metres).
     */
    public synchronized TaxometrResult calculate(Double distance) {
        handler.removeCallbacks(tick);
        // A given distance is shared out: the earlier tariff counters keep theirs and the current
        // counter gets the rest, never below zero. Example: with counters of 3000 and 2000 m and
        // the second current, 6000 gives the current counter 3000. With 2500 it gets 0, while the
        // total still reads 2500.
        if (distance != null) {
            double other = 0;
            TaxCounter current = currentCounter();
            for (TaxCounter counter : counters()) {
                if (counter != current) {
                    other += counter.distance;
                }
            }
            if (current != null) {
                current.distance = Math.max(0, distance - other);
            }
            if (state.fare.fixedTaxCounter != null) {
                // The fixed counter covers the whole trip, so it takes the full given distance.
                state.fare.fixedTaxCounter.distance = distance;
            }
            state.fare.distance = distance.floatValue();
        }
        // enabled is cleared before update, so update sends no notifyTaximeterData; the listener
        // hears notifyOrderFinished instead. The state is still saved.
        state.status.enabled = false;
        TaxometrResult result = update();
        if (listener != null && getOrder() != null) {
            listener.notifyOrderFinished(getOrder(), result, 0);
        }
        return result;
    }

    public synchronized BigDecimal getTotalFare() {
        return result().getTotal();
    }

    public synchronized int getDistanceMeters() {
        return (int) state.fare.distance;
    }

    /** Seconds of the trip, standing included. */
    public synchronized int getTravelTime() {
        return travelTime;
    }

    /** Seconds of standing during the trip. */
    public synchronized int getIdleTime() {
        return state.fare.idleTime;
    }

    /** Seconds the client was awaited. */
    public synchronized int getWaitingTime() {
        return waitingTime;
    }

    public int getTariffZone() {
        return zone;
    }

    public synchronized Rate getRate() {
        return state.fare.rate;
    }

    public synchronized Integer getTariffId() {
        return state.fare.rate != null ? state.fare.rate.getId() : null;
    }

    /** Free waiting minutes: the tariff's, else the "free_timeout" setting. */
    public synchronized int getFreeTimeout() {
        if (state.fare.rate != null) {
            return state.fare.rate.getFreeTimeoutMinutes();
        }
        // The setting is stored as text. A value that isn't a number throws NumberFormatException
        // to the caller.
        return Integer.parseInt(prefs.getString("free_timeout", "10"));
    }

    /**
     * Changes the tariff. During the trip the new tariff gets a counter of its own and the earlier
     * ones keep what they counted; before it, the new tariff replaces the old one.
     */
    public synchronized void setRate(Rate rate) {
        // A null tariff changes nothing and nothing is reported.
        if (rate == null) {
            return;
        }
        if (rate.isFixedPrice()) {
            setFixedRate(rate);
        } else {
            // Moving off a fixed tariff drops its fixed counter and price, so result goes back to
            // the tariff counters.
            state.fare.rate = rate;
            state.fare.fixedTaxCounter = null;
            state.fare.fixedPrice = null;
            // When the meter isn't running, or there is no current counter, the counters start
            // over with a single one for the new tariff.
            TaxCounter current = isRunning() ? currentCounter() : null;
            if (current == null) {
                counters().clear();
            }
            // The same tariff as the current counter (by Rate.equals) adds no counter. Otherwise
            // the new counter takes the next index and becomes current. Example: running with [A],
            // setRate(B) gives [A, B] with index 1, and a second setRate(B) leaves it as it is.
            if (current == null || !rate.equals(current.getRate())) {
                counters().add(new TaxCounter(getOrder(), rate, counters().size()));
                state.fare.tariffIndex = counters().size() - 1;
            }
        }
        if (listener != null && getOrder() != null && getOrder().hasId()) {
            // broadcastRate receives the order id as its first argument, the one named
            // chargeScheme.
            listener.broadcastRate(getOrder().getId(), rate);
        }
        update();
    }

    /**
     * A fixed-price tariff: its price plus, when the tariff counts standing, the standing priced by
     * its standing tariff. A tariff without a fixed price is left alone.
     */
    public synchronized void setFixedRate(Rate rate) {
        if (rate == null || !rate.isFixedPrice()) {
            return;
        }
        state.fare.rate = rate;
        state.fare.fixedPrice = rate.getFixedPrice();
        FixTaxCounter fixed = state.fare.fixedTaxCounter;
        // An existing fixed counter only gets the new price; it keeps its counted standing and its
        // earlier standing tariff.
        if (fixed != null) {
            fixed.setFixAmount(rate.getFixedPrice());
        } else {
            // Standing is priced by the tariff's standingRate when there is one, else by the
            // tariff itself.
            Rate standingRate = rate.getStandingRate() != null ? rate.getStandingRate() : rate;
            state.fare.fixedTaxCounter = new FixTaxCounter(getOrder(), standingRate, rate.getFixedPrice(),
                    rate.isStandingEnabled());
        }
        update();
    }

    /** A fixed price without a fixed-price tariff: standing is not charged. */
    public synchronized void setPriceValue(BigDecimal price) {
        if (price == null) {
            return;
        }
        state.fare.fixedPrice = price;
        // The tariff isn't changed; with no tariff a new Rate() is given to the counter. A new
        // counter always replaces the earlier one, so standing counted so far is dropped.
        Rate rate = state.fare.rate != null ? state.fare.rate : new Rate();
        state.fare.fixedTaxCounter = new FixTaxCounter(getOrder(), rate, price, false);
        update();
    }

    /**
     * Puts the extras on the meter: an extra priced by a tariff gets a counter of its own, which
     * counts from now on. Returns the extras for the order.
     */
    public synchronized List applyExtras(List extras) {
        SparseArray counters = state.fare.extras;
        List ids = new ArrayList();
        // The counters are keyed by extra id. An extra without a rate gets no counter.
        for (OrderExtra extra : (List<OrderExtra>) extras) {
            ids.add(extra.getExtraId());
            if (extra.getRate() != null && counters.get(extra.getExtraId()) == null) {
                // An existing counter is kept, so applying the same extras again doesn't restart
                // their counts.
                counters.put(extra.getExtraId(), new ExtraTaxCounter(extra.getGlobalExtra(), extra.getRate(),
                        counters.size() + 1));
            }
        }
        // Walks backwards so that removeAt doesn't shift the entries still to be checked. Counters
        // of extras no longer listed are dropped together with what they counted.
        for (int i = counters.size() - 1; i >= 0; i--) {
            if (!ids.contains(counters.keyAt(i))) {
                counters.removeAt(i);
            }
        }
        if (getOrder() != null) {
            // The order receives the list as passed, including extras without a rate.
            getOrder().setExtras(extras);
        }
        update();
        return extras;
    }

    public synchronized List getRates() {
        return rates;
    }

    /** A tariff by its id. */
    public synchronized Rate findRate(Integer id) {
        for (Rate rate : (List<Rate>) rates) {
            if (id != null && id.equals(rate.getId())) {
                return rate;
            }
        }
        return null;
    }

    /** A tariff by its name, else by the id the text holds. */
    public synchronized Rate findRate(String tariff) {
        if (tariff == null) {
            return null;
        }
        for (Rate rate : (List<Rate>) rates) {
            // Tries an exact, case-sensitive name match first, then the trimmed text as an integer
            // id. Example: " 12 " finds tariff id 12 unless a tariff is named exactly " 12 ".
            if (tariff.equals(rate.getName())) {
                return rate;
            }
        }
        try {
            return findRate(Integer.valueOf(tariff.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads the tariffs the service saved from $RTS: the key on the first line, then one tariff in
     * JSON on each line.
     */
    public synchronized boolean loadRates() {
        try {
            // Called before the decipher is created; the file is read through a CipherInputStream
            // as UTF-8 lines.
            CredentialUtil.prepare();
            try (InputStream file = context.openFileInput("rates");
                 BufferedReader in = new BufferedReader(new InputStreamReader(
                         new CipherInputStream(file, CredentialUtil.createDecipher()), "UTF-8"))) {
                String key = in.readLine();
                List list = new ArrayList();
                for (String line; (line = in.readLine()) != null; ) {
                    // Blank lines are skipped. Any other line that isn't valid JSON makes the
                    // whole load fail.
                    if (!line.trim().isEmpty()) {
                        Rate rate = new Rate();
                        rate.fromJson(new JSONObject(line));
                        list.add(rate);
                    }
                }
                // ratesKey and rates are set only after every line has parsed, so a failed load
                // keeps the previous tariffs.
                ratesKey = key;
                rates = list;
                return true;
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and reported as false.
            Logger.error("TaximeterController", "Rates not loaded: " + e);
            return false;
        }
    }

    /** The counted amounts as $CMPLT carries them: the price and each counter's figures. */
    public synchronized String formatCalculation(BigDecimal price) {
        JSONObject json = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            // Lists every tariff counter, not only the current one, and then the fixed and extra
            // counters, in that order.
            for (TaxCounter counter : activeCountersAll()) {
                list.put(counter.toStatsJson());
            }
            // org.json removes the key when the value put is null, so a null price leaves "price"
            // out.
            json.put("price", price != null ? price.toPlainString() : null);
            json.put("counters", list);
        } catch (JSONException e) {
            // When a put fails, the method still returns whatever was built up to that point.
            e.printStackTrace();
        }
        return json.toString();
    }

    /** The trip's breakdown by counter and extra, for the receipt when print is set. */
    public synchronized String getSummary(boolean print) {
        StringBuilder out = new StringBuilder();
        // Appends each counter's template and then each order extra's, with no separator; null
        // texts are skipped.
        for (TaxCounter counter : activeCountersAll()) {
            append(out, counter.renderTemplate(print));
        }
        Order order = getOrder();
        if (order != null && order.hasExtras()) {
            for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
                append(out, extra.renderTemplate(print));
            }
        }
        return out.toString();
    }

    /**
     * The fiscal-check address from the server's settings ("check_url"), for a check the server
     * named none for. Callers pass true; nothing else is asked for.
     */
    public String getCheckUrl(boolean fallback) {
        // The argument is not read. Returns an empty string when the setting is absent.
        return prefs.getString("check_url", "");
    }

    public synchronized void restoreState() {
        String saved = prefs.getString(STATE_KEY, null);
        // When nothing is saved, for example after resetMeter, the state is left as it is.
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            TaxometerState.FareData fare = state.fare;
            state.reset();
            JSONArray list = json.getJSONArray("counters");
            for (int i = 0; i < list.length(); i++) {
                // Counters are added in their saved order, so the saved index points at the same
                // counter again.
                counters().add(new TaxCounter(list.getJSONObject(i)));
            }
            JSONArray extras = json.getJSONArray("extras");
            for (int i = 0; i < extras.length(); i++) {
                JSONObject item = extras.getJSONObject(i);
                fare.extras.put(item.getInt("id"), new ExtraTaxCounter(item.getJSONObject("counter")));
            }
            if (json.has("rate")) {
                fare.rate = new Rate();
                fare.rate.fromJson(json.getJSONObject("rate"));
            }
            if (json.has("fixed")) {
                JSONObject fixed = json.getJSONObject("fixed");
                // The fixed counter is built with no order and a blank Rate and then filled from
                // its JSON; fixedPrice is read back from it.
                fare.fixedTaxCounter = new FixTaxCounter(null, new Rate(), BigDecimal.ZERO, json.getBoolean("fixedStanding"));
                fare.fixedTaxCounter.fromJson(fixed);
                fare.fixedPrice = fare.fixedTaxCounter.fixAmount;
            }
            // A missing key throws JSONException, which stops the restore part-way and keeps what
            // was read until then. The order and the enabled flag are not restored, so a later
            // start or setOrder has to supply them.
            fare.tariffIndex = json.getInt("index");
            fare.distance = (float) json.getDouble("distance");
            fare.idleTime = json.getInt("idle");
            fare.stops = json.getInt("stops");
            travelTime = json.getInt("time");
            waitingTime = json.getInt("wait");
            waiting = json.getBoolean("waiting");
            state.status.setPaused(json.getBoolean("paused"));
        } catch (JSONException e) {
            Logger.error("TaximeterController", "State not restored: " + e);
        }
    }

    /**
     * Called from every update, so the state is saved at least once a second while the clock runs.
     */
    private void saveState() {
        JSONObject json = new JSONObject();
        try {
            TaxometerState.FareData fare = state.fare;
            JSONArray list = new JSONArray();
            for (TaxCounter counter : counters()) {
                list.put(counter.toJson());
            }
            JSONArray extras = new JSONArray();
            for (int i = 0; i < fare.extras.size(); i++) {
                // Extras are saved as id and counter pairs because the SparseArray is keyed by
                // extra id.
                extras.put(new JSONObject().put("id", fare.extras.keyAt(i))
                        .put("counter", ((TaxCounter) fare.extras.valueAt(i)).toJson()));
            }
            json.put("counters", list).put("extras", extras);
            if (fare.rate != null) {
                json.put("rate", fare.rate.toJson());
            }
            if (fare.fixedTaxCounter != null) {
                // countStanding is saved separately because restoreState needs it for the
                // constructor before fromJson runs.
                json.put("fixed", fare.fixedTaxCounter.toJson()).put("fixedStanding", fare.fixedTaxCounter.countStanding);
            }
            json.put("index", fare.tariffIndex).put("distance", fare.distance).put("idle", fare.idleTime)
                    .put("stops", fare.stops).put("time", travelTime).put("wait", waitingTime)
                    .put("waiting", waiting).put("paused", state.status.isPaused());
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed build leaves the previously saved state in place.
            return;
        }
        prefs.edit().putString(STATE_KEY, json.toString()).apply();
    }

    /** Prices the trip, keeps the figures in the state, tells the listener and saves. */
    private TaxometrResult update() {
        TaxometrResult result = result();
        TaxometerState.FareData fare = state.fare;
        fare.subtotal = result.getSubtotal();
        fare.totalAmount = result.getTotal();
        state.status.distance = fare.distance;
        state.status.sum = result.price;
        state.status.total = result.getTotal();
        // The second value is true only while standing during the trip, never while waiting for
        // the client. The sixth value is the standing seconds, not getWaitingTime.
        if (listener != null && getOrder() != null && isRunning()) {
            Rate rate = fare.rate;
            String discount = getOrder().formatDiscountAmount(result.getSubtotal());
            // in the service's order: pos1 is not shown, pos2 and text are the km and standing
            // prices, and the seventh value is the discount line
            listener.notifyTaximeterData(!state.status.isPaused(), onStand && !waiting, fare.distance,
                    result.getTotal(), travelTime, fare.idleTime, discount != null ? discount : "", speed,
                    fare.stops, fare.extras.size(), false, "",
                    rate != null ? rate.getDistancePrice().toPlainString() : "",
                    rate != null ? rate.getStandPrice().toPlainString() : "");
        }
        saveState();
        return result;
    }

    /**
     * The meter's price is the fixed price with its standing, or else every tariff's counted
     * amounts with the first tariff's boarding price, at least the current tariff's minimum. The
     * order adds its markups, the extras among them, and takes its discounts.
     */
    private TaxometrResult result() {
        TaxometerState.FareData fare = state.fare;
        BigDecimal price = BigDecimal.ZERO;
        // A fixed counter, when there is one, replaces the tariff counters entirely.
        if (fare.fixedTaxCounter != null) {
            price = fare.fixedTaxCounter.getTotalAmount();
        } else if (!counters().isEmpty()) {
            for (TaxCounter counter : counters()) {
                // Each counter adds both its total and its wait amount.
                price = price.add(counter.getTotalAmount()).add(counter.getWaitAmount());
            }
            // The base price is added once, from the first counter's tariff, however many tariffs
            // the trip used.
            price = price.add(counters().get(0).getRate().getBasePrice());
            Rate rate = fare.rate;
            // The minimum is the current tariff's and is checked before extras, markups and
            // discounts. Example: a counted 80 against a minimum of 100 gives 100.
            if (rate != null && rate.hasMinimum() && price.compareTo(rate.getMinimum()) < 0) {
                price = rate.getMinimum();
            }
        }
        Order order = getOrder();
        if (order != null && order.hasExtras()) {
            for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
                // takes the extra's rate price from its counter, for the order's markup
                extra.calculateTotal(price, fare.extras);
            }
        }
        // The markup is worked out on the price and the discount on the price plus markup.
        // Example: with a price of 200 and a markup of 20, the discount is taken from 220.
        BigDecimal markup = order != null ? order.calculateMarkup(price) : BigDecimal.ZERO;
        BigDecimal discount = order != null ? order.calculateDiscount(price.add(markup)) : BigDecimal.ZERO;
        return new TaxometrResult(price, markup, discount);
    }

    private List<TaxCounter> counters() {
        return (List<TaxCounter>) state.fare.orders;
    }

    private TaxCounter currentCounter() {
        int index = state.fare.tariffIndex;
        // An index past the end, for example after the counters were cleared, gives null rather
        // than an exception.
        return index < counters().size() ? counters().get(index) : null;
    }

    /** The counters that count now: the current tariff's, the fixed price's and the extras'. */
    private List<TaxCounter> activeCounters() {
        List<TaxCounter> list = new ArrayList<>();
        if (currentCounter() != null) {
            list.add(currentCounter());
        }
        addFixedAndExtras(list);
        return list;
    }

    /**
     * Every tariff counter, not only the current one, for reports that cover the whole trip.
     */
    private List<TaxCounter> activeCountersAll() {
        List<TaxCounter> list = new ArrayList<>(counters());
        addFixedAndExtras(list);
        return list;
    }

    private void addFixedAndExtras(List<TaxCounter> list) {
        if (state.fare.fixedTaxCounter != null) {
            list.add(state.fare.fixedTaxCounter);
        }
        for (int i = 0; i < state.fare.extras.size(); i++) {
            list.add((TaxCounter) state.fare.extras.valueAt(i));
        }
    }

    private static void append(StringBuilder out, String text) {
        if (text != null) {
            out.append(text);
        }
    }

    /**
     * Tariff zones from the "rateregions" file the service saves from $RATEREGIONS: one zone a
     * line, "id;lat,lng;lat,lng;lat,lng..." around its border ("none" when there are none).
     */
    public class TariffZones {
        private final List<Integer> ids = new ArrayList<>();
        private final List<double[]> borders = new ArrayList<>();

        public synchronized boolean load() {
            // The lists are cleared first, so a load that fails part-way keeps only the zones read
            // before the failure.
            ids.clear();
            borders.clear();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput("rateregions"), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] parts = line.split(";");
                    // Lines with fewer than three points, including "none", are skipped.
                    if (parts.length < 4) {
                        continue;
                    }
                    // Points are stored flat in pairs, lat at even and lng at odd indexes.
                    // Example: "7;1,2;3,4;5,6" gives id 7 and {1,2,3,4,5,6}.
                    double[] border = new double[(parts.length - 1) * 2];
                    for (int i = 1; i < parts.length; i++) {
                        String[] point = parts[i].split(",");
                        border[i * 2 - 2] = Double.parseDouble(point[0].trim());
                        border[i * 2 - 1] = Double.parseDouble(point[1].trim());
                    }
                    ids.add(Integer.valueOf(parts[0].trim()));
                    borders.add(border);
                }
                return true;
            } catch (Exception e) {
                Logger.error("TaximeterController", "Tariff zones not loaded: " + e);
                return false;
            }
        }

        /** The zone holding the point, 0 outside every zone. */
        synchronized int find(double lat, double lng) {
            // Ray casting: for each border edge whose longitudes straddle the point's, the edge's
            // latitude at that longitude is worked out, and each crossing above the point flips
            // inside. An odd count means inside. The first zone holding the point wins, so an
            // overlap goes to the earlier line.
            for (int k = 0; k < borders.size(); k++) {
                double[] b = borders.get(k);
                boolean inside = false;
                // j starts at the last point, so the closing edge from the last point back to the
                // first is tested too. The straddle test also keeps the divisor from being zero.
                for (int i = 0, j = b.length - 2; i < b.length; j = i, i += 2) {
                    if ((b[i + 1] > lng) != (b[j + 1] > lng)
                            && lat < (b[j] - b[i]) * (lng - b[i + 1]) / (b[j + 1] - b[i + 1]) + b[i]) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    return ids.get(k);
                }
            }
            return 0;
        }
    }
}
