package location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.support.Logger;
import su.zenlebex.client.model.GpsSatellite;

/**
 * Reports when the GNSS engine starts and stops and which satellites it sees (API 24 and up).
 */
public class GnssStatusMonitor {

	public interface Listener {
		void onGnssStarted();

		void onGnssStopped();

		/** A list of GpsSatellite, one per satellite in view. */
		void onSatellitesChanged(List satellites);
	}

	private final LocationManager manager;
	private final Listener listener;
	private GnssStatus.Callback callback;

	public GnssStatusMonitor(Context context, Listener listener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
	}

	public void start() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || callback != null) {
			return;
		}
		GnssStatus.Callback statusCallback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGnssStarted();
			}

			@Override
			public void onStopped() {
				listener.onGnssStopped();
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				List<GpsSatellite> satellites = new ArrayList<>();
				for (int i = 0; i < status.getSatelliteCount(); i++) {
					GpsSatellite satellite = new GpsSatellite();
					satellite.setId(status.getSvid(i));
					satellite.setUsedInFix(status.usedInFix(i));
					satellite.setSignalToNoiseRatio(status.getCn0DbHz(i));
					satellites.add(satellite);
				}
				listener.onSatellitesChanged(satellites);
			}
		};
		try {
			if (manager.registerGnssStatusCallback(statusCallback, new Handler(Looper.getMainLooper()))) {
				callback = statusCallback;
			}
		} catch (SecurityException e) {
			Logger.warn("GnssStatusMonitor", "No location permission");
		}
	}

	public void stop() {
		if (callback != null) {
			manager.unregisterGnssStatusCallback(callback);
			callback = null;
		}
	}
}
