package notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import su.zenlebex.client.R;

/**
 * Notifications for the pushes the dispatch service sends through Firebase.
 */
public final class PushNotifications {

	private PushNotifications() {
	}

	/** A news push on the "PUSH" channel: its notification part, else "title" and "body" of its data. */
	public static void show(Context context, RemoteMessage message) {
		RemoteMessage.Notification notification = message.getNotification();
		Map<String, String> data = message.getData();
		String title = notification != null ? notification.getTitle() : data.get("title");
		String body = notification != null ? notification.getBody() : data.get("body");
		post(context, "push", String.valueOf(message.getMessageId()).hashCode(), "PUSH",
				title != null ? title : context.getString(R.string.app_name), body);
	}

	/** The reserved time of a pre-order, on the "IMPORTANT.PRE_ORDER" channel. */
	public static void show(Context context, Integer orderId, String date) {
		post(context, "reservation", orderId, "IMPORTANT.PRE_ORDER", context.getString(R.string.app_name),
				context.getString(R.string.reservation_text, orderId, date));
	}

	private static void post(Context context, String tag, int id, String channel, String title, String text) {
		NotificationManagerCompat.from(context).notify(tag, id, new NotificationCompat.Builder(context, channel)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(StatusNotification.openApp(context))
				.setAutoCancel(true)
				.build());
	}
}
