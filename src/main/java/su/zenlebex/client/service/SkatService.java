package su.zenlebex.client.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;
import broadcast.StateBroadcaster;
import data.DataStore;
import fare.TaximeterController;
import gps.GpsController;
import su.zenlebex.client.service.HomeModeManager;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import network.CommandChannel;
import network.SocketConnection;
import org.json.JSONObject;
import app.support.SocketClient;
import app.support.MessageSound;
import su.zenlebex.client.model.BonusAccount;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.User;
import utils.EventSource;
import support.GpsUtils;
import app.support.Logger;
import utils.Speaker;

/**
 * Android service that holds the connection, order, GPS and taximeter state and fans events out to
 * the registered listener sets.
 */
public class SkatService extends Service implements SocketConnection.StateListener, CommandChannel.Listener, EventSource.Listener {

    public static String ratesKey;
    public DataStore dataStore;
    public SharedPreferences prefs;
    public boolean hasUpdates;
    private boolean gpsProviderEnabled;
    private Geocoder geocoder;
    public OrderState orderState;
    private String appVersionKey;
    public String deviceUuid;
    protected boolean initialized;
    private Toast notificationToast;
    public RemoteCallback remoteCallback;
    protected boolean bound;
    protected Integer currentOrderStatus;
    private String pendingState;
    private Double balance;
    private JSONObject lastResponse;
    private LocationAddressTask fixTask;
    private SocketConnection connection;
    public AlarmController alarmController;
    private CommandChannel commandChannel;
    public ChatManager chatNotifier;
    private Thread connectionThread;
    public SocketClient socketClient;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    public Location lastLocation;
    private Location previousLocation;
    private PowerManager.WakeLock wakeLock;
    private long satelliteStatusTime;
    public GpsController gpsController;
    private OrderWatcher.Callback orderWatcherCallback;
    public HomeModeManager homeModeManager;
    public StateBroadcaster stateBroadcaster;
    public com.github.zafarkhaja.semver.c_2 appVersion;
    public TaximeterNotStartedNotificator notStartedNotificator;
    private Timer timer;
    public TaximeterController taximeter;
    public MessageSound messageSound;
    public Speaker speaker;
    public SessionState sessionState;
    public int state = 1;
    private boolean reconnecting = false;
    private long lastLocationTime = 0L;
    /**
     * -1 means the count is unknown. clearSatelliteStatus restores these values.
     */
    private int visibleSatelliteCount = -1;
    private int usedSatelliteCount = -1;
    private List satellites = Collections.EMPTY_LIST;
    public final ListenerSet orderListeners = new ListenerSet();
    public final ListenerSet gpsListeners = new ListenerSet();
    public final ListenerSet messageListeners = new ListenerSet();
    public final ListenerSet errorListeners = new ListenerSet();
    public final ListenerSet regionListeners = new ListenerSet();
    public final ListenerSet paymentListeners = new ListenerSet();
    public final ListenerSet orderCheckListeners = new ListenerSet();
    public final ListenerSet statusListeners = new ListenerSet();
    public final ListenerSet alertListeners = new ListenerSet();
    public final ListenerSet dispatchListeners = new ListenerSet();
    public final ListenerSet settingsListeners = new ListenerSet();
    public Handler handler = new Handler();
    // Drops the satellite status once no update has arrived for 15 seconds
    private final Runnable satelliteTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A zero time means the status was already cleared, so the task stops instead of
            // rescheduling itself.
            if (SkatService.readSatelliteStatusTime(SkatService.this) == 0L) {
                return;
            }
            // Both times come from elapsedRealtime, which keeps counting in deep sleep and ignores
            // wall-clock changes.
            long elapsed = SystemClock.elapsedRealtime() - SkatService.readSatelliteStatusTime(SkatService.this);
            if (elapsed < 15000L) {
                // Waits only for the time still left. For example, an update 9 s ago means the
                // check runs again in 6 s rather than a full 15 s.
                handler.postDelayed(this, 15000L - elapsed);
                return;
            }
            SkatService.runClearSatelliteStatus(SkatService.this, "satellite status timed out");
        }
    };
    private final Runnable gpsStaleCheckTask = () -> markGpsInactiveIfStale();
    private final BroadcastReceiver gpsProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean enabled = GpsUtils.isGpsEnabled(SkatService.this);
            // Acts only on a real change of provider state. Location updates are restarted when
            // GPS comes back on, never when it goes off.
            if (enabled != SkatService.readGpsProviderEnabled(SkatService.this)) {
                SkatService.assignGpsProviderEnabled(SkatService.this, enabled);
                Logger.d("SkatService", "GPS provider enabled = " + enabled);
                if (enabled) {
                    SkatService.runRestartLocationUpdates(SkatService.this);
                }
            }
        }
    };
    public boolean banned = false;
    protected boolean extrasLoaded = true;
    protected boolean stopping = false;
    protected boolean notifyEnabled = true;
    protected boolean soundEnabled = true;
    public List profiles = new ArrayList<>();
    private final Map cache = new HashMap<>();
    public boolean hasOrderAlert = false;
    protected int activeOrderIndex = 0;
    private AtomicBoolean connected = new AtomicBoolean(false);
    public AtomicBoolean connectionRequired = new AtomicBoolean(false);
    private int reconnectAttempts = 5;
    public int preOrdersCount = 0;
    public String lastServerMessage = "";
    public RemoteCallbackList callbacks = new RemoteCallbackList<>();
    private OrderBuffer orderBuffer = new OrderBuffer();
    public boolean bonusFlag = false;
    public int adsCount = 0;
    public boolean polygonsLoaded = false;
    public int adsTotal = 0;
    public SessionInfo sessionInfo = null;
    private BonusAccount bonusAccount = null;
    private String statusMessage = "0";
    public List orderRecords = new ArrayList<>();
    public boolean autoConnect = true;
    public boolean extrasDirty = false;
    public Integer confirmedOrderId = null;
    public long lastSyncTime = 0L;
    public final Map pendingRequests = new LinkedHashMap<>();
    public Integer currentUserId = null;
    public Integer confirmMinutes = null;
    public int freeTimeoutMinutes = 10;
    public Integer protocolVersion = 1;
    private String[] confirmSettingKeys = new String[]{"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean debugEnabled = false;
    private final List pendingCallbacks = new ArrayList<>();
    private Date lastOrderDate = null;
    private int retryInterval = 60;
    private Integer gpsIntervalMs = 30000;
    public User currentUser = null;
    private Map banFlags = new HashMap<>();
    public boolean regionsLoaded = false;
    public List banReasons = new ArrayList<>();
    public int activeProfileIndex = 0;
    public List ranges = new ArrayList<>();
    public SparseArray profilesById = new SparseArray<>();
    private boolean commandListenerRegistered = false;
    private boolean debugMode = false;
    boolean gpsMocking = false;
    private final Runnable locationRetryTask = new Runnable() {
        @Override
        public void run() {
            Logger.e("SkatService", "Настройки были изменены. Пробуем подключиться");
            // The stored sid is blanked and the last response is dropped before any reconnect
            // attempt made under the changed settings.
            prefs.edit().putString("sid", "").apply();
            applyResponse(null);
            SocketClient client = socketClient;
            // Before the socket client exists there is nothing to reconnect, and no toast is
            // shown.
            if (client == null) {
                return;
            }

            if (client.isConfigured()) {
                Logger.d("SkatService", "Введены настройки. Пробуем подключиться");
                SkatService.runReconnect(SkatService.this);
                return;
            }

            Logger.d("SkatService", "Недостаточно данных для подключения");
            Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Static accessors like this give inner classes and package code access to private state
     * without widening field visibility.
     */
    static void assignTimer(SkatService service, Timer timer) {
        service.timer = timer;
    }

    static void assignLastResponse(SkatService service, JSONObject response) {
        service.lastResponse = response;
    }

    static void assignPendingState(SkatService service, String value) {
        service.pendingState = value;
    }

    /**
     * Stale means more than 15 s since the last fix. While lastLocationTime is still 0, the fix
     * counts as stale once the device has been up 15 s.
     */
    private boolean isFixStale() {
        return SystemClock.elapsedRealtime() - lastLocationTime > 15000L;
    }

    static void assignBalance(SkatService service, Double value) {
        service.balance = value;
    }

    static void assignDebugMode(SkatService service, boolean value) {
        service.debugMode = value;
    }

    private void updatePreOrdersCount(int count) {
        // The sound plays only when the count grows. Going 2 to 3 plays it, while 3 to 1 or 3 to 3
        // stays silent.
        if (count > this.preOrdersCount) {
            messageSound.play("roSound");
        }
        this.preOrdersCount = count;
        // begin() and finish() bracket every pass over a listener set. A callback that throws is
        // logged, and the remaining callbacks still run.
        for (StatusCallback callback : (ArrayList<StatusCallback>) orderListeners.begin()) {
            try {
                callback.onPreOrdersCountChanged(this.preOrdersCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finish();
        Bundle bundle = new Bundle();
        bundle.putInt("preOrdersCount", this.preOrdersCount);
        stateBroadcaster.broadcast("SkatServiceState", 6, bundle, true);
    }

    static void runAutoregCheck(SkatService service) {
        service.disableAutoregInButtonMode();
    }

    private void clearSatelliteStatus(String reason) {
        // Counts of -1 with an empty list mean unknown. Listeners are told only when status goes
        // from known to unknown, so repeated clears stay silent.
        boolean wasKnown = !(usedSatelliteCount < 0 && visibleSatelliteCount < 0 && satellites.isEmpty());
        usedSatelliteCount = -1;
        visibleSatelliteCount = -1;
        satelliteStatusTime = 0L;
        satellites = Collections.EMPTY_LIST;
        // Cancels any pending timeout so a cleared status is not cleared again later.
        handler.removeCallbacks(satelliteTimeoutTask);
        if (!wasKnown) {
            return;
        }
        Logger.d("SkatService", "Satellite status is unknown: " + reason);
        notifySatelliteStatus();
        notifySatellites();
    }

    static void runGpsStaleCheck(SkatService service) {
        service.markGpsInactiveIfStale();
    }

    private boolean loadRegionsFromFile() {
        // The map is locked for the whole reload and emptied first. A failure partway leaves it
        // holding only the lines read before the error.
        synchronized (pendingRequests) {
            pendingRequests.clear();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is "id,label" with an integer id. A line without a comma or with a
                    // non-numeric id ends the load with false.
                    String[] parts = line.split(",");
                    pendingRequests.put(Integer.parseInt(parts[0]), new LabeledRange(parts[1]));
                }
                return true;
            } catch (FileNotFoundException e) {
                // A missing file means nothing was saved yet. It returns false without a stack
                // trace.
                Logger.e("skat", "Нет сохраненных районов");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("skat", "Ошибка при загрузке районов");
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.e("skat", "Ошбика при закрытии файла районов");
                        // a failed close reports failure whatever happened before
                        return false;
                    }
                }
            }
        }
    }

    private boolean notifyOrderOffer(Order order, int kind, long time) {
        // True only if at least one listener took the offer without throwing. With no listeners it
        // returns false.
        boolean notified = false;
        for (StatusCallback callback : (ArrayList<StatusCallback>) orderListeners.begin()) {
            try {
                callback.onOrderOffered(order, kind, time);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finish();
        return notified;
    }

    static void runProcessMessage(SkatService service, String message) {
        service.processMessage(message);
    }

    private void log(String message) {
        Logger.d("skat", message);
    }

    private boolean notifyNextOrder(Order order, long time) {
        boolean notified = false;
        for (StatusCallback callback : (ArrayList<StatusCallback>) orderListeners.begin()) {
            try {
                callback.onNextOrder(order, time);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finish();
        // Speech is queued only when some listener took the order. The text is prepared first and
        // spoken after the sound ends.
        if (order != null && notified) {
            String text = order.getSpeechText(this);
            speaker.prepare(text);
            messageSound.playThen("sound:order:next", () -> speaker.speak(text));
        }
        return notified;
    }

    static long readNextUpdateDelay(SkatService service) {
        return service.nextUpdateDelay();
    }

    private void logMessage(String message) {
        Logger.d("skat", message);
    }

    static boolean readFixStale(SkatService service) {
        return service.isFixStale();
    }

    static boolean runLoadRegions(SkatService service) {
        return service.loadRegionsFromFile();
    }

    static void runLog(SkatService service, String message) {
        service.log(message);
    }

    static void runPostMessage(SkatService service, String message) {
        service.postMessage(message);
    }

    static void runReconnect(SkatService service) {
        service.startReconnect();
    }

    private void showDataSyncedToast() {
        if (notificationToast == null) {
            // One toast is created and reused, so repeated syncs re-show it instead of stacking
            // new ones.
            notificationToast = Toast.makeText(getBaseContext(), su.zenlebex.client.R.string.data_synced, Toast.LENGTH_SHORT);
        }
        notificationToast.show();
    }

    static void runRestartLocationUpdates(SkatService service) {
        service.restartLocationUpdates();
    }

    static void runUpdatePreOrdersCount(SkatService service, int count) {
        service.updatePreOrdersCount(count);
    }

    static void runClearSatelliteStatus(SkatService service, String reason) {
        service.clearSatelliteStatus(reason);
    }

    static void runShowDataSyncedToast(SkatService service) {
        service.showDataSyncedToast();
    }

    private void notifySatelliteStatus() {
        for (StatusCallback callback : (ArrayList<StatusCallback>) orderListeners.begin()) {
            try {
                callback.onSatelliteStatus(isActive(), usedSatelliteCount, visibleSatelliteCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finish();
        for (GpsCallback callback : (ArrayList<GpsCallback>) gpsListeners.begin()) {
            try {
                callback.onSatelliteStatus(isActive(), usedSatelliteCount, visibleSatelliteCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gpsListeners.finish();
    }

    private void notifySatellites() {
        for (GpsCallback callback : (ArrayList<GpsCallback>) gpsListeners.begin()) {
            try {
                // Each listener gets its own copy, so changing it leaves the service list and
                // other listeners untouched.
                callback.onSatellitesChanged(new ArrayList<>(satellites));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gpsListeners.finish();
    }

    private void disableAutoregInButtonMode() {
        // The mode is stored as the string "1". A missing value counts as off.
        boolean buttonMode = prefs.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = prefs.getBoolean("autoreg_activated", false);
        if (buttonMode && activated) {
            Logger.d("skat", "Autoreg button mode is activated - disable autoregistry");
            prefs.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    private void markGpsInactiveIfStale() {
        // Acts only while marked active, so the taximeter is told about lost GPS once per
        // transition.
        if (isActive() && isFixStale()) {
            Logger.d("SkatService", "No fresh GPS location, mark GPS as inactive");
            setActive(false);
            taximeter.setGpsAvailable(false);
        }
    }

    private void postMessage(String message) {
        // Handler() was built without a looper, so the message is processed on the thread that
        // created the service, not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    SkatService.runProcessMessage(SkatService.this, message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void startReconnect() {
        // The client and thread are read into locals, so the reconnect thread gets the values
        // current at this moment.
        SocketClient client = this.socketClient;
        Thread thread = this.connectionThread;
        // connectionRequired is set and the attempt budget is reset to 5 before the thread starts,
        // so the thread sees both.
        connectionRequired.set(true);
        reconnectAttempts = 5;
        new ReconnectThread(this, thread, client).start();
    }
}
