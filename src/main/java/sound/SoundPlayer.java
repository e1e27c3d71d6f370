package sound;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.prefs.AppPrefs;
import su.zenlebex.client.App;

/**
 * Plays the app's notification sounds, each chosen by a preference key.
 */
public class SoundPlayer {

	/** The preference keys that hold a sound: those whose default is a raw sound resource. */
	public static final List<String> soundKeys = new ArrayList<>();

	static {
		for (Object e : AppPrefs.getDefaults().entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
			if (entry.getValue() instanceof Integer) {
				soundKeys.add((String) entry.getKey());
			}
		}
	}

	/**
	 * The URI of the sound the setting under key names: "default" is the system notification
	 * sound, an unset key its raw resource default.
	 */
	public static String resolveSoundUri(Context context, String key) {
		SharedPreferences prefs = App.getPreferencesFor(context);
		String value = prefs == null ? null : prefs.getString(key, null);
		if ("default".equals(value)) {
			return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
		}
		if (value != null && !value.isEmpty()) {
			return value;
		}
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + AppPrefs.getDefaults().get(key);
	}
}
