/*
 * Checks that HomeState and Rate read loose JSON: malformed fields give null or trimmed numbers, a
 * HomeState survives a Parcel round trip, and a Rate's distance price drops past its threshold.
 */
package su.zenlebex.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client.taxometr.counters.TaxCounter;

@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    @Test
    public void homeStateToleratesMissingAndMalformedFieldsAndCrossesAParcel() throws Exception {
        HomeState state = new HomeState(new JSONObject(
                "{\"mode\":\"district\",\"active\":true,\"type\":\"district\",\"region_id\":\" 12 \",\"radius\":\"abc\"}"));

        // " 12 " is trimmed to 12, and the unparseable radius gives null instead of failing.
        assertEquals(Integer.valueOf(12), state.getRegionId());
        assertNull(state.getRadius());
        assertTrue(state.isNoDailyLimit());
        assertTrue(state.isDistrict());

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began; the two states are compared
        // through their JSON.
        parcel.setDataPosition(0);
        HomeState copy = HomeState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(state.toJson().toString(), copy.toJson().toString());
    }

    @Test
    public void rateFromJsonPricesTheDistanceBeyondTheThreshold() throws Exception {
        Rate rate = new Rate();
        rate.fromJson(new JSONObject("{\"id\":\"x100-5+10\",\"name\":\"City\",\"freeDistance\":1,"
                + "\"distanceThreshold\":10,\"distancePrice\":\"20\",\"distancePriceAfterThreshold\":\"15\"}"));

        // A non-numeric id leaves getId null.
        assertNull(rate.getId());
        // For 15000 m, 1 km is free, the next 10 km at 20 make 200 and the last 4 km at 15 make
        // 60, for 260 in all. For 4000 m, 3 km at 20 make 60.
        assertEquals(0, new BigDecimal("260").compareTo(TaxCounter.calcDistanceAmount(15000, rate)));
        assertEquals(0, new BigDecimal("60").compareTo(TaxCounter.calcDistanceAmount(4000, rate)));
    }
}
