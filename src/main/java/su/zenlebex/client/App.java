package su.zenlebex.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import prefs.SharedPreferencesProvider;
import sound.SoundPlayer;
import app.support.LocaleUtil;
import support.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Preferences are read from the file named by prefsName through SharedPreferencesProvider, not
 * from the framework default file.
 */
public class App extends MultiDexApplication {

	public static String prefsName = "DEFAULT";

	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Returns null until onCreate has stored the application context.
	 */
	public static SharedPreferences getDefaultPreferences() {
		return getNamedPreferences(prefsName);
	}

	public static SharedPreferences getPreferencesFor(Context context) {
		if (context == null) {
			return null;
		}
		return SharedPreferencesProvider.get(context, prefsName);
	}

	public static SharedPreferences getNamedPreferences(String name) {
		if (getAppContext() == null) {
			return null;
		}
		return SharedPreferencesProvider.get(getAppContext(), name);
	}

	/**
	 * Migration 1 rewrites every sound key holding the system notification sound URI to "default".
	 * The counter is written on every call, even when no step ran.
	 */
	public synchronized void migrateSoundSettings(SharedPreferences prefs) {
		int lastMigration = prefs.getInt("lastMigration", 0);
		if(lastMigration< 1) {
			SharedPreferences.Editor e = prefs.edit();
			for (final String key: (List<String>) SoundPlayer.soundKeys) {
				String soundId = prefs.getString(key, null);
				if (!StringUtils.isEmpty(soundId)) {
					if (soundId.equals("content://settings/system/notification_sound")) {
						e.putString(key, "default");
					}
				}
			}
			e.apply();
			lastMigration = 1;
		}
		prefs.edit().putInt("lastMigration", lastMigration).apply();
	}

	/**
	 * Copies only Boolean and String values from the framework default preferences into the named
	 * file, replacing what it held. Values of any other type are dropped. The "migrated" flag
	 * lives in the old file and is committed only after the copy, so an interrupted copy repeats
	 * on the next start.
	 */
	public synchronized void migratePreferences() {
		SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (oldPrefs.getBoolean("migrated", false)) {
			return;
		}

		SharedPreferences newPrefs = getDefaultPreferences();
		Map<String, ?> values = oldPrefs.getAll();
		SharedPreferences.Editor editor = newPrefs.edit();
		editor.clear();
		for (String key: values.keySet()) {
			Object v = values.get(key);
			if (v instanceof Boolean) {
				editor.putBoolean(key, (Boolean) v);
			} else if (v instanceof String) {
				editor.putString(key, (String) v);
			}
		}
		editor.commit();
		SharedPreferences.Editor editor2 = oldPrefs.edit();
		editor2.putBoolean("migrated", true);
		editor2.commit();
	}

	/**
	 * Called when the system configuration has changed. Re-applies the
	 * application locale to the base context.
	 *
	 * @param newConfig The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtil.refreshLocale(getBaseContext());
	}

	/**
	 * Called when the application is starting, before any other application
	 * objects have been created.  Implementations should be as quick as
	 * possible (for example using lazy initialization of state) since the time spent
	 * in this function directly impacts the performance of starting the first
	 * activity, service, or receiver in a process.
	 * If you override this method, be sure to call super.onCreate().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the migrations, because getDefaultPreferences returns null while this
		// is unset.
		appContext = getBaseContext();
		migratePreferences();
		SharedPreferences prefs = getDefaultPreferences();
		// Runs after migratePreferences so it sees the copied sound keys.
		migrateSoundSettings(prefs);
		LocaleUtil.applyLocale(this, prefs.getString("locale", LocaleUtil.getSystemLocale(this)));
	}

	/**
	 * This is called when the overall system is running low on memory,
	 * and would like actively running processes to tighten their belts.
	 * Implementations should try to release all possible memory
	 * resources that they can, including unneeded caches or other
	 * dynamic allocations, to try to reduce their overall footprint.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * This method is for use in emulated process environments.  It will
	 * never be called on a production Android device, where processes are
	 * removed by simply killing them; no user code (including this callback)
	 * is executed when doing so.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
