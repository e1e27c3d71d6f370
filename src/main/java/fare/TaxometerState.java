/*
 * Holds mutable taximeter state as two inner objects: fare, with the running figures of a trip,
 * and status, which tracks whether metering may run. Callers read and write the public fields
 * directly, and reset zeroes the fare for a new trip. In status, every setter recomputes the ready
 * flag, so ready is only ever derived and is never set from outside.
 */
package fare;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.App;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.taxometr.counters.FixTaxCounter;

public class TaxometerState {
    public TaxStatus status = new TaxStatus();
    public FareData fare = new FareData();

    /**
     * Clears lists and sparse arrays in place rather than replacing them, so references held
     * elsewhere see them empty. rate is not touched and keeps its value.
     */
    public void reset() {
        fare.distance = 0;
        fare.idleTime = 0;
        fare.tariffIndex = 0;
        fare.totalAmount = BigDecimal.ZERO;
        fare.stops = 0;
        fare.subtotal = BigDecimal.ZERO;
        fare.fixedPrice = null;
        fare.cashless = false;
        fare.prepaid = false;

        fare.extras.clear();
        fare.fixedTaxCounter = null;
        fare.orders.clear();
        fare.discounts.clear();
    }

    public class FareData {
        public float distance;
        public int idleTime;
        public int tariffIndex;
        public BigDecimal totalAmount = BigDecimal.ZERO;
        public int stops;
        public BigDecimal subtotal = BigDecimal.ZERO;
        public BigDecimal fixedPrice;
        public boolean cashless;
        public boolean prepaid;
        public SparseArray extras = new SparseArray();
        public FixTaxCounter fixedTaxCounter;
        public List orders = new ArrayList();
        public Rate rate;
        public SparseArray discounts = new SparseArray();

        public FareData() {
        }
    }

    public class TaxStatus {
        private final SharedPreferences prefs;
        public boolean enabled;
        /**
         * Taken once when the state object is built. reset does not renew it.
         */
        public long startTime = System.currentTimeMillis();
        public Order order;
        private boolean paused;
        private boolean manual;
        private boolean ready;
        private boolean gpsEnabled;
        private int delay;
        public float distance;
        public BigDecimal sum;
        public BigDecimal total;

        public TaxStatus() {
            BigDecimal bigDecimal = BigDecimal.ZERO;
            sum = bigDecimal;
            total = bigDecimal;
            prefs = App.getDefaultPreferences();
        }

        /**
         * Goes through setDelay so readiness is recomputed. The count may go below zero, which
         * still counts as no delay.
         */
        public void decrementDelay() {
            setDelay(delay - 1);
        }

        public int getDelay() {
            return delay;
        }

        public boolean isGpsEnabled() {
            return gpsEnabled;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isManual() {
            return manual;
        }

        public boolean isReady() {
            return ready;
        }

        public void setGpsEnabled(boolean enabled) {
            gpsEnabled = enabled;
            updateReady();
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
            updateReady();
        }

        public void setManual(boolean value) {
            manual = value;
            updateReady();
        }

        public void setDelay(int delay) {
            this.delay = delay;
            updateReady();
        }

        /**
         * Ready only when not paused, not manual, GPS is on or the "taxometr_stand_without_gps"
         * preference equals "1", and delay is at most 0. Example: with GPS on and delay 2, two
         * decrementDelay calls bring delay to 0 and ready becomes true. The fields are read
         * through the enclosing state's status field, which is this object when the method is
         * called on it.
         */
        public void updateReady() {
            if (status.paused) {
                setReady(false);
                return;
            }

            if (status.manual) {
                setReady(false);
                return;
            }

            if (!prefs.getString("taxometr_stand_without_gps", "0").equals("1") && !status.gpsEnabled) {
                setReady(false);
                return;
            }

            if (status.delay > 0) {
                setReady(false);
                return;
            }

            setReady(true);
        }

        private void setReady(boolean ready) {
            this.ready = ready;
        }
    }
}
