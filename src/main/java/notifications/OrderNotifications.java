package notifications;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Order;

/**
 * The offer of an order on the "INCOMING_ORDERS" channel, counting down to its deadline, with a
 * Dismiss action that the service handles as "order.dismiss".
 */
public final class OrderNotifications {

	private static final String TAG = "order";

	private OrderNotifications() {
	}

	/** timeout is the deadline in epoch ms; mode 2 is a next order, taken while on an order. */
	public static void show(Service service, Order order, long timeout, int mode) {
		int id = order.getId();
		Intent dismiss = new Intent(service, service.getClass()).setAction("order.dismiss").putExtra("order.order_id", id);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "INCOMING_ORDERS")
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentTitle(service.getString(mode == 2 ? R.string.order_next_title : R.string.order_offer_title))
				.setContentText(order.describe(service))
				.setCategory(NotificationCompat.CATEGORY_CALL)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(StatusNotification.openApp(service))
				.addAction(0, service.getString(R.string.order_dismiss), PendingIntent.getService(service, id, dismiss,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		long left = timeout - System.currentTimeMillis();
		if (left > 0) {
			builder.setWhen(timeout).setUsesChronometer(true).setChronometerCountDown(true).setTimeoutAfter(left);
		}
		NotificationManagerCompat.from(service).notify(TAG, id, builder.build());
	}

	public static void cancel(Context context, Integer orderId) {
		NotificationManagerCompat.from(context).cancel(TAG, orderId);
	}
}
