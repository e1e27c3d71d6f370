// Stand-in for the in-app update library AppUpdater (not served by the registry). start() reads
// the JSON at the update URL ({"latestVersionCode": n, "url": "..."}) and, when n is above the
// installed version code, shows a dialog that opens the url.
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class AppUpdater {
    private final Context context;
    private UpdateFrom updateFrom;
    private String updateJson;
    private Display display;
    private boolean showAppUpdated;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdater setUpdateJSON(String url) {
        this.updateJson = url;
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        this.display = display;
        return this;
    }

    public AppUpdater showAppUpdated(boolean showAppUpdated) {
        this.showAppUpdated = showAppUpdated;
        return this;
    }

    public void start() {
        // Any source other than UpdateFrom.JSON does nothing here, unlike the library, which also
        // checks Google Play, GitHub and other sources.
        if (updateFrom != UpdateFrom.JSON || updateJson == null) return;
        new Thread(() -> {
            try (InputStream in = new URL(updateJson).openStream()) {
                JSONObject latest = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                boolean newer = latest.getLong("latestVersionCode") > installed;
                if (newer || showAppUpdated) new Handler(Looper.getMainLooper()).post(() -> show(newer, latest.optString("url")));
            } catch (Exception e) {
                Log.w("AppUpdater", "Update check failed: " + e);
            }
        }).start();
    }

    private void show(boolean newer, String url) {
        // Only Display.DIALOG shows anything here, unlike the library, which also shows snackbars
        // and notifications.
        if (display != Display.DIALOG || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(newer ? "A new version is available" : "The app is up to date");
        if (newer) builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        builder.show();
    }
}
