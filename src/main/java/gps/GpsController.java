/*
 * Posts each message as a notification keyed by a caller-chosen id and records that id in a set.
 * The set lets setEnabled hide every shown notification at once. All methods that touch the set
 * are synchronized, so the service may call them from different threads. The stored mode decides
 * whether an alert sound accompanies each message.
 */
package gps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;

import broadcast.StateBroadcaster;
import sound.SoundPlayer;
import su.zenlebex.client.R;

/**
 * Shows the service's messages to the driver as notifications on the "ALERT" channel, each with a
 * Hide action that the service handles as "notify.hide".
 */
public class GpsController {

	private final Service service;
	private final SoundPlayer soundPlayer;
	private final Set<Integer> shown = new HashSet<>();
	private boolean enabled = true;
	private int mode;

	public GpsController(Service service, StateBroadcaster stateBroadcaster, SoundPlayer soundPlayer) {
		this.service = service;
		this.soundPlayer = soundPlayer;
	}

	/** Mode 0 plays the alert sound with each message; other modes show messages silently. */
	public void applyMode(int mode) {
		this.mode = mode;
	}

	/** While disabled no message is shown; disabling hides those shown. */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			// Iterates over a copy because hideNotification removes from shown, which would break
			// iteration over the live set.
			for (Integer id : new HashSet<>(shown)) {
				hideNotification(id);
			}
		}
	}

	/** Shows the text under the id, replacing an earlier message with the same id. */
	public synchronized void showError(int id, String text) {
		if (!enabled) {
			return;
		}
		Intent hide = new Intent(service, service.getClass()).setAction("notify.hide").putExtra("notify.id", id);
		// Using the id as the request code keeps one hide intent per message; with a shared code,
		// FLAG_UPDATE_CURRENT would overwrite the id extra of other messages.
		PendingIntent hideIntent = PendingIntent.getService(service, id, hide,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "ALERT")
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setSilent(true)
				.setDeleteIntent(hideIntent)
				.addAction(0, service.getString(R.string.notification_hide), hideIntent);
		Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
		// If the package has no launch intent, tapping the notification opens nothing.
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(service, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		NotificationManagerCompat.from(service).notify(id, builder.build());
		shown.add(id);
		if (mode == 0) {
			soundPlayer.play("sound:alert");
		}
	}

	public synchronized void hideNotification(int id) {
		NotificationManagerCompat.from(service).cancel(id);
		shown.remove(id);
	}
}
