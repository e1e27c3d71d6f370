package notifications;

import android.content.Context;

import su.zenlebex.client.R;

/**
 * Notification ids and texts for errors the service reports.
 */
public final class ErrorMessages {

	private ErrorMessages() {
	}

	/** The id the error is shown under: the payload's number, one message per kind of error. */
	public static int getId(String payload, int code) {
		return Integer.parseInt(payload);
	}

	/** The error's own message, or a general one when it has none. */
	public static String getText(Context context, int errId, String message) {
		return message == null || message.isEmpty() ? context.getString(R.string.error_unknown, errId) : message;
	}
}
