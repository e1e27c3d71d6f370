/*
 * Both helpers blend every ARGB channel, alpha included, linearly toward an opaque black or white
 * by the given factor.
 */
package app.support;

import android.graphics.Color;

/**
 * Makes colours darker or lighter by mixing in black or white.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** factor 0 keeps the colour, 1 gives black. */
	public static int darken(int color, double factor) {
		// For example, darken(0xFF808080, 0.5) moves 0x80 halfway to 0 and gives 0xFF404040.
		return androidx.core.graphics.ColorUtils.blendARGB(color, Color.BLACK, (float) factor);
	}

	/** factor 0 keeps the colour, 1 gives white. */
	public static int lighten(int color, double factor) {
		return androidx.core.graphics.ColorUtils.blendARGB(color, Color.WHITE, (float) factor);
	}
}
