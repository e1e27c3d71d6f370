/*
 * Converts epoch milliseconds into the protocol's two time forms: an ISO 8601 string in the
 * device's default zone, and whole Unix seconds.
 */
package support;

import org.joda.time.DateTime;

/**
 * Time conversions for the server protocol.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** ISO 8601 with the device's offset, e.g. "2024-05-01T12:30:00.000+03:00". */
	public static String toIso(long millis) {
		return new DateTime(millis).toString();
	}

	public static long toUnixSeconds(long millis) {
		// Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
		return millis / 1000;
	}
}
