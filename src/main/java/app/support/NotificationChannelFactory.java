/*
 * Builds a NotificationChannel in three forms: plain, with a sound, or with a sound and a
 * vibration flag. Each form hands its channel to NotificationManager. The private builders stack,
 * so every channel gets its description and every sound channel the same notification audio
 * attributes. For an existing id, createNotificationChannel updates only the name and description,
 * so a new sound or vibration setting does not take effect there.
 */
package app.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.annotation.RequiresApi;

/**
 * Creates (or renames) one notification channel. API 26+.
 */
@RequiresApi(26)
public final class NotificationChannelFactory {

	private NotificationChannelFactory() {
	}

	public static void create(Context context, String id, String name, String description, int importance) {
		register(context, channel(id, name, description, importance));
	}

	public static void createWithSound(Context context, String id, String name, String description, int importance, Uri sound) {
		register(context, soundChannel(id, name, description, importance, sound));
	}

	/** Like createWithSound; vibrate also turns on vibration. */
	public static void createWithSoundAndFlag(Context context, String id, String name, String description, int importance, Uri sound, boolean vibrate) {
		NotificationChannel channel = soundChannel(id, name, description, importance, sound);
		// Vibration is set before register, because the app cannot change it once the channel
		// exists.
		channel.enableVibration(vibrate);
		register(context, channel);
	}

	private static NotificationChannel channel(String id, String name, String description, int importance) {
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		channel.setDescription(description);
		return channel;
	}

	private static NotificationChannel soundChannel(String id, String name, String description, int importance, Uri sound) {
		NotificationChannel channel = channel(id, name, description, importance);
		// With these attributes, the system plays the sound as a notification tone.
		channel.setSound(sound, new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build());
		return channel;
	}

	private static void register(Context context, NotificationChannel channel) {
		context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
	}
}
