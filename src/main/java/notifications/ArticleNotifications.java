package notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import records.ArticleRecord;
import su.zenlebex.client.R;

/**
 * A new article from the dispatch service, on the "ADS" channel.
 */
public final class ArticleNotifications {

	private ArticleNotifications() {
	}

	public static void show(Context context, ArticleRecord article) {
		NotificationManagerCompat.from(context).notify("article", article.id, new NotificationCompat.Builder(context, "ADS")
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(article.title)
				.setContentIntent(StatusNotification.openApp(context))
				.setAutoCancel(true)
				.build());
	}
}
