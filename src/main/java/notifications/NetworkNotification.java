package notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import su.zenlebex.client.R;

/**
 * Tells the driver, on the "ALERT" channel, while the device has no network.
 */
public final class NetworkNotification {

	static final int ID = 2;

	private NetworkNotification() {
	}

	public static void onAvailable(Context context) {
		NotificationManagerCompat.from(context).cancel(ID);
	}

	public static void onUnavailable(Context context) {
		NotificationManagerCompat.from(context).notify(ID, new NotificationCompat.Builder(context, "ALERT")
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.network_unavailable))
				.setContentIntent(StatusNotification.openApp(context))
				.setOnlyAlertOnce(true)
				.build());
	}
}
