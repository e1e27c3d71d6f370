/*
 * A static helper with no instances that ties an activity's hardware volume keys to the
 * notification audio stream.
 */
package setup;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Window setup shared by the app's activities.
 */
public final class ActivitySetup {

	private ActivitySetup() {
	}

	/** The volume keys set the notification stream, the one the app's sounds play on. */
	public static void apply(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}
}
