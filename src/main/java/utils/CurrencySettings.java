/*
 * Holds the currency code from preferences and the symbol shown next to amounts, which is the
 * ruble sign for the ruble codes and otherwise the setting's own text.
 */
package utils;

import android.content.SharedPreferences;

/**
 * The currency amounts are shown in, from the "currency" setting: a code ("rur") or the symbol
 * itself.
 */
public class CurrencySettings {

	public final String code;
	public final String symbol;

	public CurrencySettings(String code) {
		this.code = code;
		// "rur" or "rub" in any letter case becomes the ruble sign; anything else, such as "$", is
		// shown unchanged.
		this.symbol = "rur".equalsIgnoreCase(code) || "rub".equalsIgnoreCase(code) ? "\u20bd" : code;
	}

	public static CurrencySettings from(SharedPreferences prefs) {
		// With no preferences, or no "currency" key, the code falls back to "rur".
		return new CurrencySettings(prefs == null ? "rur" : prefs.getString("currency", "rur"));
	}
}
