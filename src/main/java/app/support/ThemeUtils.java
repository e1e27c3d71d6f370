/*
 * Maps the "theme" preference to one of three styles and reads single attributes from that style,
 * not from an activity's current theme. Colours and sizes follow one pattern: read from the chosen
 * style, then, with fallback, read again from the default style if the value is 0. The CSS helpers
 * build on this, giving six hex digits or dp-based pixels.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.Locale;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

/**
 * Reads the theme the "theme" setting chooses and the values of its attributes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style of the chosen theme: "light", "contrast", anything else the default (dark). */
	public static int getThemeId(Context context) {
		SharedPreferences prefs = App.getPreferencesFor(context);
		// No preferences, or no "theme" key, both give "dark", which falls to the default branch.
		String theme = prefs == null ? "dark" : prefs.getString("theme", "dark");
		switch (theme) {
			case "light":
				return R.style.SkatTheme_Light;
			case "contrast":
				return R.style.SkatTheme_Contrast;
			default:
				return R.style.SkatTheme_Default;
		}
	}

	/** Equal for themes built from the same styles. */
	public static int getThemeId(Resources.Theme theme) {
		return theme.hashCode();
	}

	/** The chosen theme, built on the application's resources. */
	public static Resources.Theme getAppTheme() {
		Context context = App.getAppContext();
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(getThemeId(context), true);
		return theme;
	}

	public static int resolveColor(Context context, int attr) {
		return resolveColor(context, attr, false);
	}

	/** With fallback, a colour the chosen theme leaves unset (0) comes from the default theme. */
	public static int resolveColor(Context context, int attr, boolean fallback) {
		int color = readColor(context, getThemeId(context), attr);
		// 0 is the unset marker, so a colour that really is 0 (transparent black) in the chosen
		// theme is also replaced.
		if (fallback && color == 0) {
			color = readColor(context, R.style.SkatTheme_Default, attr);
		}
		return color;
	}

	public static float getDimension(Context context, int attr) {
		return getDimension(context, attr, false);
	}

	/** In pixels; with fallback, a size the chosen theme leaves unset comes from the default theme. */
	public static float getDimension(Context context, int attr, boolean fallback) {
		float size = readDimension(context, getThemeId(context), attr);
		if (fallback && size == 0) {
			size = readDimension(context, R.style.SkatTheme_Default, attr);
		}
		return size;
	}

	/** A colour for CSS: "#RRGGBB". */
	public static String getAttrColor(int attr) {
		// Masking with 0xFFFFFF drops alpha, so 0x80FF0000 becomes "#FF0000".
		return String.format("#%06X", resolveColor(App.getAppContext(), attr, true) & 0xFFFFFF);
	}

	/** A size for CSS, in CSS pixels (dp): "16px". */
	public static String getAttrSize(Context context, int attr) {
		float density = context.getResources().getDisplayMetrics().density;
		// Dividing by density turns pixels into dp: 48 px at density 3 gives "16px". Locale.US
		// keeps the digits ASCII in every app locale.
		return String.format(Locale.US, "%.0fpx", getDimension(context, attr, true) / density);
	}

	private static int readColor(Context context, int style, int attr) {
		TypedArray ta = context.obtainStyledAttributes(style, new int[] {attr});
		int color = ta.getColor(0, 0);
		// The TypedArray is returned to its pool at once, before it can be reused.
		ta.recycle();
		return color;
	}

	private static float readDimension(Context context, int style, int attr) {
		TypedArray ta = context.obtainStyledAttributes(style, new int[] {attr});
		float size = ta.getDimension(0, 0f);
		ta.recycle();
		return size;
	}
}
