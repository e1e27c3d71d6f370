package money;

import android.content.Context;

import java.math.BigDecimal;

import app.support.LocaleUtil;
import su.zenlebex.client.App;
import utils.CurrencySettings;
import utils.MoneyFormatter;

/**
 * Formats money amounts in the app's language and the currency of the settings.
 */
public final class MoneyFormat {

	private MoneyFormat() {
	}

	public static CurrencySettings getCurrencySettings(Context context) {
		return CurrencySettings.from(App.getPreferencesFor(context));
	}

	public static MoneyFormatter getFormatter(Context context) {
		return new MoneyFormatter(LocaleUtil.getLocale(), getCurrencySettings(context));
	}

	public static String format(Context context, Number amount, boolean withCurrency) {
		return getFormatter(context).format(new BigDecimal(amount.toString()), withCurrency);
	}

	/** A text amount from the server; text that is no number is shown as it is. */
	public static String format(Context context, String amount, boolean withCurrency) {
		try {
			return format(context, new BigDecimal(amount.trim()), withCurrency);
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	public static String format(Context context, String amount) {
		return format(context, amount, true);
	}
}
