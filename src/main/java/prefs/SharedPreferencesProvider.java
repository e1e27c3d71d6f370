package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the app's named preference files.
 */
public final class SharedPreferencesProvider {

	private SharedPreferencesProvider() {
	}

	public static SharedPreferences get(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
