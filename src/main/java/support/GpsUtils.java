/*
 * Checks whether the GPS provider is on and measures how old a location fix is.
 */
package support;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * GPS provider state and the age of location fixes.
 */
public final class GpsUtils {

	private GpsUtils() {
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager counts as GPS being off.
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Milliseconds since the fix was taken, on the elapsed-realtime clock. */
	public static long getAge(Location location) {
		// Both times come from the same monotonic clock, so a wall-clock change does not skew the
		// age. Dividing nanoseconds by 1,000,000 gives milliseconds, so 2,500,000,000 ns becomes
		// 2500.
		return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
	}
}
