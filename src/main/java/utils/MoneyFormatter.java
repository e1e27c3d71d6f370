/*
 * Formats a BigDecimal amount with locale-aware decimal formats. It rounds the amount to cents and
 * then picks a whole-number pattern or a two-decimal pattern. When asked, it appends the currency
 * symbol from CurrencySettings after a space.
 */
package utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts: whole amounts without decimals, others with two ("150", "123.50"), and the
 * currency symbol after them when asked.
 */
public class MoneyFormatter {

	private final DecimalFormat whole;
	private final DecimalFormat fraction;
	private final CurrencySettings currency;

	public MoneyFormatter(Locale locale, CurrencySettings currency) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		// Both patterns use the locale's symbols, so the decimal separator follows the locale; a
		// comma locale prints "123,50".
		this.whole = new DecimalFormat("0", symbols);
		this.fraction = new DecimalFormat("0.00", symbols);
		this.currency = currency;
	}

	public String format(BigDecimal amount, boolean withCurrency) {
		// HALF_UP to two places: 0.005 becomes 0.01 and 2.345 becomes 2.35. A null amount throws
		// here.
		BigDecimal rounded = amount.setScale(2, RoundingMode.HALF_UP);
		// The whole pattern is used when nothing is left after the point: 150.00 strips to a scale
		// of -1 and prints "150", while 123.50 strips to a scale of 1 and prints "123.50". Zero is
		// checked on its own so that 0.00 prints "0".
		String text = rounded.signum() == 0 || rounded.stripTrailingZeros().scale() <= 0
				? whole.format(rounded) : fraction.format(rounded);
		return withCurrency ? text + " " + currency.symbol : text;
	}
}
