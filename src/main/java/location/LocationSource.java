package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.support.Logger;

/**
 * Location updates from the device's GPS and network providers, passed to one listener on the
 * main thread.
 */
public class LocationSource implements LocationListener {

	public interface Listener {
		void onLocationChanged(Location location);

		void onLocationError(int code);
	}

	/** The app may not read the location. */
	public static final int ERROR_NO_PERMISSION = 2;
	/** The GPS provider was switched off. */
	public static final int ERROR_GPS_DISABLED = 3;

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager manager;
	private final Listener listener;

	LocationSource(Context context, Listener listener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
	}

	/** Requests updates from every provider the device has, at most one per minTime ms each. */
	public void start(long minTime) {
		for (String provider : PROVIDERS) {
			if (!manager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				manager.requestLocationUpdates(provider, minTime, 0f, this, Looper.getMainLooper());
			} catch (SecurityException e) {
				Logger.warn("LocationSource", "No location permission for " + provider);
				listener.onLocationError(ERROR_NO_PERMISSION);
				return;
			}
		}
	}

	public void stop() {
		manager.removeUpdates(this);
	}

	/** Starts the updates (one a second at most, as the service asks) or stops them. */
	public void setEnabled(boolean enabled) {
		if (enabled) {
			start(1000L);
		} else {
			stop();
		}
	}

	/** The provider's last known fix, or null when there is none or no permission. */
	public Location getLastKnown(String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			listener.onLocationError(ERROR_GPS_DISABLED);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
