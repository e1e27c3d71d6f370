package support;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * GPS provider state and the age of a location fix.
 */
public final class GpsUtils {

	private GpsUtils() {
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Milliseconds since the fix was taken, by the elapsed-realtime clock when the fix has it. */
	public static long getAge(Location location) {
		if (location.getElapsedRealtimeNanos() > 0) {
			return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
		}
		return System.currentTimeMillis() - location.getTime();
	}
}
