/*
 * Opens MainActivity against an in-process DispatchStandIn and a started SkatService, then checks
 * what the status panel and its nested screens show as the server replies or pushes. start always
 * answers LGN with a session and BLNC with 1250.50 ahead of the test's own pairs, binds the
 * activity to the running service and waits for the nested status fragment. await repeats a check
 * every 50 ms until it yields something other than null or false, so one helper serves both to
 * fetch a view or dialog and to wait on a condition. text and shown read views that may not exist
 * yet, returning null or false instead of throwing.
 */
package su.zenlebex.client.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;


import java.time.Duration;
import java.util.function.Supplier;

import money.MoneyFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import skat.link.DispatchStandIn;
import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.SkatServiceBinder2;

/** The main screen from the launcher, against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class StatusPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchStandIn server;
    private MainActivity activity;
    private ServiceController<SkatService> service;

    private void start(String... data) throws Exception {
        // Two slots more than data, for the login and balance pairs that every test needs.
        String[] all = new String[data.length + 2];
        all[0] = "LGN SID;s1";
        all[1] = "BLNC BLNC;1250.50";
        System.arraycopy(data, 0, all, 2, data.length);
        server = new DispatchStandIn(all);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        DispatchStandIn.startFirebase(app);
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port)).putString("login", "driver7").putString("password", "secret").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.QUERY_ALL_PACKAGES);
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
        // the service is ready (state 12) before the launcher starts, as the check's finish follows at once
        if (!App.getDefaultPreferences().getBoolean("asklogin", false)) server.await("> $BLNC", 1);
        // The launcher's bindService gets this service's binder, delivered at once rather than
        // through the paused looper.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), service.get().onBind(null));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findNestedStatusFragment());
    }

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    private <T> T await(Supplier<T> value) {
        for (int i = 0; i < 200; i++) {
            T v = value.get();
            // Boolean.FALSE counts as not ready, while TRUE and any other non-null value count as
            // done; 200 × 50 ms gives ten seconds.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            DispatchStandIn.idle(50);
        }
        throw new AssertionError("timed out; server: " + server.lines);
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Returns null while the view is not in the hierarchy, so string comparisons simply fail
        // and are retried.
        return view == null ? null : view.getText().toString();
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private Fragment openMainMenu() {
        activity.findViewById(R.id.navigationMenuButton).performClick();
        // The menu replaces the nested status fragment, and the supplier returns it only once that
        // swap has happened.
        return await(() -> activity.findNestedStatusFragment() instanceof MainMenuFragment ? activity.findNestedStatusFragment() : null);
    }

    @Test
    public void showsTheBalanceAndTheDriverTheServerSends() throws Exception {
        // A second pair for BLNC, whose reply is the driver's data as USR_JSON.
        start("BLNC USR_JSON;{\"code\":\"A17\",\"name\":\"Ivan Petrov\",\"city_id\":5}");
        // The balance text must match MoneyFormat's output for the same amount, so the check does
        // not depend on how numbers are formatted.
        await(() -> MoneyFormat.format(app, 1250.5, false).equals(text(R.id.balanceText)));
        await(() -> "A17".equals(text(R.id.navigationUserCodeText)) && "Ivan Petrov".equals(text(R.id.navigationUserNameText)));
        // A pushed USR_CODE replaces the code that came with USR_JSON.
        server.push("USR_CODE;C-908;3;1;5");
        await(() -> "C-908".equals(text(R.id.navigationUserCodeText)));
        server.push("BLNC;99.5");
        await(() -> MoneyFormat.format(app, 99.5, false).equals(text(R.id.balanceText)));
    }

    @Test
    public void rejectedPhotoReportAsksForANewOneWithTheReason() throws Exception {
        start();
        server.push("PHOTOREPORT;reject;Blurred plate");
        AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // The reason is filled into the photoreport_rejected string, and the dialog text only has
        // to begin with it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getString(R.string.photoreport_rejected, "Blurred plate")));
    }

    @Test
    public void homeRepliesShowAndHideTheHomeWidgetOnTheDistricts() throws Exception {
        start("GETSETTINGS SETTINGS;home_mode=point", "home_cancel HOME;{\"active\":false}",
                "home_set HOME;{\"active\":true,\"type\":\"point\",\"lat\":55.75,\"lon\":37.62,\"radius\":1500}");
        assertTrue(activity.findNestedStatusFragment() instanceof DistrictsFragment);
        // the calls of the home point dialog and of the switch-off button (the signature check has unbound the screen);
        // only the service's event 14 tells the districts screen
        SkatServiceBinder2 binder = (SkatServiceBinder2) service.get().onBind(null);
        // setHomePoint sends home_set, whose reply turns home mode on and shows the widget.
        // addResultCallback(null) is answered by the home_cancel pair and hides it again.
        binder.setHomePoint(55.75, 37.62, 1500, null);
        await(() -> shown(R.id.homeModeWidget));
        binder.addResultCallback(null);
        await(() -> !shown(R.id.homeModeWidget));
    }

    @Test
    public void districtsScreenAsksForTheDistrictNames() throws Exception {
        // the names reach the screen's listener as DistrictsTest shows; whether the reply comes before the signature
        // check unbinds the screen depends on timing here, so only the screen's request is checked
        start("GETRGNS RGNSLST;1,Center;2,North;3,Airport");
        // Both sides are checked in the server log: the GETRGNS request and the RGNSLST reply that
        // starts with district 1.
        server.await("< $GETRGNS", 1);
        server.await("> $RGNSLST;1,Center", 1);
    }

    @Test
    public void homePointMapLoadsItsPageAndShowsThePoint() throws Exception {
        start("GETSETTINGS SETTINGS;home_mode=point",
                "home_set HOME;{\"active\":true,\"type\":\"point\",\"lat\":55.75,\"lon\":37.62,\"radius\":1500}");
        ((SkatServiceBinder2) service.get().onBind(null)).setHomePoint(55.75, 37.62, 1500, null);
        await(() -> shown(R.id.homeModeWidget));
        activity.findViewById(R.id.homeModeShowOnMapButton).performClick();
        // The map dialog is a child of the nested screen, found by its tag "homePoint".
        DialogFragment dialog = await(() -> (DialogFragment) activity.findNestedStatusFragment().getChildFragmentManager().findFragmentByTag("homePoint"));
        ShadowWebView map = shadowOf((WebView) dialog.getDialog().findViewById(R.id.homePointMap));
        // The page is loaded from the app's assets, with the tiles address passed as a query
        // parameter.
        assertTrue(map.getLastLoadedUrl(), map.getLastLoadedUrl().startsWith("file:/android_asset/homePointMap.html?tilesURL="));
        // Opening the asset throws if homePointMap.html is not packaged, so this shows the loaded
        // URL points at a real file.
        app.getAssets().open("homePointMap.html").close();
        // the page has loaded (no JavaScript engine here): the bridge goes in and the queued calls follow
        map.getWebViewClient().onPageFinished((WebView) dialog.getDialog().findViewById(R.id.homePointMap), map.getLastLoadedUrl());
        // The point set earlier reaches the page through evaluated JavaScript once the page
        // reports it has finished loading.
        assertTrue(map.getLastEvaluatedJavascript(), map.getLastEvaluatedJavascript().contains("setPoint")
                && map.getLastEvaluatedJavascript().contains("55.75"));
    }

    @Test
    public void busyStateTheServerSendsShowsOnThePanel() throws Exception {
        // The first BUSYSTATE field switches the busy image: 1 shows it, and the pushed 0 hides
        // it.
        start("GETBUSYSTATE BUSYSTATE;1;[]");
        await(() -> shown(R.id.busyStateEnabledImage));
        server.push("BUSYSTATE;0;[]");
        await(() -> !shown(R.id.busyStateEnabledImage));
    }

    @Test
    public void theActiveProfileShowsOnTheProfileButton() throws Exception {
        start("GETPROFILESTATUS GETPROFILESTATUS;{\"active\":2,\"available\":[{\"id\":1,\"city\":{\"name\":\"Center\",\"latitude\":55.7,\"longitude\":37.6}},"
                + "{\"id\":2,\"city\":{\"name\":\"Airport\",\"latitude\":55.9,\"longitude\":37.4}}]}");
        // active 2 selects the available entry with id 2, whose city name goes on the button; the
        // button must also be enabled.
        await(() -> "Airport".equals(text(R.id.navigationMenuProfileButton)) && activity.findViewById(R.id.navigationMenuProfileButton).isEnabled());
    }

    @Test
    public void askLoginOpensTheLoginDialog() throws Exception {
        App.getDefaultPreferences().edit().putBoolean("asklogin", true).commit();
        start();
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertTrue(dialog.isShowing());
        // No login request reached the server while the dialog is asking.
        assertEquals(0, server.count("< $LGN"));
        dialog.findViewById(R.id.loginSettingsButton).performClick();
        await(() -> activity.findNestedStatusFragment() instanceof PreferencesFragment);
        // Opening settings from the dialog leaves the stored sid empty.
        assertEquals("", App.getDefaultPreferences().getString("sid", null));
    }

    @Test
    public void aSessionPromptClosedWithBackIsAskedAgain() throws Exception {
        start();
        StatusPanelFragment panel = (StatusPanelFragment) activity.findNestedStatusFragment().getParentFragment().getParentFragment();
        panel.askStartSession("Day", 100.0);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // cancel does to the dialog what the back key does.
        first.cancel();
        // Lets the cancel listener run before the prompt is asked for again; the second prompt
        // must be a new dialog that is showing.
        shadowOf(Looper.getMainLooper()).idle();
        panel.askStartSession("Day", 100.0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitAsksWithACountdownThenStopsTheService() throws Exception {
        start();
        Fragment menu = openMainMenu();
        while (shadowOf(app).getNextStoppedService() != null) ;
        menu.getView().findViewById(R.id.mainMenuExitButton).performClick();
        DialogFragment exit = await(() -> (DialogFragment) menu.getChildFragmentManager().findFragmentByTag("exit"));
        TextView exitButton = await(() -> exit.getView()).findViewById(R.id.exitButton);
        // The exit button starts disabled while the countdown runs.
        assertFalse(exitButton.isEnabled());
        // Eleven seconds on the main looper's clock are enough for the countdown to enable the
        // button, and no stop happens meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(exitButton.isEnabled());
        assertNull(shadowOf(app).getNextStoppedService());
        exitButton.performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        // The stop request names SkatService.
        assertEquals(SkatService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void withoutGpsTheWarningShowsAndTheDrawerLocks() throws Exception {
        // GPS is off before start, so the panel comes up in its warning state.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        DrawerLayout drawer = activity.findViewById(R.id.window);
        // Without GPS, the drawer is locked closed as well as the warning being shown.
        await(() -> shown(R.id.gpsDisabled) && drawer.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is turned back on and this broadcast announces it, after which the panel
        // hides the warning.
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        await(() -> !shown(R.id.gpsDisabled));
    }
}
