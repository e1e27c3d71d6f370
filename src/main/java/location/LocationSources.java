package location;

import android.content.Context;

/**
 * Creates the location source the service listens to.
 */
public final class LocationSources {

	private LocationSources() {
	}

	public static LocationSource create(Context context, LocationSource.Listener listener) {
		return new LocationSource(context.getApplicationContext(), listener);
	}
}
