package sound;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.prefs.AppPrefs;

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
}
