/*
 * Forwards every call to android.util.Log at one of four levels; the long-named methods delegate
 * to the short ones. Messages pass through String.valueOf, so a null message is logged as "null".
 */
package app.support;

import android.util.Log;

/**
 * Static wrapper over android.util.Log, under the several names the callers use.
 */
public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		w(tag, msg);
	}

	public static void warning(String tag, String msg) {
		w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, Throwable t) {
		// The throwable's toString becomes the message, and its stack trace is logged with it.
		Log.e(tag, String.valueOf(t), t);
	}

	public static void severe(String tag, String msg) {
		e(tag, msg);
	}

	public static void exception(String tag, Throwable t) {
		error(tag, t);
	}
}
