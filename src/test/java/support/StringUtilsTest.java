/*
 * Checks StringUtils duration and interval formatting under its three unit flags, and the loading
 * of text templates by asset path.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void formatsDurationsInTheChosenUnits() {
		// 3725 s is 1 h, 2 min and 5 s, which gives "1:02:05".
		assertEquals("1:02:05", StringUtils.formatDuration(3725));
		// without hours the minutes take them in
		assertEquals("62:05", StringUtils.formatDuration(3725, false, true, true));
		// With the last flag off, the seconds are dropped: 1 h 2 min gives "1:02".
		assertEquals("1:02", StringUtils.formatDuration(3725, true, true, false));
		// formatInterval takes milliseconds and keeps the sign: -65000 ms is -65 s, which gives
		// "-1:05". Below, formatTime with 25 h removes the whole day and shows the remaining 1 h
		// as "1:00".
		assertEquals("-1:05", StringUtils.formatInterval(-65000, false, true, true));
		// formatTime leaves whole days to the caller
		assertEquals("1:00", StringUtils.formatTime(25 * 3600, true, true, false));
	}

	@Test
	public void loadsTemplatesFromTheAssets() {
		// The template is read from the assets path. A file that does not exist for the language
		// gives null rather than throwing.
		String ru = StringUtils.loadTemplate("assets/templates/documents/privacy-policy.ru", new HashMap());
		assertTrue(ru.contains("Политика конфиденциальности"));
		// no template for the language: the callers fall back to English
		assertNull(StringUtils.loadTemplate("assets/templates/documents/privacy-policy.xx", new HashMap()));
	}
}
