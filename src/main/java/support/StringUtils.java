/*
 * Collects null-tolerant string checks, ISO date conversion, duration formatting and asset
 * template filling; several methods are aliases that forward to another. Templates flow from
 * render to loadTemplate: a JSON object's top-level keys become {{key}} placeholders, which are
 * replaced in an asset read through AssetUtils with the application context.
 */
package support;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.support.AssetUtils;
import su.zenlebex.client.App;

/**
 * String helpers shared by the app.
 */
public final class StringUtils {

	private static final String ASSETS = "assets/";

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyString(String s) {
		return isEmpty(s);
	}

	public static boolean isBlank(CharSequence s) {
		// Text that is only whitespace counts as blank, so "  " is blank but not empty.
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isEmptyText(CharSequence s) {
		return isBlank(s);
	}

	public static boolean isValid(String s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean areEqual(String a, String b) {
		return equals(a, b);
	}

	/** Parses an ISO 8601 date; null or "" give null. */
	public static Date emptyToNull(String isoDate) {
		// Joda's DateTime parses the ISO text; malformed text throws IllegalArgumentException
		// rather than giving null.
		return isEmpty(isoDate) ? null : new DateTime(isoDate).toDate();
	}

	public static String toIsoDate(Date date) {
		return date == null ? null : TimeUtils.toIso(date.getTime());
	}

	public static String formatDate(Date date) {
		return toIsoDate(date);
	}

	public static String join(Iterable<?> items, String separator) {
		return TextUtils.join(separator, items);
	}

	public static int parseId(Object id) {
		// String.valueOf turns null into "null", so a null id throws NumberFormatException, as
		// does any text that is not an integer.
		return Integer.parseInt(String.valueOf(id).trim());
	}

	public static String getString(int resId) {
		return App.getAppContext().getString(resId);
	}

	public static String getResString(int resId) {
		return getString(resId);
	}

	/** H:MM:SS. */
	public static String formatDuration(int seconds) {
		return formatDuration(seconds, true, true, true);
	}

	/**
	 * Shows the chosen units, separated by ':'; the first unit shown takes the whole of the
	 * larger ones, e.g. 3725 s without hours is "62:05".
	 */
	public static String formatDuration(int seconds, boolean hours, boolean minutes, boolean secs) {
		// The sign is taken from the input and the magnitude is handled as a long, so
		// Integer.MIN_VALUE does not overflow in Math.abs.
		StringBuilder out = new StringBuilder(seconds < 0 ? "-" : "");
		long rest = Math.abs((long) seconds);
		long[] units = {3600, 60, 1};
		boolean[] shown = {hours, minutes, secs};
		boolean first = true;
		for (int i = 0; i < units.length; i++) {
			if (!shown[i]) continue;
			// Units after the first wrap at 60. For 3725 s with all units shown: 3725/3600 = 1,
			// then 3725/60%60 = 2, then 3725%60 = 5, giving "1:02:05".
			long value = first ? rest / units[i] : rest / units[i] % 60;
			out.append(first ? String.valueOf(value) : String.format(Locale.US, ":%02d", value));
			first = false;
		}
		return out.toString();
	}

	public static String formatInterval(long millis, boolean hours, boolean minutes, boolean secs) {
		// Milliseconds are truncated to whole seconds first, so 1999 ms formats as "0:00:01".
		return formatDuration((int) (millis / 1000), hours, minutes, secs);
	}

	/** Like formatDuration, but hours wrap at a day: the caller shows the days. */
	public static String formatTime(int seconds, boolean hours, boolean minutes, boolean secs) {
		// For example, 90061 s becomes 3661 and formats as "1:01:01".
		return formatDuration(seconds % 86400, hours, minutes, secs);
	}

	/**
	 * Reads a template from the app's assets ("assets/..." paths) and fills its {{name}}
	 * placeholders from params. Returns null when there is no such asset.
	 */
	public static String loadTemplate(String assetPath, Map params) {
		// The assets/ prefix is stripped, so "assets/a.html" and "a.html" read the same asset.
		String path = assetPath.startsWith(ASSETS) ? assetPath.substring(ASSETS.length()) : assetPath;
		String text = AssetUtils.readAsset(path, App.getAppContext());
		if (text == null) return null;
		for (Object o : params.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// Each entry replaces every occurrence of its placeholder. Placeholders with no entry
			// stay as {{name}} in the output, and a null value becomes "null".
			text = text.replace("{{" + e.getKey() + "}}", String.valueOf(e.getValue()));
		}
		return text;
	}

	/** Fills the template's {{name}} placeholders from the top-level values of a JSON object. */
	public static String render(String templatePath, String json) throws JSONException {
		// Invalid JSON throws JSONException before any asset is read.
		JSONObject values = new JSONObject(json);
		Map<String, Object> params = new HashMap<>();
		for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// values.get keeps nested objects and arrays as JSON values, which String.valueOf
			// later writes out as JSON text.
			params.put(key, values.get(key));
		}
		return loadTemplate(templatePath, params);
	}

	public static String fillTemplate(String templatePath, String json) throws JSONException {
		return render(templatePath, json);
	}
}
