/*
 * Lets the user pick a home point and a radius on a map shown in a BridgeWebView, and submits them
 * to the bound service; in read-only mode it only shows the current home zone, either a point with
 * its radius or a district polygon. onCreate picks the starting point and radius from the saved
 * state, the state argument or the preferences. onCreateView wires the controls, loads the map
 * page and pushes the point to it. On each resume the fragment subscribes to service events that
 * supply the device location, a profile city center and the home state. pointSource ranks where
 * the point came from, so a weaker fallback never overwrites a stronger point; submitPoint stores
 * the point and waits on a service callback that either closes the dialog or shows an error.
 */
package homepoint;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import app.support.Logger;
import support.StringUtils;
import app.support.TileUrlResolver;

import app.prefs.AppPrefs;
import app.prefs.SettingsReader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.event.EventManager;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseDialogFragment;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.service.HomeCallback;
import su.zenlebex.client.service.HomeModeManager;
import su.zenlebex.client.service.SkatServiceBinder2;
import su.zenlebex.client.util.Geometry;

/**
 * Dialog for choosing the home point and its radius on a map, or for viewing the current
 * home zone (district polygon or point) in read-only mode.
 */
public class HomePointDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    
    /**
     * Tag for the Logger warning written when the map sends a point that cannot be parsed.
     */
    private static final String TAG = "HomePointDialogFragment";
    /**
     * Argument keys written by the two factory methods and read back in onCreate.
     */
    private static final String ARG_HOME_STATE = "homeState";
    private static final String ARG_READ_ONLY = "readOnly";
    private static final String ARG_REGION_NAME = "regionName";
    
    /** Current home mode state; updated from the service. */
    HomeState homeState;
    /** District name for the read-only view, {@code null} when unavailable. */
    String regionName;
    /**
     * Created in onAttach, detached in onPause, and rebound to the found binder on every
     * subscribeToService call.
     */
    EventManager eventReceiver;
    /**
     * Obtained in onCreate; supplies the radius steps, the maximum radius, the daily limit and the
     * last submitted home point.
     */
    SharedPreferences prefs;
    
    /**
     * Read from the arguments in onCreate; stays false when there are no arguments.
     */
    boolean readOnly;
    /**
     * Cleared in onDestroyView; subscribeToService and the submit callback check it before they
     * touch views.
     */
    View rootView;
    /**
     * Null before onCreateView and after onDestroyView, so callMap, updateLocation and
     * setCityCenter return early then.
     */
    BridgeWebView mapView;
    EditText radiusEdit;
    SeekBar radiusSeekBar;
    Button enableButton;
    TextView messageView, remainingView;
    /**
     * Both stay null until a point is known; sendPoint, submitPoint and onSaveInstanceState
     * require both to be set.
     */
    Double latitude, longitude;
    /**
     * pending is true from a submit until its callback or a RemoteException and blocks a second
     * submit; zoneSent makes sure the district polygon is sent only once.
     */
    boolean pending, zoneSent;
    /** Source of the point: 0 none, 1 city center, 2 device location, 3 chosen or stored. */
    int pointSource = 0;
    /** The radius in meters; snapped to {@link #radiusOptions} when editable. */
    int radius;
    /**
     * Raw list of Integer. Index 0 is treated as the minimum, the last element as the maximum and
     * the gap between the first two as the step; onCreate never leaves it empty.
     */
    List radiusOptions;
    /** True while {@link #setRadiusText(int)} writes into the field so the listener ignores the write. */
    boolean settingText;
    
    
    /**
     * Editable mode; no region name is stored because only the read-only view describes a
     * district.
     */
    public static HomePointDialogFragment newInstance(HomeState homeState) {
        HomePointDialogFragment fragment = new HomePointDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_HOME_STATE, homeState);
        args.putBoolean(ARG_READ_ONLY, false);
        fragment.setArguments(args);
        return fragment;
    }
    
    /** Read-only mode; the edit controls are hidden (see {@link #readOnly}). */
    public static HomePointDialogFragment newReadOnlyInstance(HomeState homeState, String regionName) {
        HomePointDialogFragment fragment = new HomePointDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_HOME_STATE, homeState);
        args.putBoolean(ARG_READ_ONLY, true);
        args.putString(ARG_REGION_NAME, regionName);
        fragment.setArguments(args);
        return fragment;
    }
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The inherited service may still be null here; subscribeToService rebinds the receiver
        // once a binder is found.
        eventReceiver = new EventManager(context);
        eventReceiver.setService(service);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = App.getPreferencesFor(requireContext());
        Bundle arguments = getArguments();
        
        if (arguments != null) {
            // Missing keys give null for the state and region name and false for read-only.
            homeState = arguments.getParcelable(ARG_HOME_STATE);
            readOnly = arguments.getBoolean(ARG_READ_ONLY, false);
            regionName = arguments.getString(ARG_REGION_NAME);
        }
        // the step list drives both the radius field and the slider
        radiusOptions = SettingsReader.getRadiusSteps(prefs);
        // An empty step list becomes a single option equal to the maximum radius, clamped to at
        // least 1. For example, a maximum of 0 gives the options [1]. Every later get(0) and
        // get(size - 1) depends on this.
        if (radiusOptions.isEmpty()) {
            List steps = new ArrayList();
            steps.add(Integer.valueOf(Math.max(1, SettingsReader.getMaxRadius(prefs))));
            radiusOptions = steps;
        }
        if (savedInstanceState != null) {
            // restored state takes precedence over the stored point
            if (savedInstanceState.containsKey("lat") && savedInstanceState.containsKey("lon")) {
                latitude = savedInstanceState.getDouble("lat");
                longitude = savedInstanceState.getDouble("lon");
            }
            pointSource = savedInstanceState.getInt("pointSource", 0);
            // The radius is snapped because the saved value may not be a current option; with
            // options [500, 1000, 1500], 1200 becomes 1000, which is 200 away rather than 300.
            radius = nearestRadius(savedInstanceState.getInt("radius", (Integer) radiusOptions.get(0)));
        } else if (readOnly) {
            // view mode shows the current home only
            if (homeState != null && homeState.isPoint()) {
                latitude = homeState.getLat();
                longitude = homeState.getLon();
                Integer serverRadius = homeState.getRadius();
                // In view mode the server radius is shown as it is, not snapped, and a missing
                // radius becomes 0. pointSource becomes 3 only when both coordinates exist.
                radius = serverRadius != null ? serverRadius.intValue() : 0;
                if (latitude != null && longitude != null) {
                    pointSource = 3;
                }
            }
        } else {
            // the last submitted point and radius from the preferences
            double[] stored = AppPrefs.getHomePoint(prefs);
            
            if (stored != null) {
                latitude = stored[0];
                longitude = stored[1];
                pointSource = 3;
            }
            // A stored radius of zero or less counts as none, so the first option is used;
            // otherwise the stored radius is snapped to the current options.
            int storedRadius = AppPrefs.getHomeRadius(prefs);
            
            radius = nearestRadius(storedRadius <= 0 ? (Integer) radiusOptions.get(0) : storedRadius);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Fails at once if the dialog has no window, instead of failing on the setSoftInputMode
        // call below.
        Objects.requireNonNull(window);
        // resize for the keyboard
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_point_dialog, container, false);
        
        ((TextView) rootView.findViewById(R.id.homePointTitle)).setText(
                readOnly ? R.string.home_point_view_title : R.string.home_point_title);
        messageView = rootView.findViewById(R.id.homePointMessage);
        remainingView = rootView.findViewById(R.id.homePointRemaining);
        radiusEdit = rootView.findViewById(R.id.homePointRadiusEdit);
        radiusSeekBar = rootView.findViewById(R.id.homePointRadiusSeekBar);
        enableButton = rootView.findViewById(R.id.homePointEnableButton);
        enableButton.setOnClickListener(this);
        
        Button cancelButton = rootView.findViewById(R.id.homePointCancelButton);
        cancelButton.setOnClickListener(this);
        // view mode hides the edit controls
        rootView.findViewById(R.id.homePointHint).setVisibility(readOnly ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.homePointRadiusContainer).setVisibility(readOnly ? View.GONE : View.VISIBLE);
        enableButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        cancelButton.setText(readOnly ? R.string.home_point_close : R.string.home_point_cancel);
        // The radius controls are wired only in edit mode, so in read-only mode setRadiusText and
        // the seek bar are never used.
        if (!readOnly) {
            setupRadiusControls();
        }
        // Both calls run before the map exists; updateRemainingText hides its view in read-only
        // mode.
        updateRemainingText();
        updateEnableButton();
        if (readOnly) {
            // The summary fills messageView, which is bound above.
            showSummary();
        }
        mapView = rootView.findViewById(R.id.homePointMap);
        mapView.setDefaultHandler(new DefaultHandler());
        mapView.setWebChromeClient(new WebChromeClient());
        mapView.getSettings().setJavaScriptEnabled(true);
        
        try {
            // TileUrlResolver builds the page URL from the bundled asset path; if it fails, the
            // exception is only printed and the map page is not loaded.
            mapView.loadUrl(TileUrlResolver.buildTilesUrl("file:///android_asset/homePointMap.html", rootView));
        } catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException e) {
            e.printStackTrace();
        }
        // The page reports a point as JSON with latitude and longitude. The bridge callback is
        // answered with null whether or not the point parsed.
        mapView.registerHandler("pointChanged", new BridgeHandler() {
            @Override
            public void handler(String json, CallBackFunction callBack) {
                handleMapPoint(json);
                if (callBack != null) {
                    callBack.onCallBack(null);
                }
            }
        });
        // The page is told the mode first and then given the current point with fit set; sendPoint
        // does nothing while no point is known.
        callMap("setReadOnly", jsonOf("readOnly", readOnly));
        sendPoint(true);
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Fragment parent = getParentFragment();
        
        // When the dialog is nested in a BaseFragment, subscribing goes through the parent's
        // runOnActivity. Because that may run later, subscribeToService rechecks isResumed and
        // rootView.
        if (parent instanceof BaseFragment) {
            ((BaseFragment) parent).runOnActivity(new Runnable() {
                @Override
                public void run() {
                    subscribeToService();
                }
            });
            return;
        }
        subscribeToService();
    }
    
    @Override
    public void onPause() {
        // Pairs with the setService call that subscribeToService makes on each resume.
        eventReceiver.detachService();
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The coordinates are saved only as a pair, which matches the check for both keys in
        // onCreate.
        if (latitude != null && longitude != null) {
            outState.putDouble("lat", latitude);
            outState.putDouble("lon", longitude);
        }
        outState.putInt("pointSource", pointSource);
        outState.putInt("radius", radius);
    }
    
    @Override
    public void onDestroyView() {
        if (mapView != null) {
            BridgeWebView map = mapView;
            // The field is cleared before destroy so that callMap and the null checks elsewhere
            // never reach a destroyed WebView.
            mapView = null;
            map.destroy();
        }
        // With rootView null, subscribeToService becomes a no-op after the view is gone.
        rootView = null;
        super.onDestroyView();
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.homePointCancelButton) {
            dismissIfAdded();
            return;
        }
        if (id == R.id.homePointEnableButton) {
            submitPoint();
        }
    }
    
    @Override
    protected void setDialogLayout() {
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        // the dialog uses the whole screen
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    private void subscribeToService() {
        // The call can arrive later through runOnActivity, after a pause or after the view was
        // destroyed.
        if (!isAdded() || !isResumed() || rootView == null) {
            return;
        }
        
        SkatServiceBinder2 binder = findService();
        if (binder == null) {
            return;
        }
        // The parent's binder is cached in the own field; sendZonePolygon reads the service field
        // directly.
        service = binder;
        
        // Detaching first keeps repeated resumes from stacking bindings on the same receiver.
        eventReceiver.detachService();
        eventReceiver.setService(binder);
        // The polygon is requested on every resume in view mode until it has been sent once.
        if (readOnly) {
            sendZonePolygon();
        }
        
        eventReceiver.subscribe("SkatServiceState", 7, new EventReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                if (resultData == null) {
                    return;
                }
                // This listener reads latitude, longitude and bearing from the bundle; a missing
                // key reads as 0.0.
                updateLocation(resultData.getDouble("latitude"), resultData.getDouble("longitude"), resultData.getDouble("bearing"));
            }
        });
        eventReceiver.subscribe("SkatServiceState", 3, new EventReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                if (resultData == null) {
                    return;
                }
                String otherJson = resultData.getString("profile");
                // A missing or empty profile string, or a profile without both coordinates, leaves
                // the city center untouched.
                Profile profile = StringUtils.isEmpty(otherJson) ? null : new Profile(otherJson);
                
                if (profile == null || profile.getLatitude() == null || profile.getLongitude() == null) {
                    return;
                }
                setCityCenter(profile.getLatitude(), profile.getLongitude());
            }
        });
        eventReceiver.subscribe("SkatServiceState", 14, new EventReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                if (resultData == null) {
                    return;
                }
                // The class loader must be set before getParcelable so that the bundle can
                // unmarshal HomeState.
                resultData.setClassLoader(HomeState.class.getClassLoader());
                applyState((HomeState) resultData.getParcelable("state"));
            }
        });
        // no user or device point yet: center on the last known position
        if (pointSource < 2) {
            try {
                Location location = binder.getLastLocation();
                if (location != null) {
                    updateLocation(location.getLatitude(), location.getLongitude(),
                            location.hasBearing() ? location.getBearing() : -1);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /** The own service field first, then the parent fragment's. */
    private SkatServiceBinder2 findService() {
        if (service != null) {
            return service;
        }
        Fragment parent = getParentFragment();
        
        if (parent instanceof BaseFragment) {
            SkatServiceBinder2 parentService = ((BaseFragment) parent).service;
            if (parentService != null) {
                return parentService;
            }
        }
        return null;
    }
    
    /**
     * In edit mode the new state replaces homeState and an active home closes the dialog. In view
     * mode homeState is kept and the dialog closes once the home is no longer active.
     */
    private void applyState(HomeState state) {
        if (state == null) {
            return;
        }
        if (!readOnly) {
            homeState = state;
            // the home is active, the dialog closes
            if (state.isActive()) {
                dismissIfAdded();
                return;
            }
            updateRemainingText();
            return;
        }
        // an open view of a lost home closes
        if (!state.isActive()) {
            dismissIfAdded();
        }
    }
    
    private void dismissIfAdded() {
        if (!isAdded()) {
            return;
        }
        // Calling dismiss() after the state is saved throws IllegalStateException, so the
        // state-loss variant is used then.
        if (isStateSaved()) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
    
    private void submitPoint() {
        // When neither readOnly nor pending is set, commitRadiusEdit runs first and may correct
        // the radius or show the range error. A false result stops the submit.
        if (readOnly || pending || !commitRadiusEdit()) {
            return;
        }
        if (latitude == null || longitude == null) {
            showMessage(getString(R.string.home_point_no_point));
            return;
        }
        if (homeState != null && !homeState.isAvailable()) {
            // The reset time goes into the error parameters as a small JSON object only when it is
            // positive.
            String params = homeState.getResetsAt() > 0 ? "{\"resets_at\":" + homeState.getResetsAt() + "}" : null;
            showMessage(HomeModeManager.errorMessage(requireContext(), "homeerr:limit", null, params));
            return;
        }
        SkatServiceBinder2 binder = findService();
        if (binder == null) {
            showMessage(getString(R.string.skat_service_not_run));
            return;
        }
        // The values are unboxed once, so the stored preference and the service call use the same
        // numbers.
        double submitLatitude = latitude;
        double submitLongitude = longitude;
        int submitRadius = radius;
        // The preference is written before the service answers, so it keeps this point even if the
        // service reports an error.
        AppPrefs.setHomePoint(prefs, submitLatitude, submitLongitude, submitRadius);
        // Source 3 stops later location or city-center events from moving the submitted point.
        pointSource = 3;
        pending = true;
        hidePrompt();
        updateEnableButton();
        try {
            // onHomeMessage clears pending and shows the error only while a context and a view
            // still exist. onHomeState hands the new state to a DistrictsFragment parent and
            // closes the dialog.
            binder.setHomePoint(submitLatitude, submitLongitude, submitRadius, new HomeCallback.Stub() {
                @Override
                public void onHomeMessage(String code, String message, String params) {
                    pending = false;
                    Context context = getContext();
                    if (context != null && rootView != null) {
                        updateEnableButton();
                        showMessage(HomeModeManager.errorMessage(context, code, message, params));
                    }
                }
                
                @Override
                public void onHomeState(HomeState state) {
                    pending = false;
                    Fragment parent = getParentFragment();
                    if (parent instanceof DistrictsFragment) {
                        ((DistrictsFragment) parent).setHomeState(state);
                    }
                    dismissIfAdded();
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            // Resetting pending here restores the button so the user can retry.
            pending = false;
            updateEnableButton();
            showMessage(getString(R.string.home_error_unknown));
        }
    }
    
    /**
     * The device position is a fallback center; it only replaces no point or the city center.
     */
    private void updateLocation(double _latitude, double _longitude, double bearing) {
        // Before the view exists, the event is dropped entirely, including its use as a fallback
        // point.
        if (mapView == null) {
            return;
        }
        try {
            JSONObject arg = new JSONObject();
            arg.put("latitude", _latitude);
            arg.put("longitude", _longitude);
            arg.put("rotationAngle", bearing);
            callMap("setMyLocation", arg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only edit mode with no point or only the city center adopts the device position. Once
        // the source is 2, later location events just move the location marker.
        if (!readOnly && pointSource < 2) {
            setPoint(_latitude, _longitude, 2);
            sendPoint(true);
        }
    }
    
    private void handleMapPoint(String json) {
        // a read-only view ignores points from the map
        if (readOnly) {
            return;
        }
        try {
            JSONObject arg = new JSONObject(json);
            // A point from the map always wins and gets source 3, so later fallbacks cannot
            // replace it.
            setPoint(arg.getDouble("latitude"), arg.getDouble("longitude"), 3);
            // Any earlier error or correction message is hidden once the user picks a point.
            hidePrompt();
        } catch (JSONException e) {
            // Malformed JSON keeps the previous point.
            Logger.warn(TAG, "Bad point from the map: " + json);
        }
    }
    
    /**
     * The profile's city center is the first fallback center; it only replaces no point.
     */
    private void setCityCenter(double _latitude, double _longitude) {
        if (mapView == null) {
            return;
        }
        try {
            JSONObject arg = new JSONObject();
            arg.put("latitude", _latitude);
            arg.put("longitude", _longitude);
            callMap("setCityCenter", arg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Source 0 only: the city center never replaces a device location or a chosen point.
        if (!readOnly && pointSource < 1) {
            setPoint(_latitude, _longitude, 1);
            sendPoint(true);
        }
    }
    
    private void callMap(String method, JSONObject arg) {
        BridgeWebView map = mapView;
        if (map == null) {
            return;
        }
        // A null callback means no reply from the page is awaited.
        map.callHandler(method, arg.toString(), null);
    }
    
    /**
     * setPoint does not update the map; callers call sendPoint when needed, so points that came
     * from the map are not sent back to it.
     */
    private void setPoint(double _latitude, double _longitude, int source) {
        latitude = _latitude;
        longitude = _longitude;
        pointSource = source;
        updateEnableButton();
    }
    
    private void sendRadius() {
        callMap("setRadius", jsonOf("radius", radius));
    }
    
    /**
     * The fit flag is passed to the page; every call here passes true.
     */
    private void sendPoint(boolean fit) {
        if (latitude == null || longitude == null) {
            return;
        }
        try {
            JSONObject arg = new JSONObject();
            arg.put("latitude", latitude);
            arg.put("longitude", longitude);
            arg.put("radius", radius);
            arg.put("fit", fit);
            callMap("setPoint", arg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void sendZonePolygon() {
        // Runs only for an active district home and only until one send succeeds.
        if (zoneSent || homeState == null || !homeState.isActive() || !homeState.isDistrict()) {
            return;
        }
        Integer regionId = homeState.getRegionId();
        RegionPolygon polygon = null;
        // Reads the service field, which subscribeToService sets before calling this method.
        if (regionId != null && service != null) {
            try {
                polygon = service.getRegionPolygon(regionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        List vertices = polygon == null ? null : polygon.getCoordinates();
        // a polygon needs at least three vertices
        if (vertices == null || vertices.size() < 3) {
            showMessage(describeDistrict() + "\n" + getString(R.string.home_point_no_polygon));
            return;
        }
        try {
            JSONArray coordinates = new JSONArray();
            
            // Each vertex becomes a [latitude, longitude] pair; a triangle gives
            // [[a,b],[c,d],[e,f]].
            for (Geometry.Coordinate vertex : (List<Geometry.Coordinate>) vertices) {
                JSONArray pair = new JSONArray();
                pair.put(vertex.latitude);
                pair.put(vertex.longitude);
                coordinates.put(pair);
            }
            JSONObject arg = new JSONObject();
            arg.put("coordinates", coordinates);
            callMap("setZonePolygon", arg);
            // Set only after the call to the page succeeds, so a JSON failure leaves the send open
            // for retry.
            zoneSent = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The radius is shown in kilometres with up to two decimal places in the device locale; 1500
     * becomes 1.5 (1,5 in some locales). An active home that is neither a point with a radius nor
     * a district leaves the message unchanged.
     */
    private void showSummary() {
        if (homeState == null || !homeState.isActive()) {
            showMessage(getString(R.string.home_point_no_zone));
        } else if (homeState.isPoint() && homeState.getRadius() != null) {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            format.setMaximumFractionDigits(2);
            showMessage(getString(R.string.home_mode_widget_point, format.format(homeState.getRadius().intValue() / 1000.0)));
        } else if (homeState.isDistrict()) {
            showMessage(describeDistrict());
        }
    }
    
    private void showMessage(String message) {
        if (messageView == null) {
            return;
        }
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
    
    private void hidePrompt() {
        // In read-only mode the message holds the summary, so it stays visible.
        if (messageView != null && !readOnly) {
            messageView.setVisibility(View.GONE);
        }
    }
    
    private void updateEnableButton() {
        if (enableButton == null) {
            return;
        }
        // disabled while a submit is in flight
        enableButton.setEnabled(!pending);
        // The button is disabled and relabelled while a submit is in flight.
        enableButton.setText(pending ? R.string.home_point_enabling : R.string.home_point_enable);
    }
    
    /** Shows the limit error, the remaining attempts or the attempt hint; hidden in read-only mode. */
    private void updateRemainingText() {
        if (remainingView == null) {
            return;
        }
        if (readOnly) {
            remainingView.setVisibility(View.GONE);
            return;
        }
        // Checked in order of precedence: the limit error, then the remaining count when a daily
        // limit applies, then the attempt hint when no state has arrived yet but the preferences
        // set a limit; otherwise the view is hidden.
        String text = null;
        
        if (homeState != null && !homeState.isAvailable()) {
            String params = homeState.getResetsAt() > 0 ? "{\"resets_at\":" + homeState.getResetsAt() + "}" : null;
            text = HomeModeManager.errorMessage(requireContext(), "homeerr:limit", null, params);
        } else if (homeState != null && !homeState.isNoDailyLimit() && homeState.getRemaining() != null) {
            text = getString(R.string.home_point_remaining, homeState.getRemaining(), Integer.valueOf(homeState.getDailyLimit()));
        } else if (homeState == null && SettingsReader.getDailyLimit(prefs) > 0) {
            // no state yet, the count is unknown
            text = getString(R.string.home_point_attempt);
        }
        remainingView.setText(text != null ? text : "");
        remainingView.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
    
    private String describeDistrict() {
        // Callers reach this method only with a non-null homeState; the region name is preferred,
        // and a missing id shows as 0.
        Integer regionId = homeState.getRegionId();
        
        if (regionName != null) {
            return getString(R.string.home_mode_widget_district, regionName);
        }
        return getString(R.string.home_mode_widget_district_id, regionId != null ? regionId.intValue() : 0);
    }
    
    /**
     * The step is the second option minus the first, or the minimum when there is only one option.
     * [500, 1000, 1500] gives 500, 1500 and 500; [300] gives 300, 300 and 300.
     */
    private String radiusRangeError() {
        Integer min = (Integer) radiusOptions.get(0);
        int minValue = min;
        Integer max = (Integer) radiusOptions.get(radiusOptions.size() - 1);
        return getString(R.string.home_error_radius_range, min, max,
                Integer.valueOf(radiusOptions.size() > 1 ? ((Integer) radiusOptions.get(1)).intValue() - minValue : minValue));
    }
    
    private void setupRadiusControls() {
        Integer min = (Integer) radiusOptions.get(0);
        int minValue = min;
        Integer max = (Integer) radiusOptions.get(radiusOptions.size() - 1);
        int step = radiusOptions.size() > 1 ? ((Integer) radiusOptions.get(1)).intValue() - minValue : minValue;
        ((TextView) rootView.findViewById(R.id.homePointRadiusRange))
                .setText(getString(R.string.home_point_radius_range, min, max, Integer.valueOf(step)));
        // Progress is an index into radiusOptions, so the maximum is size - 1. Every edit-mode
        // path snaps radius in onCreate, so indexOf finds it.
        radiusSeekBar.setMax(radiusOptions.size() - 1);
        // With a single option there is nothing to slide, so the bar is disabled.
        radiusSeekBar.setEnabled(radiusOptions.size() > 1);
        radiusSeekBar.setProgress(radiusOptions.indexOf(Integer.valueOf(radius)));
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The fromUser check ignores the setProgress calls made by the text watcher and by
                // commitRadiusEdit.
                if (fromUser && progress >= 0 && progress < radiusOptions.size()) {
                    radius = (Integer) radiusOptions.get(progress);
                    setRadiusText(radius);
                    sendRadius();
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Clearing focus triggers the focus listener below, which commits any typed value
                // before the slide starts.
                radiusEdit.clearFocus();
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The initial text is set before the watcher is attached.
        setRadiusText(radius);
        radiusEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (settingText) {
                    return;
                }
                Integer value = parseRadius(editable.toString());
                // values outside the range are corrected when the edit is committed
                if (value != null && value.intValue() >= ((Integer) radiusOptions.get(0)).intValue()
                        && value.intValue() <= ((Integer) radiusOptions.get(radiusOptions.size() - 1)).intValue()) {
                    int snapped = nearestRadius(value);
                    if (snapped != radius) {
                        radius = snapped;
                        radiusSeekBar.setProgress(radiusOptions.indexOf(Integer.valueOf(snapped)));
                        sendRadius();
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
        radiusEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitRadiusEdit();
                }
                // Returning false lets the editor's default handling of the action still run.
                return false;
            }
        });
        radiusEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus commits the text, correcting or rejecting it.
                    commitRadiusEdit();
                }
            }
        });
    }
    
    /** Snaps the entered radius to the nearest option; returns false when the input is not a positive number. */
    private boolean commitRadiusEdit() {
        EditText edit = radiusEdit;
        if (edit == null) {
            // Without an edit field there is nothing to commit, so the submit is not blocked.
            return true;
        }
        Integer value = parseRadius(edit.getText().toString());
        // Any positive value is snapped, even one out of range; 5000 with a maximum of 1500
        // becomes 1500 and the correction message is shown. Empty, non-numeric, zero or negative
        // input restores the current radius, shows the range error and returns false.
        if (value != null && value.intValue() > 0) {
            int snapped = nearestRadius(value);
            if (snapped != value.intValue()) {
                showMessage(getString(R.string.home_point_radius_corrected, Integer.valueOf(snapped)));
            }
            if (snapped != radius) {
                radius = snapped;
                radiusSeekBar.setProgress(radiusOptions.indexOf(Integer.valueOf(snapped)));
                sendRadius();
            }
            setRadiusText(radius);
            return true;
        }
        setRadiusText(radius);
        showMessage(radiusRangeError());
        return false;
    }
    
    /** The option closest to the value; on a tie the larger one. */
    private int nearestRadius(int value) {
        // On an equal distance the larger option wins; with [500, 1000], 750 gives 1000.
        int nearest = (Integer) radiusOptions.get(0);
        for (Integer option : (List<Integer>) radiusOptions) {
            int candidate = option;
            int distance = Math.abs(candidate - value);
            int nearestDistance = Math.abs(nearest - value);
            if (distance < nearestDistance || (distance == nearestDistance && candidate > nearest)) {
                nearest = candidate;
            }
        }
        return nearest;
    }
    
    private void setRadiusText(int value) {
        // setText fires afterTextChanged synchronously; the flag keeps the watcher from reacting
        // to this write.
        settingText = true;
        radiusEdit.setText(String.valueOf(value));
        settingText = false;
    }
    
    /**
     * No range check happens here; empty text and text that is not an int, including values too
     * large for an int, give null.
     */
    private static Integer parseRadius(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    private static JSONObject jsonOf(String name, Object value) {
        JSONObject arg = new JSONObject();
        try {
            // On a JSONException the object is returned without the key.
            arg.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arg;
    }
}
