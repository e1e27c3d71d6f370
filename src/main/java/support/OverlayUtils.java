package support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The "display over other apps" permission, which the service needs to bring the app to the front
 * for an order, and MIUI's own screen for it.
 */
public final class OverlayUtils {

	private OverlayUtils() {
	}

	public static boolean isMiui() {
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean hasOverlayPermission(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	/** MIUI's permission editor for the package. */
	public static Intent getPermissionIntent(Context context, String packageName) {
		return new Intent("miui.intent.action.APP_PERM_EDITOR")
				.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
				.putExtra("extra_pkgname", packageName);
	}

	/** The overlay settings screen while the permission is missing, else null. */
	public static Intent getOverlayIntent(Context context) {
		return hasOverlayPermission(context) ? null : getOverlayPermissionIntent(context);
	}

	/** The overlay settings screen of this app, or null below Android 6, which has no such setting. */
	public static Intent getOverlayPermissionIntent(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
	}

	/** Whether the service may open the app from the background (Android 10 needs the overlay permission). */
	public static boolean isAutoLaunchEnabled(Context context) {
		return hasOverlayPermission(context);
	}
}
