/*
 * Main screen that wraps the navigation UI in startup and runtime checks. On create it restores a
 * previously detected restricted app, sets VIEW intents aside for assist action reporting, sets up
 * the layout and primary navigation fragment, and may start an in-app update check. On each resume
 * it checks the package signature and the installed apps against a banned list on worker threads,
 * posting results to the main thread through handler2. A banned app stops the service and shows a
 * dialog whose only button ends the app, and back presses are ignored from then on; a signature
 * mismatch finishes with a message. Otherwise back closes the drawer first, then goes to the
 * current screen, or to the screen nested in the status panel, if it handles it.
 */
package su.zenlebex.client.foreground;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.AssistActionBuilder;

import navigation.BackPressHandler;
import app.prefs.AppPrefs;
import app.support.Logger;
import support.OrderListener;
import support.StringUtils;
import app.support.ThemeUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.authorized.StatusPanelFragment;

public class MainActivity extends BaseActivity {

    /**
     * Non-null while the restricted dialog is shown, which stops a second one from being created.
     */
    private AlertDialog restrictedDialog;
    /**
     * Label and package of the detected banned app; a non-null package marks the activity as
     * blocked and survives recreation through the saved state.
     */
    private String restrictedLabel, restrictedPackage;
    /**
     * Main-thread handler that the background checks post their results to; it is created in
     * onCreate.
     */
    Handler handler2;
    /**
     * VIEW intent held back from normal intent handling until finishAssistAction reports its
     * status.
     */
    Intent pendingIntent;
    /**
     * True between onPostResume and onPause; the restricted dialog is only shown while it is set.
     */
    private boolean resumed;

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The callback disables itself so that the default dispatch inside super.onBackPressed
            // does not call it again, and finally re-enables it even if an exception escapes.
            setEnabled(false);
            try {
                MainActivity.this.onBackPressed();
            } finally {
                setEnabled(true);
            }
        }
    };

    private void checkBannedApps() {
        // closing is set when a blocked state was restored, so no new scan is started.
        if (closing) return;

        new Thread((new Runnable() {
            @Override
            public void run()
            {
                Logger.debug("MainActivity", "Check banned apps");
                // The list is split on commas without trimming, and each entry must exactly equal
                // a package name or a visible label; for example, "a, b" yields the entry " b".
                String bannedAppsString = preferences.getString("bannedapps", "");
                if (StringUtils.isEmpty(bannedAppsString)) return;
                List<String> bannedApps = Arrays.asList(bannedAppsString.split(","));
                PackageManager packageManager = getPackageManager();
                // This runs on the worker thread; only the steps that touch the UI are posted to
                // handler2.
                List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo a : applications) {
                    final String packageName = a.packageName;
                    final String label = a.loadLabel(packageManager).toString();
                    if ( bannedApps.contains(packageName) || bannedApps.contains(label) ) {
                        // Only the first match is reported before the scan stops; the posted task
                        // rechecks the activity, since it may have finished during the scan.
                        handler2.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (isFinishing() || isDestroyed() || closing) return;
                                restrictedLabel = label;
                                restrictedPackage = packageName;
                                // The service is stopped first; the dialog appears now, or on the
                                // next onPostResume if the activity is not resumed.
                                stopSkatService();
                                showRestrictedDialog();
                            }
                        });
                        return;
                    }
                }
            }
        })).start();
    }

    /**
     * Returns null when the MD5 of the first signing certificate, as 32 lowercase hex digits,
     * matches an accepted value; otherwise it returns the text of an error to show.
     */
    private String checkPackageSignature()
    {
        Logger.debug("MainActivity", "Check package signature");
        String md5hash;
        List<String> checkstrings = Arrays.asList(new String[]{"748cf9251a1cfc32623e6bda11e0aa4a", "deployment_md5sign"});
        try {
            Signature firstSignature = null;
            try {
                // A failure here leaves the signature null, which is reported as a package info
                // error.
                firstSignature = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (firstSignature != null) {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] firstSignatureBytes = firstSignature.toByteArray();
                messageDigest.update(firstSignatureBytes);
                byte[] md5Bytes = messageDigest.digest();
                // The positive BigInteger avoids a sign, and padding to 32 characters restores
                // leading zeros that toString drops; for example, a digest starting with byte 0x0a
                // gives a 31-character string that becomes "0a…".
                BigInteger bigInt = new BigInteger(1, md5Bytes);
                md5hash = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
                Logger.debug("client", "md5: " + md5hash);

                for (String checkstring : checkstrings) {
                    Logger.debug("client", "md5 " + md5hash + " == " + checkstring);
                    if (md5hash.equals(checkstring)) {
                        Logger.debug("client", "md5 signature is ok");
                        return null;
                    }
                }
            } else {
                return getString(R.string.packageinfo_error);
            }
            // Reached when a signature was read but matched no accepted value.
            return getString(R.string.app_ismodified);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return getString(R.string.packageinfo_error);
        }
    }

    private void checkSignatureInBackground()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                String error = checkPackageSignature();
                if (error != null) {
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread through handler2; a null result posts
                            // nothing.
                            finishWithMessage(error);
                        }});
                }
            }
        }).start();
    }

    private void checkInAppUpdate() {
        final String packageName = getApplication().getPackageName();
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // Updates run only when the manifest metadata InAppUpgrade equals "upgradeEnabled";
            // any other value turns them off.
            if (!"upgradeEnabled".equals(applicationInfo.metaData.get("InAppUpgrade"))) {
                Logger.info("MainActivity", "InAppUpdates are disabled for this app");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("MainActivity", "Unable to read app metadata. Self-updates will be disabled");
            return;
        }

        // The updater reads the JSON at this address, built from the package name, and shows a
        // dialog only when an update exists, with no message when the app is already current.
        final String url = String.format("https://apps.vendor.example/%s/latest/compat", packageName);
        (new AppUpdater(this))
                .setUpdateFrom(UpdateFrom.JSON)
                .setUpdateJSON(url)
                .setDisplay(Display.DIALOG)
                .showAppUpdated(false)
                .start();
    }

    private void reportActionStatus(Intent intent, String status) {
        // Nothing is reported when the intent carries no action token.
        String actionToken = intent.getStringExtra("actions.fulfillment.extra.ACTION_TOKEN");
        if (actionToken == null) return;
        Action action = new AssistActionBuilder()
                .setActionToken(actionToken)
                .setActionStatus(status)
                .build();
        FirebaseUserActions.getInstance(this).end(action);
    }

    private void showRestrictedDialog() {
        // Returns early when the activity is not resumed, nothing was detected, it is ending, or a
        // dialog is already up; onPostResume calls this again, so a background detection is shown
        // once the activity is in front.
        if (!resumed || restrictedPackage == null || isFinishing() || isDestroyed() || restrictedDialog != null) return;

        String dialogMessage = getString(R.string.restricted_software_dialog_message,
                getString(R.string.restricted_software_detected).trim(),
                this.restrictedLabel,
                this.restrictedPackage);

        MainActivity activity = this;

        // The dialog cannot be dismissed with back or an outside touch; its Close button ends the
        // app.
        restrictedDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.close, (dialog, which) -> activity.finishApp())
                .create();

        restrictedDialog.setCanceledOnTouchOutside(false);
        restrictedDialog.show();
    }

    @Override
    public void onBackPressed() {
        // While a restricted app is detected, back does nothing.
        if (restrictedPackage != null) {return;}

        DrawerLayout drawerLayout = findViewById(R.id.window);
        if (drawerLayout != null && drawerLayout.isOpen()) {
            drawerLayout.close();
            return;
        }

        // The top screen of the main nav host handles back first; if it is the status panel, the
        // screen in the panel's own nav host gets a turn, and only then does default handling run.
        Fragment navHost = getSupportFragmentManager().getPrimaryNavigationFragment();
        if (navHost instanceof NavHostFragment) {
            Fragment currentFragment = navHost.getChildFragmentManager().getPrimaryNavigationFragment();
            if (currentFragment instanceof BackPressHandler && ((BackPressHandler) currentFragment).handleBackPressed()) {
                return;
            }

            if (currentFragment instanceof StatusPanelFragment) {
                Fragment inner = currentFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                if (inner instanceof NavHostFragment) {
                    Fragment runningFragment = inner.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (runningFragment instanceof BackPressHandler && ((BackPressHandler) runningFragment).handleBackPressed()) {
                        return;
                    }
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring the detection keeps a recreated activity blocked and skips the steps that
        // check closing.
        if (savedInstanceState != null) {
            restrictedLabel = savedInstanceState.getString("restrictedApplicationLabel");
            restrictedPackage = savedInstanceState.getString("restrictedApplicationPackage");
            closing = restrictedPackage != null;
        }


        Intent intent = getIntent();
        // A VIEW intent with data moves to pendingIntent, and the activity's intent is replaced by
        // null, so later getIntent calls return null.
        if ("android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null) {
            pendingIntent = intent;
            intent = null;
            setIntent(intent);
        }

        super.onCreate(savedInstanceState);

        OrderListener.attach(this);

        setContentView(R.layout.activity_main);

        // Makes the initial nav host the primary navigation fragment, which onBackPressed and
        // findNestedStatusFragment rely on.
        getSupportFragmentManager().beginTransaction().setPrimaryNavigationFragment(getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_initial)).commit();

        applyWindowInsets();

        setup.ActivitySetup.apply(this);
        // The checks that post here start in onResume, after this handler exists.
        handler2 = new Handler(getMainLooper());

        if (AppPrefs.readBooleanWithDefault(preferences, "keepKeyguardOff")) showOverLockScreen();
        // The update check is skipped for a blocked activity.
        if (!closing) checkInAppUpdate();
    }

    @Override
    public void onDestroy()
    {
        // The dialog is dismissed before the window goes away, so it does not outlive the
        // activity.
        if (restrictedDialog != null) {
            restrictedDialog.dismiss();
            restrictedDialog = null;
        }
        super.onDestroy();
        hideOverLockScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // VIEW intents are kept for the assist action instead of being passed on
        if ("android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null) {
            pendingIntent = intent;
            intent = null;
            setIntent(intent);
        }

        // Only intents other than VIEW intents with data reach the default handling.
        if (intent != null) super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // The callback is removed on pause and added again on each onPostResume, so it is
        // registered only while the activity is resumed.
        backPressedCallback.remove();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        showRestrictedDialog();
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both checks start on every resume, each on a new thread.
        checkSignatureInBackground();
        checkBannedApps();

        Window window = this.getWindow();
        // Status bar icons are light only with the light theme, and the bar color comes from the
        // theme's backColor attribute.
        boolean light = ThemeUtils.getThemeId(this) == R.style.SkatTheme_Light;

        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
        window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.backColor));

        // Strict mode logging is set up only while a debugger is attached.
        if (Debug.isDebuggerConnected()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the blocked state after recreation.
        outState.putString("restrictedApplicationLabel", restrictedLabel);
        outState.putString("restrictedApplicationPackage", restrictedPackage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports the status for the held VIEW intent and then clears it, so each one is reported at
     * most once.
     */
    public void finishAssistAction(String status) {
        reportActionStatus(pendingIntent, status);
        pendingIntent = null;
    }

    /**
     * Follows primary navigation fragments from the main nav host through the status panel and its
     * nested nav host, returning the screen shown inside the panel; returns null when any level
     * has another type or the fragment manager throws IllegalStateException.
     */
    public Fragment findNestedStatusFragment() {
        try {
            Fragment navHost = getSupportFragmentManager().getPrimaryNavigationFragment();
            if (!(navHost instanceof NavHostFragment)) return null;
            Fragment panel = navHost.getChildFragmentManager().getPrimaryNavigationFragment();
            if (!(panel instanceof StatusPanelFragment)) return null;
            Fragment inner = panel.getChildFragmentManager().getPrimaryNavigationFragment();
            if (!(inner instanceof NavHostFragment)) return null;
            return inner.getChildFragmentManager().getPrimaryNavigationFragment();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

}
