/*
 * Checks MoneyFormat with the default currency setting and then with a custom one. It covers whole
 * and fractional amounts, rounding, text that is not a number, and a string amount with spaces
 * around it.
 */
package money;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import su.zenlebex.client.App;

@RunWith(RobolectricTestRunner.class)
public class MoneyFormatTest {

	@Test
	public void formatsWholeAndFractionalAmountsWithTheCurrency() {
		Context context = RuntimeEnvironment.getApplication();

		// 150.00 has no fractional part, so it prints as "150" followed by the ruble sign from the
		// default setting.
		assertEquals("150 \u20bd", MoneyFormat.format(context, new BigDecimal("150.00"), true));
		assertEquals("123.50", MoneyFormat.format(context, 123.5, false));
		// 0.005 rounds up to 0.01.
		assertEquals("0.01", MoneyFormat.format(context, 0.005, false));
		// text from the server that is no number stays as it is
		assertEquals("by meter", MoneyFormat.format(context, "by meter", true));

		// a setting that is no known code is the symbol itself
		App.getPreferencesFor(context).edit().putString("currency", "$").commit();
		// The padded string " 7 " is formatted as 7, and "$" is used as the symbol.
		assertEquals("7 $", MoneyFormat.format(context, " 7 "));
	}
}
