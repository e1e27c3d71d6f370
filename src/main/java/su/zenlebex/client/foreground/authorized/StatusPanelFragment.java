/*
 * Runs the authorized main screen: a drawer with user details and navigation buttons, four child
 * panels, and a nested navigation host. onCreate builds the NavigationHelper and onCreateView sets
 * up mainHandler, the child panels and the ServiceCallback, all of which must exist before
 * onServiceConnected and onResume use them. While resumed, the callback is registered with the
 * bound service and removed again in onPause. onResume also subscribes to "SkatServiceState"
 * event-bus updates that drive the busy state, profile button, taximeter dialog, user info and
 * photo-report prompt. Session prompts from the callback funnel into showConfirmDialog, which on
 * yes sends "$SESSION_INIT" through the service.
 */
package su.zenlebex.client.foreground.authorized;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;

import support.GpsUtils;
import app.support.Logger;
import app.support.NavOptionsHelper;
import app.support.PhotoReportDialogs;
import support.StringUtils;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import fragments.ActiveOrdersFragment;
import fragments.BottomStatusPanelFragment;
import app.fragments.InAppNotificationsFragment;
import app.fragments.TopStatusPanelFragment;

import app.session.ProfileSelectDialog;
import app.session.SessionInitDialog;

import money.MoneyFormat;
import imaging.CircleTransformation;
import errors.ErrorReportDialog;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client.foreground.authorized.mainMenu.messages.GlobalChatWriteFragment;
import su.zenlebex.client.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.User;
import su.zenlebex.client.service.StatusCallback;

public class StatusPanelFragment extends BaseFragment {
    View rootView;
    /**
     * Created in onCreateView, registered with the service in onServiceConnected and removed in
     * onPause.
     */
    StatusCallback.Stub serviceCallback;
    /**
     * Bound to the main looper in onCreateView; ServiceCallback posts all of its work through it.
     */
    Handler mainHandler;
    private User user;
    /**
     * These four panels are found or created in setupChildFragments and are written to by
     * ServiceCallback and the event-bus handlers.
     */
    TopStatusPanelFragment     topStatusPanel;
    BottomStatusPanelFragment bottomStatusPanel;
    ActiveOrdersFragment             activeOrders;
    InAppNotificationsFragment inAppNotifications;
    /**
     * Built on first use and then reused; dismissTaximeterDialog and the later shows work on this
     * same instance.
     */
    AlertDialog taximeterDialog;
    private NavigationHelper navigationHelper;

    private void showTaximeterDialog()
    {
        // The dialog's text and buttons are fixed when it is first built; later requests only
        // re-show it if it is hidden.
        if(taximeterDialog == null)
        {
            taximeterDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(
                            Joiner.on('\n').join(
                            getString(R.string.start_taximeter_notification),
                            getString(R.string.start_taximeter_confirm)))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                        if(isServiceAvailable()) {
                            try {
                                // Yes applies the tariff of the current order by its id; with no
                                // current order nothing is sent.
                                Order order = service.getCurrentOrder();
                                if(order != null)
                                    service.setTariff(order.getId());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // Remote failures are also shown to the user as a short toast.
                                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                        if(isServiceAvailable()) {
                            try {
                                // No asks the service to close.
                                service.close();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.do_not_ask, (dialogInterface, i) -> {
                        // "Do not ask" stores cfrmNotStartedTaximeter as false with a synchronous
                        // commit, then closes the service just like the no button.
                        preferences.edit()
                                .putBoolean("cfrmNotStartedTaximeter", false)
                                .commit();
                        if(isServiceAvailable()) {
                            try {
                                service.close();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
        else {
            if(!taximeterDialog.isShowing()) {
                taximeterDialog.show();
            }
        }
    }

    private void connectServiceIfNeeded() {
        // Connects the navigation helper only once per controller, and only after both the service
        // and the view exist; onResume calls this.
        if (!navigationHelper.isConnected(getNavController())) {
            if (service != null && rootView != null) {
                navigationHelper.connect(service, getNavController());
            }
        }
    }

    private void dismissTaximeterDialog(){
        if(taximeterDialog != null)
            taximeterDialog.dismiss();
    }

    /**
     * True from the moment a confirm dialog is shown until it is answered or cancelled.
     */
    private boolean askDialogShowing = false;

    public void showConfirmDialog(String message) {
        // While a confirm dialog is open, new prompts are dropped, not queued, so only the first
        // message is seen.
        if(askDialogShowing)
            return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(true)
                .setOnCancelListener(dialog -> askDialogShowing = false)
                .setPositiveButton(R.string.yes,(dialog, id) -> {
                    askDialogShowing = false;
                    if(isServiceAvailable()) {
                        try {
                            // Accepting sends the literal "$SESSION_INIT" text through the
                            // service's sendSms.
                            service.sendSms("$SESSION_INIT");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no,(dialog, id) -> askDialogShowing = false);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
        // The flag is set after show, and each button and the cancel listener reset it.
        askDialogShowing = true;
    }

    public void askStartSession(String name, Double price){
        String start = StringUtils.getString(R.string.start_session_confirm);
        // An empty name gives the plain start text; otherwise name and price fill the detailed
        // template, formatted with Locale.ENGLISH so numbers use a dot separator.
        String popupMessage = !StringUtils.isEmptyString(name) ? String.format(Locale.ENGLISH, StringUtils.getString(R.string.start_session_confirm_with_data), name, price) : start;
        showConfirmDialog(popupMessage);
    }

    public void askSessionWithDuration(String name, Double price, int duration){
        String popupMessage = StringUtils.getString(R.string.session_ask);
        popupMessage += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), name);
        // With a zero price only the ask and name lines appear; duration and price lines are added
        // only for a non-zero price.
        if(price != 0) {
            // Duration is split as duration / 1440, then duration % 1440 / 60, then duration % 60;
            // for example, 1530 gives 1, 90 / 60 = 1 and 30, shown as "1:01:30".
            popupMessage += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_duration), String.format(Locale.ENGLISH, "%d:%02d:%02d", duration / 1440, duration % 1440 / 60, duration % 60));
            popupMessage += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), price);
        }

        showConfirmDialog(popupMessage);
    }

    public void askSessionWithBillingDate(String name, Double price, Date billingDate){
        String popupMessage = StringUtils.getString(R.string.session_ask);
        popupMessage += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), name);
        if(price != 0) {
            // The Date object is passed into the billing-date template, which decides how it is
            // formatted.
            popupMessage += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_billing_date), billingDate);
            popupMessage += "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), price);
        }

        showConfirmDialog(popupMessage);
    }

    /**
     * Turns location on and adds serviceCallback. onPause removes it, so the service reports to
     * it while the screen is shown.
     */
    @Override
    protected void onServiceConnected() {
        // The calls run in order; a RemoteException from one skips the rest, for example the
        // listener is not added if enabling location fails.
        super.onServiceConnected();
        if(service != null){
            try {
                service.setLocationEnabled(true);
                service.addConnectionListener(serviceCallback);
                // Orders are cleared only after the listener is in place.
                service.clearOrders();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateGpsAccess() {
        Logger.log("StatusPanelFragment", "Checking GPS access");
        // Before the view exists this does nothing; the broadcast receiver may call it at any
        // time.
        if (rootView != null) {
            boolean gpsEnabled = GpsUtils.isGpsEnabled(requireContext());
            LinearLayout gpsDisabled = rootView.findViewById(R.id.gpsDisabled);
            if (gpsDisabled != null) {
                // With GPS off, the warning banner shows and the drawer is locked closed, so its
                // menu cannot be reached until GPS is turned on.
                gpsDisabled.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            }
            DrawerLayout window = rootView.findViewById(R.id.window);
            if (window != null) {
                window.setDrawerLockMode(gpsEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        
        }
    }

    public void createServiceCallback(){
        serviceCallback = new ServiceCallback(this);
    }

    @Nullable
    protected NavController getNavController() {
        // Uses the primary navigation fragment set in setupChildFragments; it returns null until
        // that transaction has been committed.
        final Fragment navHostFragment = getChildFragmentManager().getPrimaryNavigationFragment();
        if(navHostFragment == null){
            return null;
        }
        return NavHostFragment.findNavController(navHostFragment);
    }

    public void openAssignedOrders() {
        closeDrawer();
        // Navigation from the drawer is ignored unless the host is a MainActivity.
        if(!(activity instanceof MainActivity))
            return;
        Fragment current = ((MainActivity) activity).findNestedStatusFragment();
        // Already on the assigned orders screen: stay there rather than push it again.
        if(current instanceof AssignedOrdersFragment)
            return;
        Bundle args = new Bundle();
        // The assigned orders screen opens on page 0.
        args.putInt("page", 0);
        getNavController().navigate(R.id.assignedOrdersFragment, args, NavOptionsHelper.getDefaultNavOptions());
    }

    public void openMainMenu() {
        closeDrawer();
        if(!(activity instanceof MainActivity))
            return;
        Fragment current = ((MainActivity) activity).findNestedStatusFragment();
        // Main menu navigation is skipped when that screen is already current.
        if(current instanceof MainMenuFragment)
            return;
        getNavController().navigate(R.id.mainMenuFragment, null, NavOptionsHelper.getDefaultNavOptions());
    }

    public void openGlobalChat() {
        closeDrawer();
        if(!(activity instanceof MainActivity))
            return;
        Fragment current = ((MainActivity) activity).findNestedStatusFragment();
        // Either chat screen counts as already being in the chat, so both block navigation.
        if(current instanceof GlobalChatChannelFragment|| current instanceof GlobalChatWriteFragment )
            return;
        getNavController().navigate(R.id.globalChatChannelFragment, null, NavOptionsHelper.getDefaultNavOptions());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a MainActivity and throws ClassCastException
        // otherwise.
        navigationHelper = new NavigationHelper((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_status_panel, container, false);
        // mainHandler must exist before the callback can post; it is created first for that
        // reason.
        mainHandler = new Handler(requireContext().getMainLooper());

        // Child panels are set up before the callback is created because the callback writes to
        // them.
        setupChildFragments();

        createServiceCallback();

        String version = null;
        try {
            // If the package lookup fails, version stays null and the version text is hidden but
            // still takes its space.
            version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView appVersionText = rootView.findViewById(R.id.appVersionText);

        if(StringUtils.isEmptyString(version))
            appVersionText.setVisibility(View.INVISIBLE);
        else
            appVersionText.setText(version);

        Button mainMenuButton = rootView.findViewById(R.id.navigationMenuButton);
        mainMenuButton.setOnClickListener(view -> openMainMenu());


        Button ordersButton = rootView.findViewById(R.id.navigationMenuAssignedOrdersButton);
        ordersButton.setOnClickListener(view -> openAssignedOrders());

        Button messageButton = rootView.findViewById(R.id.navigationMenuMessagingButton);
        messageButton.setOnClickListener(view -> openGlobalChat());

        Button settingsButton = rootView.findViewById(R.id.navigationMenuSettingsButton);
        settingsButton.setOnClickListener(view -> openPreferences());

        Button exitButton = rootView.findViewById(R.id.exitButton);
        exitButton.setOnClickListener(view -> onExitClick());

        Button gpsButton = rootView.findViewById(R.id.gpsEnableButton);
        gpsButton.setOnClickListener(view -> onGpsEnableClick());

        Button errorReportButton = rootView.findViewById(R.id.navigationMenuErrorReportButton);
        errorReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error report dialog is attached to this fragment's child fragment manager.
                ErrorReportDialog.show((StatusPanelFragment.this).getChildFragmentManager());
            }
        });

        return rootView;
    }

    /**
     * Any broadcast it receives just re-runs the GPS check; the filter in onResume limits it to
     * location provider changes.
     */
    private final BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateGpsAccess();
        }
    };

    @Override
    public void onPause() {
        try {
            // Unregistering throws IllegalArgumentException when the receiver was never
            // registered, as happens when allow_no_gps is "1"; that case is ignored.
            requireContext().unregisterReceiver(gpsStateReceiver);
        } catch (final IllegalArgumentException ignored) {
        }
        try {
            // Turning location off and removing the listener stops service callbacks while paused;
            // a null service raises NullPointerException, which is caught along with remote
            // failures.
            service.setLocationEnabled(false);
            service.removeConnectionListener(serviceCallback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscriptions and service work run inside runOnActivity; each handler is keyed by the
        // numeric update flag of "SkatServiceState".
        runOnActivity(() -> {
            // Flag 1 updates the busy state, using both the user and system busy values.
            eventBus.subscribe("SkatServiceState", 1, (updateFlag, data) -> topStatusPanel.setBusyState(data.getBoolean("isBusy"), data.getBoolean("isSystemBusy")));
            // Flag 3 updates the profile button; profileChangeEnabled defaults to false when
            // absent.
            eventBus.subscribe("SkatServiceState", 3, (updateFlag, data) -> updateProfileButton(data.getString("profileName"), data.getBoolean("profileChangeEnabled", false)));
            eventBus.subscribe("SkatServiceState", 11, (updateFlag, data) -> {
                boolean showDialog = data.getBoolean("showAskDialog", false);
                try {
                    // Flag 11 shows or hides the taximeter dialog; an IllegalStateException from a
                    // detached fragment is dropped.
                    if (showDialog)
                        showTaximeterDialog();
                    else
                        dismissTaximeterDialog();
                }
                catch(IllegalStateException ignored){

                }
            });
            eventBus.subscribe("SkatServiceState", 9, (updateFlag, data) -> {
                // The class loader must be set before getParcelable, or the User parcel cannot be
                // rebuilt from the bundle.
                data.setClassLoader(User.class.getClassLoader());
                User user = data.getParcelable("user");
                try {
                    updateUserInfo(user);
                } catch (IllegalStateException ignored) {

                }
            });
            eventBus.subscribe("SkatServiceState", 13, (updateFlag, data) -> {
                boolean ask = data.getBoolean("ask");
                // Flag 13 shows the photo report prompt only when asked and the photo report
                // screen is not already current.
                if (ask && (activity instanceof MainActivity && !(((MainActivity) activity).findNestedStatusFragment() instanceof PhotoReportFragment))) {
                    String rejectMessage = data.getString("rejectMessage");
                    try {
                        Fragment navHostFragment = getChildFragmentManager().getPrimaryNavigationFragment();
                        // The dialog is anchored to the nested navigation host fragment and shows
                        // the reject message.
                        PhotoReportDialogs.showPhotoReport(navHostFragment, rejectMessage);
                    }
                    catch (IllegalStateException ignored){

                    }
                }
            });

            // Connecting here covers the case where the service bound before the view existed.
            connectServiceIfNeeded();

            if (service != null) {
                try {
                    // On resume the service is asked to sync and to hide its notifications.
                    service.sync();
                    service.hideNotifications();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        notifyServiceUnavailable();

        // GPS checks and the receiver are skipped only when allow_no_gps is exactly "1"; the
        // default "0" keeps them on.
        if (!Objects.equals(preferences.getString("allow_no_gps", "0"), "1")) {
            updateGpsAccess();
            try {
                // Registered on each resume and unregistered on each pause.
                requireContext().registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
            } catch (final IllegalArgumentException ignored) {
            }
        }
    }

    public void openPreferences() {
        closeDrawer();
        if(!(activity instanceof MainActivity))
            return;
        Fragment current = ((MainActivity) activity).findNestedStatusFragment();
        if(current instanceof PreferencesFragment)
            return;
        getNavController().navigate(R.id.preferencesFragment, null, NavOptionsHelper.getDefaultNavOptions());
    }

    public void onProfileButtonClick() {
        closeDrawer();
        showRegionSelection();
    }

    public void onExitClick() {
        MainMenuFragment.confirmExit(this);
    }

    public void onGpsEnableClick() {
        // Without fine location permission the app's details settings open, so the permission can
        // be granted; with it, the location source settings open.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", requireContext().getPackageName(), null)));
        } else {
            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        }
    }

    public void showRegionSelection() {
        if(isServiceAvailable()) {
            try {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                // The service's profiles are copied into an ArrayList for the dialog, which is
                // added under the tag "region".
                ProfileSelectDialog dialog = ProfileSelectDialog.newInstance(new ArrayList<>(service.getProfiles()));
                fragmentTransaction.add(dialog, "region");
                fragmentTransaction.commit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateProfileButton(String name, boolean enabled) {
        Button currentRegionButton = rootView.findViewById(R.id.navigationMenuProfileButton);
        if (currentRegionButton != null) {
            currentRegionButton.setText(name);
            currentRegionButton.setEnabled(enabled);
            // The button is hidden only when the name is null and changing is disabled; the click
            // listener is set again on every update.
            currentRegionButton.setVisibility((name != null || enabled) ? View.VISIBLE : View.GONE);
            currentRegionButton.setOnClickListener(view -> onProfileButtonClick());
        }
    }

    public void updateUserInfo(User user) {
        // The user is cached so setupChildFragments can seed the balance of a newly created top
        // panel.
        this.user = user;

        if(topStatusPanel != null)
            topStatusPanel.setBalance(user == null || user.getBalance() == null ? 0 : user.getBalance());

        if (rootView != null) {
            final TextView navigationUserCodeText = rootView.findViewById(R.id.navigationUserCodeText);
            if (navigationUserCodeText != null) {
                if (user != null)
                    navigationUserCodeText.setText(user.getUserCode());
                else
                    navigationUserCodeText.setText(R.string.callsign);
            }

            final LinearLayout navigationUserLayout = rootView.findViewById(R.id.navigationUserLayout);
            final TextView navigationUserNameText = rootView.findViewById(R.id.navigationUserNameText);
            if (navigationUserNameText != null) {
                navigationUserNameText.setText(user != null ? user.getName() : null);
                // The whole name block is hidden when the name text is empty.
                navigationUserLayout.setVisibility(StringUtils.isEmptyText(navigationUserNameText.getText())
                        ? View.GONE
                        : View.VISIBLE);
            }

            final ImageView navigationUserImage = rootView.findViewById(R.id.navigationUserImage);
            if (navigationUserImage != null) {
                boolean hasPhoto = user != null && user.hasPhoto();

                // Photos load through Picasso with a circular crop and fall back to the launcher
                // icon on error; without a photo the image is hidden.
                if(hasPhoto)
                    Picasso.get()
                        .load(user.getPhotoUrl())
                        .transform(new CircleTransformation())
                        .error(R.mipmap.ic_launcher)
                        .into(navigationUserImage);

                navigationUserImage.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
            }

            final TextView navigationUserPriorityText = rootView.findViewById(R.id.navigationUserPriorityText);
            if (navigationUserPriorityText != null) {
                // Priority is formatted with MoneyFormat, or cleared when there is none.
                navigationUserPriorityText.setText(user != null && user.getPriority() != null ? MoneyFormat.format(requireContext(), user.getPriority().doubleValue(), false) : "");
            }

            // The priority row needs the showpriority preference set to "1" as well as a priority
            // value.
            final boolean showPriority = Objects.equals(preferences.getString("showpriority", "0"), "1");
            final LinearLayout navigationUserPriorityLayout = rootView.findViewById(R.id.navigationUserPriorityLayout);
            if (navigationUserPriorityLayout != null) {
                navigationUserPriorityLayout.setVisibility(showPriority && user != null && user.getPriority() != null
                        ? View.VISIBLE
                        : View.GONE);
            }

            final TextView navigationUserBonusText = rootView.findViewById(R.id.navigationUserBonusText);
            if (navigationUserBonusText != null) {
                navigationUserBonusText.setText(user != null && user.getBonus() != null ? MoneyFormat.format(requireContext(), user.getBonus().doubleValue(), false) : "");
            }

            final LinearLayout navigationUserBonusLayout = rootView.findViewById(R.id.navigationUserBonusLayout);
            if (navigationUserBonusLayout != null) {
                // The bonus row depends only on a bonus value being present, with no preference
                // check.
                navigationUserBonusLayout.setVisibility(user != null && user.getBonus() != null
                        ? View.VISIBLE
                        : View.GONE);
            }
        }
    }

    protected void setupChildFragments() {

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = childFragmentManager.beginTransaction();
        // The nav host comes from the layout and becomes the primary navigation fragment in the
        // same transaction, which getNavController relies on.
        final Fragment navHostFragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment);
        ft.setPrimaryNavigationFragment(navHostFragment);

        topStatusPanel = (TopStatusPanelFragment) childFragmentManager.findFragmentById(R.id.topStatusPanel);
        // Existing panels are reused after re-creation, so the same container never gets a second
        // panel.
        if(topStatusPanel == null)
        {
            topStatusPanel = TopStatusPanelFragment.newInstance();
            ft.add(R.id.topStatusPanel, topStatusPanel);
            // Only a newly created top panel is seeded with the cached user's balance.
            if(user != null)
                topStatusPanel.setBalance(user.getBalance());
        }
        bottomStatusPanel = (BottomStatusPanelFragment) childFragmentManager.findFragmentById(R.id.bottomStatusPanel);
        if(bottomStatusPanel == null)
        {
            bottomStatusPanel = BottomStatusPanelFragment.newInstance();
            ft.add(R.id.bottomStatusPanel, bottomStatusPanel);

        }
        activeOrders = (ActiveOrdersFragment) childFragmentManager.findFragmentById(R.id.activeOrders);
        if(activeOrders == null)
        {
            activeOrders = ActiveOrdersFragment.newInstance();
            ft.add(R.id.activeOrders, activeOrders);
        }

        inAppNotifications = (InAppNotificationsFragment) childFragmentManager.findFragmentById(R.id.inAppNotifications);
        if(inAppNotifications == null)
        {
            inAppNotifications = InAppNotificationsFragment.newInstance();
            ft.add(R.id.inAppNotifications, inAppNotifications);
        }
        // All additions and the primary navigation setting are applied by this one commit, which
        // does not run immediately.
        ft.commit();
    }

    public void showLoginDialog() {
        final Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_login);
        dialog.setTitle(R.string.auth);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window attributes are copied first so only the width and height change, making the
        // dialog fill the screen.
        lp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        final Button loginButton = dialog.findViewById(R.id.loginOkButton);
        loginButton.setOnClickListener(view -> {
            if(isServiceAvailable()) {
                EditText loginEdit = dialog.findViewById(R.id.loginEdit);
                EditText passwordEdit = dialog.findViewById(R.id.passwordEdit);
                try {
                    // The login and password texts go to the service; the dialog closes only when
                    // the service was available, otherwise it stays open.
                    service.login(loginEdit.getText().toString(), passwordEdit.getText().toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        final Button exitButton = dialog.findViewById(R.id.loginExitButton);
        exitButton.setOnClickListener(view -> closeActivity());

        final Button settingsButton = dialog.findViewById(R.id.loginSettingsButton);
        settingsButton.setOnClickListener(view -> {
            // Opening settings clears the stored "sid" with a synchronous commit before navigating
            // to preferences.
            App.getPreferencesFor(requireContext())
                    .edit()
                    .putString("sid", "")
                    .commit();
            getNavController().navigate(R.id.preferencesFragment);
            dialog.dismiss();
        });

        dialog.show();
    }

    public void showSessionInit(String session) {
        // A transaction is committed only while the fragment is added and its state is not saved,
        // because committing after the state is saved throws IllegalStateException.
        if(isAdded()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (!fragmentManager.isStateSaved()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Any earlier "sessionInit" dialog is removed in the same transaction, so at most
                // one is shown.
                Fragment prev = fragmentManager.findFragmentByTag("sessionInit");
                if (prev != null) {
                    ft.remove(prev);
                }

                final SessionInitDialog sessionInitDialog = SessionInitDialog.newInstance(session);

                ft.add(sessionInitDialog, "sessionInit");
                ft.commit();
            }
        }
    }
}
