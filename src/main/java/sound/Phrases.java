/*
 * Static lookup of the spoken trip phrases: the three fixed lines are string resources read in the
 * context's locale, and the fare text comes from MoneyFormat.
 */
package sound;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import money.MoneyFormat;
import su.zenlebex.client.R;

/**
 * The voice phrases of a trip: the greeting, the fare and the thanks. No recordings ship with the
 * app, so each phrase is text for the speech engine (app.support.MessageSound).
 */
public final class Phrases {

	private Phrases() {
	}

	public static String getHelloPhrase(Context context) {
		return context.getString(R.string.phrase_hello);
	}

	public static String getPricePhrase(Context context) {
		return context.getString(R.string.phrase_price);
	}

	/** The amount in the app's currency, e.g. "350 ₽". */
	public static List<String> getAmountPhrases(Context context, double amount) {
		// Always a one-element immutable list holding the formatted amount.
		return Collections.singletonList(MoneyFormat.format(context, amount, true));
	}

	public static String getThanksPhrase(Context context) {
		return context.getString(R.string.phrase_thanks);
	}
}
