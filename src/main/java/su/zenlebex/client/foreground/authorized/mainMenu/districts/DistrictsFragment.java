/*
 * Shows a grid of districts fed by a bound service, and lets the user act on a district, set or
 * view a home point or district, switch home mode off, pick a profile and toggle
 * auto-registration. onCreate builds the adapter, a main-thread Handler and the two service
 * callback stubs, and onServiceConnected registers those stubs with the service. Each service
 * callback posts its work to the main thread before it touches the adapter or views. Home-mode
 * state reaches the shared homeState field through setHomeState, from the service in onResume,
 * from event bus code 14, or from a HomeCallback made per request. updateHomeModeViews then
 * redraws the button, widget and highlighted home region from that field and the mode preference.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.prefs.SettingsReader;
import app.session.ProfileSelectDialog;
import app.support.Logger;

import homepoint.HomePointDialogFragment;
import homepoint.RegionActionsDialogFragment;
import homepoint.RegionsAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.Region;
import su.zenlebex.client.service.HomeCallback;
import su.zenlebex.client.service.HomeModeManager;
import su.zenlebex.client.service.RegionsCallback;
import su.zenlebex.client.service.StatusCallback;

/**
 * Short and long taps on a grid cell both lead to the same region handling, so the class listens
 * for both on the grid.
 */
public class DistrictsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Created in onCreate rather than with the view, so region data, counts and selection outlive
     * a view being destroyed and rebuilt.
     */
    RegionsAdapter regionAdapter;
    View rootView;
    /**
     * Built once in initListeners, and the same instance is passed to both add and remove so the
     * service can match it when unregistering.
     */
    RegionsCallback.Stub regionListener;
    StatusCallback.Stub skatListener;
    /**
     * Bound to the main looper; binder callbacks are posted through it because views and the
     * adapter must be touched on the main thread.
     */
    Handler mainHandler;
    /**
     * Stays null until the service or the event bus reports a state; the checks below treat null
     * as having no known limit and no active home mode.
     */
    HomeState homeState;

    private static final String TAG = "DistrictsFragment";

    /**
     * The adapter, handler and stubs must exist before onServiceConnected registers the stubs or
     * onCreateView attaches the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        regionAdapter = new RegionsAdapter(requireContext());
        mainHandler = new Handler(requireContext().getMainLooper());
        initListeners();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_districts,
                container,
                false
        );

        // Set the adapter
        GridView regionsGrid = rootView.findViewById(R.id.regionsGrid);
        regionsGrid.setOnItemClickListener(this);
        regionsGrid.setOnItemLongClickListener(this);
        regionsGrid.setAdapter(regionAdapter);

        setupRegionGrid();
        setupAutoregCheckbox();

        Button profileSelectButton = rootView.findViewById(R.id.profileSelectButton);
        profileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfileSelection();
            }
        });

        Button homeModeButton = rootView.findViewById(R.id.homeModeButton);
        // The relative drawables come back as start, top, end, bottom, so index 0 is the start
        // icon; mutate keeps the tint from spreading to other users of the same drawable, and the
        // tint takes the button's text colour so icon and label match.
        Drawable[] homeModeDrawables = homeModeButton.getCompoundDrawablesRelative();
        if (homeModeDrawables[0] != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(homeModeDrawables[0].mutate());
            DrawableCompat.setTint(wrappedDrawable, homeModeButton.getCurrentTextColor());
            homeModeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(wrappedDrawable, homeModeDrawables[1], homeModeDrawables[2], homeModeDrawables[3]);
        }
        homeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHomeModeButtonClick();
            }
        });

        rootView.findViewById(R.id.homeModeShowOnMapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHomePointOnMap();
            }
        });

        rootView.findViewById(R.id.homeModeSwitchOffButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmHomeModeSwitchOff();
            }
        });

        // homeState may still be null here, in which case the button gets its default label and
        // the widget stays hidden.
        updateHomeModeViews();

        return rootView;
    }

    /**
     * The limit check runs first, so an exhausted allowance shows a toast instead of opening the
     * dialog.
     */
    public void onHomeModeButtonClick() {
        if (!checkHomeModeLimit()) {
            return;
        }
        showHomePointDialog();
    }

    /**
     * Returns false and shows a toast only when a known state reports home mode unavailable; a
     * null state passes. When a reset time is known it is sent as a small JSON status, e.g.
     * getResetsAt() of 5400 gives {"resets_at":5400}; otherwise status stays null.
     */
    private boolean checkHomeModeLimit() {
        if (homeState != null && !homeState.isAvailable()) {
            String status = null;
            if (homeState.getResetsAt() > 0) {
                status = "{\"resets_at\":" + homeState.getResetsAt() + "}";
            }
            showToast(HomeModeManager.errorMessage(requireContext(), "homeerr:limit", null, status));
            return false;
        }
        return true;
    }

    /**
     * Returns early while no view exists; setHomeState and the callbacks can call this before
     * onCreateView or after the view is gone.
     */
    public void updateHomeModeViews() {
        if (rootView == null) {
            return;
        }
        String mode = SettingsReader.getMode(preferences);
        boolean isHomeModeEnabled = SettingsReader.isModeEnabled(mode);
        // Home mode counts as on only when the mode preference enables it and the reported state
        // is active, so an active state under a disabled mode still shows the button path.
        boolean isHomeMode = isHomeModeEnabled && homeState != null && homeState.isActive();

        Button button = rootView.findViewById(R.id.homeModeButton);
        View widget = rootView.findViewById(R.id.homeModeWidget);

        // The button is offered only while home mode is not active
        boolean showButton = !isHomeMode && SettingsReader.isPointMode(mode);
        button.setVisibility(showButton ? View.VISIBLE : View.GONE);
        if (showButton) {
            button.setText(homeModeButtonText());
        }
        widget.setVisibility(isHomeMode ? View.VISIBLE : View.GONE);
        if (isHomeMode) {
            updateHomeModeWidget();
        }

        // Only a district-type home is highlighted in the grid; passing null clears any earlier
        // highlight, e.g. after switching to a point or off.
        regionAdapter.setHomeRegion(isHomeMode && homeState.isDistrict() ? homeState.getRegionId() : null);
    }

    /**
     * Picks the label in priority order: no state gives the plain label, an unavailable state
     * gives the limit text (with the reset time when one is known), a daily limit with a known
     * remaining count gives remaining out of limit, and anything else falls back to the plain
     * label.
     */
    private String homeModeButtonText() {
        if (homeState == null) {
            return getString(R.string.home_mode_button);
        }
        if (!homeState.isAvailable()) {
            if (homeState.getResetsAt() > 0) {
                return getString(R.string.home_mode_button_limit_until, formatTime(homeState.getResetsAt()));
            }
            return getString(R.string.home_mode_button_limit);
        }
        if (!homeState.isNoDailyLimit() && homeState.getRemaining() != null) {
            return getString(R.string.home_mode_button_remaining, homeState.getRemaining(), homeState.getDailyLimit());
        }
        return getString(R.string.home_mode_button);
    }

    /**
     * Called only from updateHomeModeViews when home mode is on, so homeState is non-null here.
     */
    private void updateHomeModeWidget() {
        TextView since = rootView.findViewById(R.id.homeModeWidgetSince);
        Long sinceTimestamp = homeState.getSince();
        // A missing or non-positive start time leaves the line empty rather than hiding it.
        since.setText(sinceTimestamp != null && sinceTimestamp > 0
                ? getString(R.string.home_mode_widget_since, formatTime(sinceTimestamp))
                : "");

        TextView target = rootView.findViewById(R.id.homeModeWidgetTarget);
        if (homeState.isDistrict()) {
            Integer homeRegionId = homeState.getRegionId();
            // The adapter may not have the region list yet; then the text falls back to the
            // numeric id (0 if the id itself is null), and onRegions redraws once the list arrives
            // so the name replaces the id.
            Region homeRegion = homeRegionId != null ? regionAdapter.findRegion(homeRegionId) : null;
            String regionName = homeRegion != null ? homeRegion.name : null;
            if (regionName != null) {
                target.setText(getString(R.string.home_mode_widget_district, regionName));
            } else {
                target.setText(getString(R.string.home_mode_widget_district_id, homeRegionId != null ? homeRegionId : 0));
            }
            target.setVisibility(View.VISIBLE);
        } else if (homeState.isPoint() && homeState.getRadius() != null) {
            // The radius is divided by 1000 and shown with at most two fraction digits in the
            // device locale, e.g. 2500 becomes "2.5" and 1234 becomes "1.23" in an English locale.
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            format.setMaximumFractionDigits(2);
            String radiusKm = format.format(homeState.getRadius() / 1000.0);
            target.setText(getString(R.string.home_mode_widget_point, radiusKm));
            target.setVisibility(View.VISIBLE);
        } else {
            target.setVisibility(View.GONE);
        }

        TextView remaining = rootView.findViewById(R.id.homeModeWidgetRemaining);
        if (!homeState.isNoDailyLimit() && homeState.getRemaining() != null) {
            remaining.setText(getString(R.string.home_mode_widget_remaining, homeState.getRemaining(), homeState.getDailyLimit()));
            remaining.setVisibility(View.VISIBLE);
        } else {
            remaining.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a timestamp in seconds and multiplies by 1000 for the millisecond Date, e.g. 3600
     * becomes 3,600,000 ms; the result is hours and minutes in the device's default time zone.
     */
    private static String formatTime(long timestamp) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp * 1000));
    }

    /**
     * "register_enable" defaults to true when unset. When neither registering nor setting home is
     * allowed, the tap skips the dialog and opens the free orders list for that region. Otherwise
     * the actions dialog gets the region, whether it is currently selected, and both permission
     * flags.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Region region = (Region) regionAdapter.getItem(position);

        boolean canRegister = SettingsReader.readBooleanOrDefault(preferences, "register_enable", true);
        boolean canSetHome = isRegisterAllowed();
        if (!canRegister && !canSetHome) {
            openFreeOrders(region.id);
            return;
        }

        DialogFragment actionsDialog = RegionActionsDialogFragment.newInstance(
                region,
                regionAdapter.isSelected(region.id),
                canRegister,
                canSetHome
        );

        // show throws IllegalStateException if the fragment state is already saved; the exception
        // is swallowed and the tap simply does nothing.
        try {
            actionsDialog.show(getChildFragmentManager(), "region");
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Returning true consumes the long press, so no ordinary click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        onItemClick(parent, view, position, id);
        return true;
    }

    /**
     * A RemoteException here means the call to the service failed; it is only printed, and the
     * fragment keeps running without updates.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        if (service != null) {
            try {
                // Register listeners with the service
                service.addMessageListener(regionListener);
                service.addConnectionListener(skatListener);
                // The district names; the service asks again after each login.
                service.refreshLocation();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same stub instances that onServiceConnected registered.
     */
    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service != null) {
            try {
                // Unregister listeners from the service
                service.removeMessageListener(regionListener);
                service.removeConnectionListener(skatListener);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the "regionSize" preference to a column width in dp and a text size; any unrecognised
     * value falls to the "normal" sizes through default.
     */
    public void setupRegionGrid() {
        float width;
        float textSize;

        String regionSize = preferences.getString("regionSize", "normal");
        // Switching on a null String would throw NullPointerException, so null is replaced before
        // the switch.
        if (regionSize == null) {
            regionSize = "normal";
        }

        switch (regionSize) {
            case "micro":
                width = 60;
                textSize = 10;
                break;

            case "small":
                width = 80;
                textSize = 14;
                break;

            case "normal": default:
                width = 90;
                textSize = 16;
                break;

            case "big":
                width = 135;
                textSize = 24;
                break;

            case "large":
                width = 270;
                textSize = 48;
                break;
        }

        // Converts dp to pixels with the display density and truncates, e.g. 90 dp at density 2.0
        // gives 180 px.
        int dpWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width,
                getResources().getDisplayMetrics()
        );

        GridView g = rootView.findViewById(R.id.regionsGrid);
        g.setColumnWidth(dpWidth);
        // The text size goes to the adapter still in dp; no pixel conversion happens here.
        regionAdapter.setTextSizeDp(textSize);
    }

    /**
     * Does nothing once the fragment is detached. On confirmation it calls addResultCallback with
     * a fresh HomeCallback, whose replies come back through setHomeState or a toast; without a
     * service the confirmation has no effect.
     */
    public void confirmHomeModeSwitchOff() {
        if (getContext() == null) {
            return;
        }
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirmation)
            .setMessage(R.string.home_mode_switch_off_confirm)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (isServiceAvailable()) {
                        try {
                            service.addResultCallback(getHomeCallback());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The limit check runs before the dialog, so an exhausted allowance gives a toast instead. The
     * name falls back to the numeric id when null.
     */
    public void confirmDistrictChoice(int regionId, String regionName) {
        if (getContext() == null || !checkHomeModeLimit()) {
            return;
        }
        String target = regionName != null ? regionName : String.valueOf(regionId);
        String msg;
        // Wording choice: a known limited state with a remaining count shows it, e.g. remaining 2
        // of daily limit 3; with no state yet but a positive daily limit in preferences, the
        // attempt wording is used; all other cases use the unlimited wording.
        if (homeState != null && !homeState.isNoDailyLimit() && homeState.getRemaining() != null) {
            msg = getString(R.string.home_mode_district_confirm, target,
                    homeState.getRemaining(), homeState.getDailyLimit());
        } else if (homeState == null && SettingsReader.getDailyLimit(preferences) > 0) {
            msg = getString(R.string.home_mode_district_confirm_attempt, target);
        } else {
            msg = getString(R.string.home_mode_district_confirm_unlimited, target);
        }
        new AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirmation)
            .setMessage(msg)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (isServiceAvailable()) {
                        try {
                            // regionId is captured from the parameter, which Java allows because
                            // it is never reassigned.
                            service.subscribe(regionId, getHomeCallback());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * When the "autoreg_button_mode" preference is "1" and the activated flag is set, the flag is
     * cleared; it runs after every region state change. apply writes asynchronously, unlike commit
     * in onAutoregCheckChanged.
     */
    private void refreshAutoregMode() {
        boolean isAutoreg = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean isAutoregActivated = preferences.getBoolean("autoreg_activated", false);

        if (isAutoreg && isAutoregActivated) {
            Logger.log(TAG, "Autoreg button mode is activated - disable autoregistry");
            preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    /**
     * Every callback copies its arguments into finals and posts a Runnable, because the binder
     * thread must not touch the adapter or views. Only onRegions and onStarted reach views, and
     * those check that a view and context still exist first.
     */
    public void initListeners() {
        regionListener = new RegionsCallback.Stub() {
            @Override
            public void onStateChanged(final int regionId, final int state) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Region state is stored first, then the auto-registration flag is
                        // re-checked against the button mode.
                        regionAdapter.setSelected(regionId, state);
                        refreshAutoregMode();
                    }
                });
            }

            @Override
            public void onProgress(final int regionId, final int progress) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionAdapter.setRegionCars(regionId, progress);
                    }
                });
            }

            @Override
            public void onCarCountChanged(final int regionId, final int carCount) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionAdapter.setRegionFreeOrders(regionId, carCount);
                    }
                });
            }

            @Override
            public void onRegions(final List regionsList) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a new list, the home views are redrawn so a district widget
                        // showing only an id can show the region name.
                        regionAdapter.setRegions(regionsList);
                        if (rootView != null && getContext() != null) {
                            updateHomeModeViews();
                        }
                    }
                });
            }

            @Override
            public void onRegionSelected(final int regionId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionAdapter.flashNewOrders(regionId);
                    }
                });
            }

            @Override
            public void onRegionsCleared() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passing null clears the selected region in the adapter.
                        regionAdapter.setSelectedRegion(null);
                    }
                });
            }

            @Override
            public void onRegionUpdated(final int regionId, final int cars, final int freeOrders) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionAdapter.setRegionCounts(regionId, cars, freeOrders);
                    }
                });
            }
        };

        // Only onStarted acts: it re-applies the auto-registration checkbox and home-mode views
        // from the current preferences and state; the other status events are ignored by this
        // fragment.
        skatListener = new StatusCallback.Stub() {
            @Override
            public void onStarted() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null && getContext() != null) {
                            setupAutoregCheckbox();
                            updateHomeModeViews();
                        }
                    }
                });
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onMessage(String msg) {
            }

            @Override
            public void onStateFlags(boolean whiteOrderAnswering, int inappState, int workState) {
            }

            @Override
            public void onOrderUpdated(Order order, long costWithoutPercent) {
            }

            @Override
            public void onStatusChanged(int status) {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onOrderAccepted(Order order, int status, long time) {
            }

            @Override
            public void onTransactionDone(String orderId, double oIntegrationAmount, String s) {
            }

            @Override
            public void onBalanceChanged(String balance, double change) {
            }

            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onEvent(String e, int count) {
            }

            @Override
            public void onPriceChanged(String price, double maxPrice, int multiplier) {
            }

            @Override
            public void onDetailsReceived(int taximeter, int cost, boolean request5star, String status) {
            }

            @Override
            public void onCodeReceived(int code) {
            }
        };
    }

    /**
     * rootView is used without a null check, so this must run only while the view exists; the null
     * check on the button covers a layout without it.
     */
    public void setProfileButton(String name, boolean enabled) {
        Button b = rootView.findViewById(R.id.profileSelectButton);
        if (b != null) {
            b.setText(name);
            b.setVisibility(enabled? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing without a service or when "autoreg_required" is "1". Otherwise the checked
     * state is saved with commit, which writes synchronously before the service call. If the
     * preference is not saved, the box still shows the tapped state until setupAutoregCheckbox
     * resyncs it from the stored flag.
     */
    public void onAutoregCheckChanged(View view) {
        if (isServiceAvailable()) {
            String autoregEnable = preferences.getString("autoreg_required", "0");
            boolean autoregRequired = autoregEnable.equals("1");

            if (!autoregRequired) {
                CheckBox autoregCb = (CheckBox) view;
                boolean isChecked = autoregCb.isChecked();
                try {
                    preferences.edit().putBoolean("autoreg_activated", isChecked).commit();

                    service.setSoundEnabled(true);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only in district mode and while no home mode is active; a null state counts as
     * inactive. onItemClick uses this as its permission to set home.
     */
    public boolean isRegisterAllowed() {
        String mode = SettingsReader.getMode(preferences);
        if (!SettingsReader.isDistrictMode(mode)) {
            return false;
        }
        return homeState == null || !homeState.isActive();
    }

    /**
     * The region id travels to the free orders screen under the "regionId" key of the navigation
     * bundle.
     */
    public void openFreeOrders(int regionId) {
        Bundle bundle = new Bundle();
        bundle.putInt("regionId", regionId);
        this.navigateTo(R.id.action_districtsFragment_to_freeOrdersFragment, bundle);
    }

    /**
     * Skipped after state is saved, since showing a dialog then would throw, and skipped while a
     * dialog tagged "homePoint" exists, which stops double taps opening two. homeState is passed
     * as it is, possibly null.
     */
    public void showHomePointDialog() {
        if (getContext() == null || getChildFragmentManager().isStateSaved()) {
            return;
        }
        if (getChildFragmentManager().findFragmentByTag("homePoint") != null) {
            return;
        }
        HomePointDialogFragment.newInstance(homeState)
                .show(getChildFragmentManager(), "homePoint");
    }

    /**
     * Opens the read-only dialog only for an active home mode. It shares the "homePoint" tag, so
     * the edit and view dialogs never stack. A region name is added only for a district home whose
     * region the adapter already knows.
     */
    public void showHomePointOnMap() {
        if (getContext() == null || getChildFragmentManager().isStateSaved()) {
            return;
        }
        if (homeState == null || !homeState.isActive()) {
            return;
        }
        if (getChildFragmentManager().findFragmentByTag("homePoint") != null) {
            return;
        }
        String regionName = null;
        if (homeState.isDistrict() && homeState.getRegionId() != null) {
            Region homeRegion = regionAdapter.findRegion(homeState.getRegionId());
            if (homeRegion != null) {
                regionName = homeRegion.name;
            }
        }
        HomePointDialogFragment.newReadOnlyInstance(homeState, regionName)
                .show(getChildFragmentManager(), "homePoint");
    }

    /**
     * A detached fragment has no context, so the toast is silently dropped.
     */
    private void showToast(String message) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The state is stored even without a view, so the next onCreateView draws from it through
     * updateHomeModeViews.
     */
    public void setHomeState(HomeState h) {
        homeState = h;
        if (rootView != null && getContext() != null) {
            updateHomeModeViews();
        }
    }

    /**
     * A new stub is made for each request. State replies go through setHomeState; message replies
     * become a toast via HomeModeManager.errorMessage, skipped once the fragment is detached.
     */
    private HomeCallback.Stub getHomeCallback() {
        return new HomeCallback.Stub() {
            @Override
            public void onHomeState(HomeState state) {
                setHomeState(state);
            }

            @Override
            public void onHomeMessage(String code, String message, String extra) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                showToast(HomeModeManager.errorMessage(context, code, message, extra));
            }
        };
    }

    /**
     * The service's profile list is copied into an ArrayList for the dialog factory. The dialog is
     * added through a plain transaction; a RemoteException while fetching the profiles means no
     * dialog is shown.
     */
    public void showProfileSelection() {
        if (isServiceAvailable()) {
            try {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                ArrayList<Profile> profiles = new ArrayList<>(service.getProfiles());

                ProfileSelectDialog dialogFragment = ProfileSelectDialog.newInstance(profiles);
                ft.add(dialogFragment, "region");
                ft.commit();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An OnClickListener is used rather than a checked-change listener, so the toggle calls below
     * change the box without triggering onAutoregCheckChanged or writing preferences.
     */
    public void setupAutoregCheckbox() {
        CheckBox autoregCb = rootView.findViewById(R.id.autoregCheckbox);
        autoregCb.setEnabled(true);
        autoregCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoregCheckChanged(v);
            }
        });

        final boolean autoregEnable = SettingsReader.readBooleanPref(preferences, "autoreg_enable");
        autoregCb.setVisibility(autoregEnable? View.VISIBLE : View.GONE);

        final boolean autoregActivated = preferences.getBoolean("autoreg_activated", false);
        // The box is toggled only when it disagrees with the stored "autoreg_activated" flag, e.g.
        // stored true and unchecked.
        if ((autoregActivated && !autoregCb.isChecked()) ||
                (!autoregActivated && autoregCb.isChecked())) {
            autoregCb.toggle();
        }

        final boolean autoregRequired = SettingsReader.readBooleanPref(preferences, "autoreg_required");

        // A required auto-registration overrides the "autoreg_enable" visibility: the box is
        // shown, locked and checked, though the stored flag itself is left unchanged here.
        if (autoregRequired) {
            autoregCb.setVisibility(View.VISIBLE);
            autoregCb.setEnabled(false);

            if (!autoregCb.isChecked()) {
                autoregCb.toggle();
            }
        }
    }

    /**
     * Listeners are registered on every resume inside runOnActivity. Code 3 carries the profile
     * name and whether the profile can be changed; code 14 carries a HomeState parcel.
     */
    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Profile name and whether the profile can be changed
                eventBus.register("SkatServiceState", 3, new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int code, Bundle data) {
                        setProfileButton(data.getString("profileName"),
                                data.getBoolean("profileChangeEnabled", false));
                    }
                });
                // Home mode state updates
                eventBus.register("SkatServiceState", 14, new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int code, Bundle data) {
                        if (data == null) {
                            return;
                        }
                        // The Bundle needs a class loader that knows HomeState before
                        // getParcelable can rebuild the custom Parcelable.
                        data.setClassLoader(HomeState.class.getClassLoader());
                        setHomeState((HomeState) data.getParcelable("state"));
                    }
                });
                if (service != null) {
                    try {
                        // The current state is pulled from the service right away, and a refresh
                        // is requested only when the mode preference enables home mode.
                        setHomeState(service.getHomeState());
                        if (SettingsReader.isModeEnabled(SettingsReader.getMode(preferences))) {
                            service.requestHomeState(null);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
