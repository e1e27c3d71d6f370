/*
 * Checks the LocationSource that LocationSources.create builds. A GPS fix simulated through
 * Robolectric's LocationManager reaches the listener without any error. GpsUtils.getAge then
 * measures its age on the elapsed-realtime clock. After stop, a further fix no longer arrives.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import support.GpsUtils;

@RunWith(RobolectricTestRunner.class)
public class LocationSourceTest {

	@Test
	public void gpsFixReachesListenerAndAgesIntoStale() {
		Application app = RuntimeEnvironment.getApplication();
		// Fine location permission is granted before the source is created and started.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		List<Location> fixes = new ArrayList<>();
		List<Integer> errors = new ArrayList<>();
		LocationSource source = LocationSources.create(app, new LocationSource.Listener() {
			@Override
			public void onLocationChanged(Location location) {
				fixes.add(location);
			}

			@Override
			public void onLocationError(int code) {
				errors.add(code);
			}
		});
		source.start(1000L);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		// The fix is stamped with both wall time and elapsed realtime; the age checks below follow
		// the elapsed one.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation only hands the fix on to callbacks, and idling the main looper runs
		// them.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, fixes.size());
		assertEquals(55.75, fixes.get(0).getLatitude(), 1e-9);
		assertTrue(errors.isEmpty());
		// A fresh fix is well under 15 000 ms old.
		assertTrue(GpsUtils.getAge(fixes.get(0)) < 15000L);

		// the service drops a fix older than its limit (15 s): the age follows the elapsed clock
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		// Advancing the shadow clock by 20 s raises the age to at least 20 000 ms without any new
		// fix.
		assertTrue(GpsUtils.getAge(fixes.get(0)) >= 20000L);

		source.stop();
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// After stop the same fix is simulated again, yet the listener still holds only one.
		assertEquals(1, fixes.size());
	}
}
