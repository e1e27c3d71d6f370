/*
 * Holds the app-wide Locale in a static field and pushes it into the JVM default and a context's
 * resources. Every apply entry ends in applyLocale, which maps the setting to a Locale and then
 * calls refreshLocale. refreshLocale on its own reapplies the stored choice.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import su.zenlebex.client.App;

/**
 * Applies the interface language chosen in the "locale" setting ("system" follows the device).
 */
public final class LocaleUtil {

	/**
	 * Captured once at class load, before anything here calls Locale.setDefault, so later default
	 * changes do not alter what "system" means.
	 */
	private static final Locale systemLocale = Locale.getDefault();
	private static Locale locale = systemLocale;

	private LocaleUtil() {
	}

	public static Locale getLocale() {
		return locale;
	}

	public static String getSystemLocale(Context context) {
		return systemLocale.getLanguage();
	}

	public static String getDefault(Context context) {
		return getSystemLocale(context);
	}

	public static String getDefaultLocale(Context context) {
		return getSystemLocale(context);
	}

	/** Applies the locale that the app's preferences name. */
	public static void apply(Context context) {
		SharedPreferences prefs = App.getPreferencesFor(context);
		// Without preferences, null is passed on, and applyLocale treats null as the device
		// language.
		apply(context, prefs == null ? null : prefs.getString("locale", getDefault(context)));
	}

	public static void apply(Context context, String language) {
		applyLocale(context, language);
	}

	public static void applyLocale(Context context, String language) {
		// Null, empty or "system" give the captured device locale. Any other text is taken as a
		// language code, so "de" gives new Locale("de").
		locale = language == null || language.isEmpty() || "system".equals(language)
				? systemLocale : new Locale(language);
		refreshLocale(context);
	}

	/** Sets the current locale on the context's resources again, after a configuration change. */
	@SuppressWarnings("deprecation")
	public static void refreshLocale(Context context) {
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		// A copy of the configuration is changed and then written back with updateConfiguration,
		// which changes this context's Resources.
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
