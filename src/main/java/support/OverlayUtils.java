/*
 * Reports whether the app may draw over other apps, and builds intents that open the settings
 * screens where the user grants that permission.
 */
package support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The "draw over other apps" permission, which the app needs to bring itself to the front for an
 * order offer, and MIUI's own screen for it.
 */
public final class OverlayUtils {

	private OverlayUtils() {
	}

	public static boolean isMiui() {
		// Compares the device manufacturer string, ignoring case.
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean hasOverlayPermission(Context context) {
		// Before API 23 this permission is granted at install, so it counts as held.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	/** The app may open its screen from the background (an order offer). */
	public static boolean isAutoLaunchEnabled(Context context) {
		return hasOverlayPermission(context);
	}

	/** MIUI's permission editor for the package. */
	public static Intent getPermissionIntent(Context context, String packageName) {
		Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
		// Targets a vendor security app by explicit component; on devices without that app,
		// starting this intent fails with ActivityNotFoundException.
		intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
		intent.putExtra("extra_pkgname", packageName);
		return intent;
	}

	/** The system overlay settings for this app, or null when the permission is already held. */
	public static Intent getOverlayPermissionIntent(Context context) {
		if (hasOverlayPermission(context)) return null;
		return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
	}
}
