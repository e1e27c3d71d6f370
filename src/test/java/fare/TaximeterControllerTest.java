/*
 * Runs TaximeterController against a listener that only records the finished trips. Simulated GPS
 * fixes along one meridian and Robolectric looper time drive each ride. The tests check pricing by
 * distance, standing time, trip time and waiting, as well as fixed prices, extras, discounts and
 * percent markups. They also cover a tariff change partway through a ride and the result that
 * calculate hands to the listener. The last two tests cover rates and zones read from the files
 * the service writes, and a fresh controller that goes on from saved state.
 */
package fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.CipherOutputStream;

import app.support.CredentialUtil;
import modifiers.PriceModifierFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.PriceModifier;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.taxometr.TaxometrResult;

@RunWith(RobolectricTestRunner.class)
public class TaximeterControllerTest {

    /**
     * Collects every result that the controller passes to notifyOrderFinished, in order.
     */
    private final List<TaxometrResult> finished = new ArrayList<>();
    private final Order order = new Order();
    private TaximeterController meter;

    /** The service's side: it hears the finished trip. */
    private class Service extends ContextWrapper implements TaximeterController.Listener {
        /**
         * Wrapping the test application lets the controller use this listener as its Context too.
         */
        Service() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void notifyTaximeterData(boolean engineRunning, boolean waiting, float movingDistanceMeters,
                BigDecimal totalCost, int movingTime, int waitingTime, String tariffName, float currentSpeed, int stops,
                int extras, boolean finished, String pos1, String pos2, String text) {
        }

        @Override
        public void broadcastRate(int chargeScheme, Rate rate) {
        }

        @Override
        public void notifyOrderFinished(Order data, TaxometrResult result, int reason) {
            finished.add(result);
        }
    }

    @Before
    public void setUp() {
        meter = new TaximeterController(new Service());
        // Every test starts with GPS marked active before any fix is sent.
        meter.setGpsActive(true);
    }

    private static Rate rate(String json) throws Exception {
        Rate rate = new Rate();
        // org.json accepts the unquoted keys and single-quoted strings used in these rate
        // literals.
        rate.fromJson(new JSONObject(json));
        return rate;
    }

    /** A fix on one meridian; 0.009 degrees of latitude are about a kilometre. */
    private void fix(double latitude, float metersPerSecond) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        // Speed is set apart from position; the fix with speed 0 below is the one that counts as a
        // stop.
        location.setSpeed(metersPerSecond);
        meter.onLocation(location);
    }

    private static void seconds(int n) {
        // Advances the main looper's clock by n seconds and runs whatever comes due, including the
        // controller's timed work.
        ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS);
    }

    private static double km(float meters) {
        // Expected prices use whole metres: 1000.7 m counts as 1.000 km.
        return Math.floor(meters) / 1000;
    }

    @Test
    public void rideIsPricedByDistanceStandTimeAndWaiting() throws Exception {
        meter.setRate(rate("{id:1, name:'City', basePrice:50, distancePrice:20, standPrice:10, timeIntervalPrice:1,"
                + " waitPrice:6}"));
        // This start puts the first 60 seconds into waiting time, and the start(order, false) call
        // after it ends the wait.
        meter.start(order, true, true);
        seconds(60);
        meter.start(order, false);
        fix(55.0, 10);
        fix(55.009, 10);
        // 120 seconds pass while moving, then the speed-0 fix begins 180 seconds of standing,
        // which gives a trip time of 300 and an idle time of 180.
        seconds(120);
        fix(55.009, 0);
        seconds(180);
        meter.stopTaximeter();
        // These 60 seconds come after stopTaximeter and add nothing to any time.
        seconds(60);

        TaxometrResult result = meter.calculate(null);

        // 50 boarding, 20 a km, 3 min standing at 10, 5 min at 1, 1 min waiting at 6
        double distance = km(meter.getState().fare.distance);
        // About 1 km at 20 plus 50 gives about 70, and adding 30, 5 and 6 gives about 111.
        assertEquals(50 + distance * 20 + 30 + 5 + 6, result.getTotal().doubleValue(), 0.01);
        assertEquals(300, meter.getTravelTime());
        assertEquals(180, meter.getIdleTime());
        assertEquals(60, meter.getWaitingTime());
        assertEquals(1, meter.getState().fare.stops);
    }

    @Test
    public void fixedPriceStaysWhateverTheRide() throws Exception {
        // With fixedPrice, the kilometre and standing charges below leave the total at 300.
        meter.setRate(rate("{id:2, name:'Airport', fixedPrice:300, distancePrice:20, standPrice:10}"));
        meter.start(order, false, true);
        fix(55.0, 10);
        fix(55.009, 10);
        fix(55.009, 0);
        seconds(600);

        assertEquals(0, new BigDecimal(300).compareTo(meter.calculate(null).getTotal()));
    }

    @Test
    public void extraIsChargedAndDiscountTaken() throws Exception {
        // The discount of 14 asserted below is ten percent of 140, which is the price plus the
        // extra.
        order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", BigDecimal.ZERO, BigDecimal.TEN)));
        OrderExtra luggage = new GlobalExtra(new JSONObject("{id:7, name:'Luggage', price:0, pricePercent:0,"
                + " rate:{id:9, name:'Luggage', basePrice:40}}")).toOrderExtra();
        meter.setRate(rate("{id:3, name:'Base', basePrice:100}"));
        meter.start(order, false, false);
        meter.applyExtras(Collections.singletonList(luggage));

        TaxometrResult result = meter.calculate(null);

        assertEquals(0, new BigDecimal(100).compareTo(result.price));
        assertEquals(0, new BigDecimal(40).compareTo(result.markup));
        assertEquals(0, new BigDecimal(14).compareTo(result.discount));
        assertEquals(0, new BigDecimal(126).compareTo(result.getTotal()));
    }

    @Test
    public void percentMarkupIsTakenOfTheWholePrice() throws Exception {
        // 7.5 percent of the base price of 1000 is the markup of 75.
        order.setMarkups(PriceModifierFactory.create(new PriceModifier("night", BigDecimal.ZERO, new BigDecimal("7.5"))));
        meter.setRate(rate("{id:3, name:'Base', basePrice:1000}"));
        meter.start(order, false, false);

        assertEquals(0, new BigDecimal(75).compareTo(meter.calculate(null).markup));
    }

    @Test
    public void tariffChangedMidRideChargesEachPartByItsTariff() throws Exception {
        Rate second = rate("{id:5, name:'Night', basePrice:70, distancePrice:40}");
        meter.setRate(rate("{id:4, name:'Day', basePrice:50, distancePrice:20}"));
        meter.start(order, false, true);
        fix(55.0, 10);
        fix(55.009, 10);
        // The distance is taken just before the switch so that each part can be priced by its own
        // tariff.
        float firstPart = meter.getState().fare.distance;
        meter.setRate(second);
        fix(55.018, 10);
        float secondPart = meter.getState().fare.distance - firstPart;

        // The base price is charged once, by the first tariff (50, not 70); each part is charged
        // at its own per-kilometre price, and the tolerance allows for rounding.
        assertEquals(50 + km(firstPart) * 20 + km(secondPart) * 40, meter.getTotalFare().doubleValue(), 0.05);
        // The fare holds one part for each tariff used.
        assertEquals(2, meter.getState().fare.orders.size());
        assertSame(second, meter.getRate());
    }

    @Test
    public void finishingGivesTheFareThePaymentScreenShows() throws Exception {
        meter.setRate(rate("{id:4, name:'Day', basePrice:50, distancePrice:20}"));
        meter.start(order, false, true);

        // The 2500 passed in becomes the trip distance: 50 plus 2.5 km at 20 gives 100.
        TaxometrResult result = meter.calculate(2500.0);
        // The finished result is looked for only after the looper has run.
        seconds(60);

        assertEquals(0, new BigDecimal(100).compareTo(result.getTotal()));
        assertEquals(0, result.getTotal().compareTo(meter.getTotalFare()));
        assertSame(result, finished.get(0));
        assertEquals(2500, meter.getDistanceMeters());
        // Calculate ended the ride, so the 60 seconds after it add no trip time and the meter no
        // longer runs.
        assertEquals(0, meter.getTravelTime());
        assertFalse(meter.isRunning());
        // The summary starts with the tariff name, then the distance and the distance charge (2.5
        // × 20 = 50.00).
        assertTrue(meter.getSummary(true).startsWith("Day\n2.50 km  50.00\n"));
    }

    @Test
    public void ratesAndZonesTheServiceSavedAreReadBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The rates file is written through CredentialUtil's cipher. Its first line is the rates
        // key and each line after it is one rate in JSON.
        CredentialUtil.prepare();
        try (OutputStream out = new CipherOutputStream(app.openFileOutput("rates", 0), CredentialUtil.createCipher())) {
            out.write("k42\n{id:1, name:'City'}\n{id:6, name:'Suburb', distancePrice:30}\n".getBytes("UTF-8"));
        }
        try (OutputStream out = app.openFileOutput("rateregions", 0)) {
            // A zone line gives the zone number, then latitude,longitude corners separated by
            // semicolons.
            out.write("3;55.0,37.5;55.0,37.7;55.1,37.7;55.1,37.5\n".getBytes("UTF-8"));
        }

        assertTrue(meter.loadRates());
        assertTrue(meter.zones.load());
        meter.setRate(meter.findRate("Suburb"));
        // The point 55.05, 37.6 lies inside zone 3's rectangle.
        fix(55.05, 0);

        assertEquals("k42", meter.ratesKey);
        // Lookup by name and lookup by id return the same loaded object.
        assertSame(meter.findRate(6), meter.getRate());
        assertEquals(3, meter.getTariffZone());
    }

    @Test
    public void restartedServiceGoesOnFromTheSavedState() throws Exception {
        meter.setRate(rate("{id:1, name:'City', basePrice:50, timeIntervalPrice:1}"));
        meter.start(order, false, true);
        // 120 seconds of trip time before stop.
        seconds(120);
        meter.stop();

        TaximeterController restarted = new TaximeterController(new Service());
        restarted.restoreState();
        // The new controller restores the saved state before starting, so 60 more seconds bring
        // the trip to 180 s, which is 3 minutes at 1 on top of 50 for a total of 53.
        restarted.start(order, false);
        seconds(60);

        assertEquals(180, restarted.getTravelTime());
        assertEquals(0, new BigDecimal(53).compareTo(restarted.getTotalFare()));
    }
}
