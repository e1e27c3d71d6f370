/*
 * One static helper that reads a whole asset into memory, decodes it as UTF-8, and turns any read
 * failure into null.
 */
package app.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text files from the app's assets.
 */
public final class AssetUtils {

	private AssetUtils() {
	}

	/** The asset as UTF-8 text, or null when it cannot be read. */
	public static String readAsset(String name, Context context) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until read reports no more bytes. The try block closes
			// the stream on success and on failure.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
