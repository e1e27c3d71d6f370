package notifications;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import su.zenlebex.client.R;

/**
 * The ongoing notification of the running service, on the "SKAT" channel; it keeps the service in
 * the foreground.
 */
public final class StatusNotification {

	static final int ID = 1;

	private StatusNotification() {
	}

	/** Puts the service in the foreground with the notification. */
	public static void show(Service service) {
		service.startForeground(ID, build(service));
	}

	public static void update(Service service) {
		NotificationManagerCompat.from(service).notify(ID, build(service));
	}

	public static void cancel(Service service) {
		NotificationManagerCompat.from(service).cancel(ID);
	}

	static PendingIntent openApp(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return launch == null ? null : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
	}

	private static android.app.Notification build(Service service) {
		return new NotificationCompat.Builder(service, "SKAT")
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(service.getString(R.string.status_notification_text))
				.setContentIntent(openApp(service))
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.build();
	}
}
