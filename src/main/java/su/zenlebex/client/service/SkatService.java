/*
 * A long-running Android Service that keeps a socket session to the dispatch server, turns server
 * commands into changes of local order, region, profile, balance and settings state, and passes
 * those changes to registered remote callback lists and to a StateBroadcaster. onCreate builds the
 * collaborators and restores cached files and any saved order. onStart starts GNSS and location
 * updates, registers the GPS provider receiver and, when a main server is set and asklogin is off,
 * calls connect, which runs session.tryConnect on a worker thread. Server replies reach the
 * CommandHandler installed by registerCommandListener, whose dispatch method tests the command
 * name against a long chain of branches and then forwards the command to commandCallbacks.
 * Locations flow through onLocationChanged into the taximeter, auto-registration and listeners,
 * while GpsTimerTask periodically sends a $GPS line; order state is shared under the orderHolder
 * monitor and pending order offers under the cache monitor.
 */
package su.zenlebex.client.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import alarm.AlarmController;
import app.orders.OrderStatusChecks;
import app.prefs.SettingsReader;
import app.support.CommandCallback;
import app.support.CredentialUtil;
import app.support.LocaleUtil;
import app.support.Logger;
import app.support.MessageSound;
import app.support.SocketClient;
import broadcast.StateBroadcaster;
import data.DataStore;
import data.ExtraData;
import entities.OrderRecord;
import fare.TaximeterController;
import gps.GpsController;
import location.GnssStatusMonitor;
import location.LocationSource;
import location.LocationSources;
import modifiers.PriceModifierFactory;
import notifications.ErrorMessages;
import notifications.NetworkNotification;
import notifications.OrderNotifications;
import notifications.StatusNotification;
import records.ArticleRecord;
import records.ChatMessageRecord;
import skat.link.SkatClient;
import skat.link.SkatListener;
import skat.link.SkatSession;
import sound.SoundPlayer;
import support.StringUtils;
import support.TimeUtils;
import support.GpsUtils;
import support.OverlayUtils;
import tags.TagRegistry;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherOutputStream;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.push.FCMessagingService;
import su.zenlebex.client.R;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.model.BonusAccount;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMember;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Client;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.GpsSatellite;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.PendingOrder;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.PriceModifier;
import su.zenlebex.client.model.PriorityLevel;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.model.SkatCommand;
import su.zenlebex.client.model.TaximeterData;
import su.zenlebex.client.model.User;
import su.zenlebex.client.service.connection.SkatException;
import su.zenlebex.client.taxometr.TaxometrResult;

public class SkatService extends Service
		implements LocationSource.Listener,
		GnssStatusMonitor.Listener,
		SocketClient.Listener,
		TaximeterController.Listener {

    /**
     * Key that came with the last rate set: the first RTS argument is stored here, and onCreate
     * copies taximeter.ratesKey into it after the stored rates load successfully. It is static, so
     * it belongs to the class rather than to one running service.
     */
    public static String ratesKey;
    public DataStore dataStore;
    public SharedPreferences prefs;
    public boolean hasUpdates;
    private boolean gpsProviderEnabled;
    private Geocoder geocoder;
    private String appVersionKey;
    public String deviceUuid;
    protected boolean initialized;
    private Toast notificationToast;
    /**
     * Created by createStateListener during onCreate and returned by onBind. ORDERCHECK also
     * reports the fiscal check result to it, applyOrderStatus asks it to activate an order, and
     * handleIntent tells it when an offer is dismissed.
     */
    SkatServiceBinder binder;
    protected boolean ratesRequested;
	/** Последнее известное значение статуса заказа. */
	protected Integer currentOrderStatus;
    /**
     * pendingState, balance and lastResponse form one unit: REQUEST_SESSION_INIT resets and fills
     * them, clearPendingState nulls them, and notifyProfileData reads them to choose which status
     * callback receives the balance. A null pendingState makes notifyProfileData send nothing.
     */
    private String pendingState;
    private Double balance;
    private JSONObject lastResponse;
    /**
     * Single LocationAddressTask made in onCreate. An AsyncTask instance can be executed once, so
     * onLocationChanged starts it only while its status is PENDING, which limits geocoding to the
     * first usable location of this service's lifetime.
     */
    private LocationAddressTask fixTask;
    LocationSource locationSource;
    public final TrackRecorder trackRecorder = new TrackRecorder();
    public AlarmController alarmController;
    private GnssStatusMonitor gnssMonitor;
    public ChatManager chatNotifier;
    /**
     * Worker running session.tryConnect. connect refuses to start a second one while this is set;
     * the worker clears it through setWorker(null) when it ends, and disconnect interrupts and
     * clears it.
     */
    private Thread connectionThread;
    public SkatSession session;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    public Location lastLocation;
    private Location previousLocation;
    private PowerManager.WakeLock wakeLock;
    /**
     * Elapsed-realtime stamp of the last satellite update; 0 means no status is held, which is
     * what satelliteTimeoutTask checks before rescheduling itself.
     */
    private long satelliteStatusTime;
    public GpsController gpsController;
    public HomeModeManager homeModeManager;
    public StateBroadcaster stateBroadcaster;
    public Version appVersion;
    public TaximeterNotStartedNotificator notStartedNotificator;
    private Timer timer;
    public TaximeterController taximeter;
    public MessageSound messageSound;
    public SoundPlayer soundPlayer;
    /**
     * Source of the request ids that sendCommand puts in front of commands sent with withId true.
     */
    private SequenceCounter commandCounter = new SequenceCounter();
    /**
     * Connection state shown to listeners: setState(0) after a dropped connection, 1 while
     * connecting or after a failed attempt, and 2 or 3 after SID, 3 when the session reports
     * itself as secondary. onStartCommand handles intents directly from 2 upward and queues them
     * below that.
     */
    public int state = 1;
    private boolean reconnecting = false;
    private long lastLocationTime = 0L;
    /**
     * Satellite counts and list; -1 and the empty list mean unknown. onSatellitesChanged fills
     * them, clearSatelliteStatus resets them, and notifySatelliteStatus, notifySatellites and the
     * snapshot methods pass them on unchanged.
     */
    private int visibleSatelliteCount = -1;
    private int usedSatelliteCount = -1;
    private List satellites = Collections.EMPTY_LIST;
    /**
     * Remote callback sets, one per topic. A pass over a set starts with getBroadcastItems and
     * must end with finishBroadcast, which is why the loops here catch the exception of a single
     * callback instead of letting it leave the loop.
     */
    public final SkatBroadcaster statusListeners = new SkatBroadcaster();
    public final SkatBroadcaster orderListeners = new SkatBroadcaster();
    public final SkatBroadcaster ordersListeners = new SkatBroadcaster();
    public final SkatBroadcaster regionsListeners = new SkatBroadcaster();
    public final SkatBroadcaster regionCarsListeners = new SkatBroadcaster();
    public final SkatBroadcaster locationListeners = new SkatBroadcaster();
    public final SkatBroadcaster taximeterListeners = new SkatBroadcaster();
    public final SkatBroadcaster fiscalListeners = new SkatBroadcaster();
    public final SkatBroadcaster articlesListeners = new SkatBroadcaster();
    public final SkatBroadcaster chatListeners = new SkatBroadcaster();
    public final SkatBroadcaster promisedPaymentListeners = new SkatBroadcaster();
    /**
     * Handler created without an explicit looper, so it posts to the looper of the thread that
     * builds the service. showToast, postMessage, the watchdog tasks and the reconnect timers post
     * here.
     */
    public Handler handler = new Handler();
    // Drops the satellite status once no update has arrived for 15 seconds
    private final Runnable satelliteTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Zero means the status was already cleared or never arrived, so the task ends without
            // rescheduling.
            if (satelliteStatusTime == 0L) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - satelliteStatusTime;
            // Updates arriving in between push the deadline out: if the last one came 9000 ms ago,
            // the task reposts itself for 6000 ms, so the status is dropped 15 s after the last
            // update rather than 15 s after this run.
            if (elapsed < 15000L) {
                handler.postDelayed(this, 15000L - elapsed);
                return;
            }
            SkatService.runClearSatelliteStatus(SkatService.this, "satellite status timed out");
        }
    };
    /**
     * Posted 15 s after each accepted GPS location and once by startWatchdogs; GpsTimerTask runs
     * the same check on every tick. markGpsInactiveIfStale turns the active flag and the
     * taximeter's GPS flag off when no GPS location came within 15 s.
     */
    private final Runnable gpsStaleCheckTask = () -> markGpsInactiveIfStale();
    private final BroadcastReceiver gpsProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROVIDERS_CHANGED fires for any provider, so the GPS state is re-read and compared
            // with the stored flag. Location updates are restarted when GPS turns on; turning it
            // off just updates the flag and logs it.
            boolean enabled = GpsUtils.isGpsEnabled(SkatService.this);
            if (enabled != gpsProviderEnabled) {
                gpsProviderEnabled = enabled;
                Logger.debug("SkatService", "GPS provider enabled = " + enabled);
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
    public List<Profile> profiles = new ArrayList<>();
    /**
     * Order offers waiting for the driver's answer, keyed by order id, each with its mode and
     * expiry timestamp. Access to the map synchronizes on the map itself: queueOrder adds,
     * pollPendingOrder and removePendingOrder take entries out, and getPendingCount and
     * hasActiveSessions read its size.
     */
    private final Map<Integer, PendingOrder> cache = new HashMap<>();
    public boolean hasOrderAlert = false;
    /** The current order came from the order exchange: the binder then answers with $EXCHANGEORDER... */
    public boolean exchangeOrder;
    public boolean showPreorderInMessage = true;
    protected int activeOrderIndex = 0;
    /**
     * Atomic because the connection worker and handler callbacks read it. connectionFailed clears
     * it, and its delayed retry checks it so that a connection restored in the meantime is not
     * dialled a second time.
     */
    AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Whether the service wants to stay connected: connect and startReconnect set it, disconnect
     * clears it, and connectionFailed, KICK and onDisconnected read it before trying again.
     */
    public AtomicBoolean connectionRequired = new AtomicBoolean(false);
    /**
     * Reset to 5 whenever startReconnect runs.
     */
    private int reconnectAttempts = 5;
    public int preOrdersCount = 0;
    public String lastServerMessage = "";
    /**
     * Remote command listeners. At the end of dispatch, a command whose branch did not return
     * early is handed to them as received.
     */
    public RemoteCallbackList commandCallbacks = new RemoteCallbackList<>();
    public boolean bonusFlag = false;
    public int adsCount = 0;
    public boolean polygonsLoaded = false;
    public int adsTotal = 0;
    private BonusAccount bonusAccount = null;
    /**
     * Last EXTRAS payload as received, also written to the private extras file; it starts as the
     * text 0.
     */
    private String statusMessage = "0";
    public List orderRecords = new ArrayList<>();
    public boolean autoConnect = true;
    public boolean extrasDirty = false;
    /**
     * Region id from the last POS command; UNREG, DORD and connection errors clear it.
     * checkAutoRegistration skips a region whose id equals it, so no $AUTOREG is sent for the
     * region POS last reported.
     */
    public Integer confirmedOrderId = null;
    public long lastSyncTime = 0L;
    /**
     * Region labels and counters keyed by region id, kept in file order. loadRegionsFromFile
     * rebuilds it, and RGN, Q and F look entries up under the map's monitor and then change the
     * entry outside the lock.
     */
    public final Map<Integer, LabeledRange> regionsById = new LinkedHashMap<>();
    /**
     * Compared with order ids: CMPLTOK marks a placeholder order reserved when its id equals this
     * value, and removeOrderState sets it to null when a one-time order with that id is removed.
     */
    public Integer currentUserId = null;
    /**
     * Minutes from the second argument of the last CFRM. CFRM multiplies it by 60 for the order
     * timer, and ORDSTATUS repeats it when it sends $CFRM again.
     */
    public Integer confirmMinutes = null;
    /**
     * Minutes of free waiting: read from free_timeout at startup, replaced by the taximeter's
     * value in applyRate, and used by handleOrder to resume the waiting timer of an order in
     * status 11.
     */
    public int freeTimeoutMinutes = 10;
    public Integer protocolVersion = 1;
    /**
     * SETTINGS keys stored as booleans rather than strings; for these the text 1 becomes true and
     * any other value false.
     */
    private String[] confirmSettingKeys = new String[]{"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean debugEnabled = false;
    /**
     * Region outlines parsed from the polygons file. loadPolygons, checkAutoRegistration and
     * findRegionPolygon synchronize on the list itself.
     */
    private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    /**
     * Time of the last auto-registration check, compared with retryInterval, in seconds, to
     * throttle checks that are not forced.
     */
    private Date lastOrderDate = null;
    private int retryInterval = 60;
    /**
     * GPS report period in milliseconds. onCreate sets it from the gps_interval setting in
     * seconds, so 30 gives 30000, and locationTimeout derives the age limit for locations from it.
     */
    private Integer gpsIntervalMs = 30000;
    public User currentUser = null;
    private Map banFlags = new HashMap<>();
    public boolean regionsLoaded = false;
    /**
     * Feature tags from the last SERVERINFO. isSubscribed tests membership, for example
     * cmd.dordsjson for the JSON upload of offline orders, and GpsTimerTask checks tracks.by_type.
     */
    public List<String> serverFeatures = new ArrayList<>();
    /**
     * Holds the active profile id from PROFILESTATUS, -1 when the reply has none, and is used as a
     * key into profilesById; sendProfileChange sets it after the server accepts a change.
     */
    public int activeProfileIndex = 0;
    public List ranges = new ArrayList<>();
    /**
     * Profiles from the last PROFILESTATUS keyed by profile id, rebuilt at the same time as the
     * profiles list.
     */
    public SparseArray<Profile> profilesById = new SparseArray<>();
    private boolean commandListenerRegistered = false;
    private boolean debugMode = false;
    boolean gpsMocking = false;
    /**
     * Posted by the preference listener 300 ms after a server, port, login or password change. The
     * listener removes a waiting copy first, so a burst of edits runs this task once, after the
     * last edit.
     */
    private final Runnable locationRetryTask = new Runnable() {
        @Override
        public void run() {
            Logger.error("SkatService", "Настройки были изменены. Пробуем подключиться");
            // The saved sid is blanked and the profile data reset before reconnecting, so the
            // session id obtained with the old settings is not kept.
            prefs.edit().putString("sid", "").apply();
            clearPendingState();
            SkatSession client = session;
            // Before the session exists there is nothing to reconnect, and no toast is
            // shown.
            if (client == null) {
                return;
            }

            // reloadConfig reports whether the settings now hold enough to connect; when it
            // returns false, a toast is shown and no reconnect starts.
            if (client.reloadConfig()) {
                Logger.debug("SkatService", "Введены настройки. Пробуем подключиться");
                SkatService.runReconnect(SkatService.this);
                return;
            }

            Logger.debug("SkatService", "Недостаточно данных для подключения");
            Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения", Toast.LENGTH_LONG).show();
        }
    };
    public OrderStateController orderHolder;
    public CompletedOrderStore orderFlow;
	public OrderOnTheRunManager orderDispatcher;
	protected boolean settingsRequested;
	private boolean destroyed = false;
	private long lastPingTime = 0L;
	private Integer lastRegionId = -1;
	private int lastPosition = -1;
	private List regions = Collections.EMPTY_LIST;
	private Runnable pingRunnable;
	/**
	 * When true, SID asks the server for the region list with $GETRGNS.
	 */
	public boolean regionsRequested;
	/**
	 * When true, SID asks for message templates; SMSTMPLTS and a complete loadSmsTemplates clear
	 * it.
	 */
	protected boolean smsTemplatesRequested;
	protected boolean polygonsRequested;
	public List<String> smsTemplates = new ArrayList<>();
	/**
	 * Cleared when an ORDJSON order arrives.
	 */
	public boolean orderRequested;
	/**
	 * Value from the last PREPAIDTIME, passed to status callbacks through onCodeReceived.
	 */
	public int prepaidTime;
	/**
	 * proposeProfile runs its check only while this is false and sets it true afterwards, so one
	 * proposal is made until something resets it; UPDRESORD also sets it.
	 */
	public boolean orderActive;
	/**
	 * Position in the region queue from the last POS, shown through the status notification;
	 * cleared together with confirmedOrderId.
	 */
	public Integer lastPosY;
	/**
	 * Minutes used for the waiting timer when ORDST moves the current order to status 11;
	 * refreshed from the taximeter's free timeout after order details arrive.
	 */
	public int waitingMinutes;
	/**
	 * True when the new_resord_protocol setting is 1; read at startup and again after SETTINGS.
	 */
	public boolean newRecordProtocol;
	private List userCallbacks;
	private Date lastActivityDate;
	private int errorCount;
	public Integer pendingOrderId;
	private Map extraParams = new HashMap<>();
	/**
	 * Start intents received while state is below 2; SID replays them through handleIntent and
	 * then clears the list, so each is handled once.
	 */
	public List<Intent> pendingIntents = new ArrayList<>();
	private boolean receiverRegistered;
	boolean notificationShown;
    /**
     * Seconds. connectionFailed doubles it after scheduling each retry and caps it at 600, so
     * successive retries come after 10, 20, 40, 80, 160, 320 and then 600 s.
     */
    private int reconnectDelay = 10; // Пауза между попытками.
    private String[] alertTones;
    public boolean hasPendingStart;
    private Thread parser;
    public long updateInterval;
    private long startTime;
    private boolean active = false;
    private int parkingId = -1;
    private int queuePosition = -1;
    protected boolean online;
    private Map pendingOrders;
    /**
     * Guards onStart so its setup runs once per service instance.
     */
    public boolean started;
    protected int connectionState;
    public int orderCount;
    private Map extraSettings;
    public boolean paused;
    public List orderQueue;
    public List tariffs;
    public SparseArray orderTimers;
    public int activeOrderFlag;
    public boolean ordersLoaded;
	protected boolean tariffZonesLoadFailed;
	protected boolean tariffsLoadFailed;
	private String versionName;
	public List notices;
	public long freshnessWindowMs;
  private long lastTimestamp;
  /**
   * handleOrder sets it back to false for every non-null order it processes.
   */
  public boolean orderHandled;
  private String sessionToken;
  public Map activeItems;
  /**
   * handleOrder clears both ids when it takes an order.
   */
  public Integer requestedOrderId;
  public Integer checkedOrderId;
  /**
   * Set by sendSessionInit and cleared by PREPAIDTIME and by a schedule error received while
   * debugMode is on.
   */
  private boolean sessionInitSent;

    /**
     * Package-private static accessors like this one give the nested handlers and the timer task a
     * named path to private fields and methods of the service.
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
     * True when the last accepted GPS location is more than 15000 ms old by elapsedRealtime.
     * lastLocationTime starts at 0, so before the first location the test compares against the
     * time since boot.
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

    /**
     * The sound plays only when the count rises: going from 2 to 3 plays roSound, while 3 to 3 or
     * 3 to 1 is silent. The new count then goes to status callbacks and, as state 6, to the
     * broadcaster.
     */
    private void updatePreOrdersCount(int count) {
        if (count > this.preOrdersCount) {
            soundPlayer.play("roSound");
        }
        this.preOrdersCount = count;
        // getBroadcastItems() and finishBroadcast() bracket every pass over a listener set. A
        // callback that throws is logged, and the remaining callbacks still run.
        for (StatusCallback callback : (ArrayList<StatusCallback>) statusListeners.getBroadcastItems()) {
            try {
                callback.onProgressChanged(this.preOrdersCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        // The broadcaster receives the same count under the key preOrdersCount.
        Bundle bundle = new Bundle();
        bundle.putInt("preOrdersCount", this.preOrdersCount);
        stateBroadcaster.broadcast("SkatServiceState", 6, bundle, true);
    }

    static void runAutoregCheck(SkatService service) {
        service.disableAutoregInButtonMode();
    }

    /**
     * wasKnown is false when all three values already hold their unknown markers. The reset still
     * happens, but listeners are told only on a change from known to unknown. The waiting timeout
     * task is removed because there is no status left for it to expire.
     */
    private void clearSatelliteStatus(String reason) {
        boolean wasKnown = !(usedSatelliteCount < 0 && visibleSatelliteCount < 0 && satellites.isEmpty());
        usedSatelliteCount = -1;
        visibleSatelliteCount = -1;
        satelliteStatusTime = 0L;
        satellites = Collections.EMPTY_LIST;
        handler.removeCallbacks(satelliteTimeoutTask);
        if (!wasKnown) {
            return;
        }
        Logger.debug("SkatService", "Satellite status is unknown: " + reason);
        notifySatelliteStatus();
        notifySatellites();
    }

    static void runGpsStaleCheck(SkatService service) {
        service.markGpsInactiveIfStale();
    }

    /**
     * Each line of the private regions file is id,label as written by RGNSLST; the id becomes the
     * key and the second comma field the label, so 5,North maps 5 to North. The map is cleared
     * first, so a missing file leaves it empty and a bad line leaves the lines read before it.
     * Returns whether the whole file was read.
     */
    private boolean loadRegionsFromFile() {
        synchronized (regionsById) {
            regionsById.clear();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line without a comma or with a non-numeric id throws here and lands in the
                    // general catch below, which returns false.
                    String[] parts = line.split(",");
                    regionsById.put(Integer.parseInt(parts[0]), new LabeledRange(parts[1]));
                }
                return true;
            } catch (FileNotFoundException e) {
                Logger.error("skat", "Нет сохраненных районов");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("skat", "Ошибка при загрузке районов");
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.error("skat", "Ошбика при закрытии файла районов");
                        // a failed close reports failure whatever happened before
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Offers the order to status callbacks and returns true when at least one of them took the
     * call without throwing. requestOrder treats true as handled and then neither queues the offer
     * nor shows a notification.
     */
    private boolean notifyOrderOffer(Order order, int kind, long time) {
        boolean notified = false;
        for (StatusCallback callback : (ArrayList<StatusCallback>) statusListeners.getBroadcastItems()) {
            try {
                callback.onOrderAccepted(order, kind, time);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        return notified;
    }

    static void runProcessMessage(SkatService service, String message) {
        service.showToast(message, true);
    }

    private void log(String message) {
        Logger.debug("skat", message);
    }

    /**
     * Returns whether a status callback accepted the next-order offer. With a real order and a
     * taker, the order text is prepared for speech and spoken after the next-order sound.
     * pollPendingOrder and removePendingOrder call it with null to withdraw a mode 2 offer.
     */
    private boolean notifyNextOrder(Order order, long time) {
        boolean notified = false;
        for (StatusCallback callback : (ArrayList<StatusCallback>) statusListeners.getBroadcastItems()) {
            try {
                callback.onOrderUpdated(order, time);
                notified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        if (order != null && notified) {
            String text = order.describe(this);
            messageSound.prepare(text);
            soundPlayer.playThen("sound:order:next", () -> messageSound.speak(text));
        }
        return notified;
    }

    /**
     * Bridge for GpsTimerTask: the age limit for a network location it may send, the same limit
     * onLocationChanged applies to incoming locations.
     */
    static long readNextUpdateDelay(SkatService service) {
        return service.locationTimeout();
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

    /**
     * A single Toast object is created on first use and shown again on later syncs instead of
     * building a new one each time; notifyOrdersUpdated calls this after every pass.
     */
    private void showDataSyncedToast() {
        if (notificationToast == null) {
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

    /**
     * Sends the active flag with the used and visible satellite counts, -1 meaning unknown, first
     * to status callbacks and then to location callbacks. setActive and clearSatelliteStatus both
     * end here.
     */
    private void notifySatelliteStatus() {
        for (StatusCallback callback : (ArrayList<StatusCallback>) statusListeners.getBroadcastItems()) {
            try {
                callback.onStateFlags(isActive(), usedSatelliteCount, visibleSatelliteCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
        for (LocationCallback callback : (ArrayList<LocationCallback>) locationListeners.getBroadcastItems()) {
            try {
                callback.onGpsStatus(isActive(), usedSatelliteCount, visibleSatelliteCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationListeners.finishBroadcast();
    }

    /**
     * Each callback receives its own copy of the stored unmodifiable list.
     */
    private void notifySatellites() {
        for (LocationCallback callback : (ArrayList<LocationCallback>) locationListeners.getBroadcastItems()) {
            try {
                callback.onSatellitesUpdated(new ArrayList<>(satellites));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationListeners.finishBroadcast();
    }

    /**
     * When autoreg_button_mode is 1 and auto-registration is activated, the activated flag is
     * cleared; checkAutoRegistration then runs only if autoreg_required is set.
     */
    private void disableAutoregInButtonMode() {
        boolean buttonMode = prefs.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = prefs.getBoolean("autoreg_activated", false);
        if (buttonMode && activated) {
            Logger.debug("skat", "Autoreg button mode is activated - disable autoregistry");
            prefs.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    /**
     * Runs from gpsStaleCheckTask and GpsTimerTask. It acts on the change from active to inactive,
     * so repeated checks while already inactive do nothing.
     */
    private void markGpsInactiveIfStale() {
        if (isActive() && isFixStale()) {
            Logger.debug("SkatService", "No fresh GPS location, mark GPS as inactive");
            setActive(false);
            taximeter.setGpsActive(false);
        }
    }

    /**
     * Hands the text to the handler so the toast is made on the handler's thread and not on the
     * connection worker that calls runPostMessage.
     */
    private void postMessage(String message) {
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
        // The session and thread are read into locals, so the reconnect thread gets the values
        // current at this moment.
        SkatSession client = this.session;
        Thread thread = this.connectionThread;
        // The connection is marked as wanted before the old one is torn down, so logic that checks
        // connectionRequired goes on reconnecting.
        connectionRequired.set(true);
        reconnectAttempts = 5;
        new DisconnectThread(this, thread, client).start();
    }

	/**
	 * Installs the handler for every server command on session, so session must be set
	 * before this runs.
	 */
	private void registerCommandListener() {

		// onCommand below wraps dispatch, so a parse failure or missing argument in one command is
		// logged and later commands from the session are still handled.
		CommandHandler commandHandler = new CommandHandler() {

			/**
			 * Handles commands received from the server.
			 * @param command the received command
			 */
			private void dispatch(SkatCommand command) throws RemoteException {


				// Commands are matched by name one after another in this method. A branch that
				// returns early also skips the forwarding to commandCallbacks at the end of the
				// method.
				if (command.isCommand("SERVERINFO")) {
					// Both values are reset before parsing. A missing or malformed payload then
					// leaves appVersion null and serverFeatures empty, not holding the previous
					// server's data.
					appVersion = null;
					serverFeatures.clear();

					try {
						// The first argument is a JSON object with a version string and a features
						// array.
						JSONObject info = new JSONObject(command.getArgs().get(0));
						String verString = info.getString("version");
						FirebaseCrashlytics.getInstance().setCustomKey("server_version", verString);
						try {
							// A version that is not valid semantic versioning leaves appVersion
							// null, but the features below are still read.
							appVersion = Version.valueOf(verString);
						} catch (ParseException e) {
							Logger.error("skat", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0435\u0440\u0441\u0438\u044e \u0441\u0435\u0440\u0432\u0435\u0440\u0430 " + verString);
						}
						// A missing features array throws JSONException, caught below, which
						// leaves serverFeatures empty.
						JSONArray features = info.getJSONArray("features");
						FirebaseCrashlytics.getInstance().setCustomKey("server_features", features.toString());
						for (int i = 0; i < features.length(); i++) {
							// serverFeatures receives the server's "features" array, one entry per
							// element.
							serverFeatures.add(features.getString(i));
						}
					} catch (JSONException e) {
						Logger.error("skat", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
					}
				}

				// The first argument is JSON with the active profile id and an available array.
				// The list and the id map are rebuilt from scratch; for ids 4 and 7 with active 7,
				// listeners get profile 7 as JSON, its name, and profileChangeEnabled true. $RGNS
				// is then requested for the new profile.
				if (command.isCommand("PROFILESTATUS") || command.isCommand("GETPROFILESTATUS")) {
					String json = command.getArgs().get(0);
					try {
						JSONObject response = new JSONObject(json);
						activeProfileIndex = response.optInt("active", -1);
						JSONArray available = response.getJSONArray("available");
						List<Profile> list = new ArrayList<>();
						profilesById.clear();
						for (int i = 0; i < available.length(); i++) {
							Profile profile = new Profile(available.getJSONObject(i));
							list.add(profile);
							profilesById.put(profile.getId(), profile);
						}
						profiles = list;
						Profile active = (Profile) profilesById.get(activeProfileIndex);
						String activeName = activeProfileIndex != -1 && active != null ? active.getName() : null;
						// Switching is offered only when there is more than one profile to choose
						// from.
						boolean enabled = profiles.size() > 1;
						Bundle args = new Bundle();
						args.putString("profile", active != null ? active.toJson().toString() : null);
						args.putString("profileName", activeName);
						args.putBoolean("profileChangeEnabled", enabled);
						stateBroadcaster.broadcast("SkatServiceState", 3, args, true);
						sendToServer("$RGNS");

					} catch (JSONException e) {
						Logger.error("skat", "Unable to retrieve profile data");
					}
				}
				// SID arrives after a successful login, with the session id as first argument. It
				// sets the connection state, stores the id, resynchronizes the current order, and
				// then sends a batch of requests that refresh the data the service keeps.
				if (command.isCommand("SID")) {
					session.markActivity();
					// State 2 or 3 also lets onStartCommand handle intents directly from now on.
					setState(session.isSecondary() ? 3 : 2);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sid", command.getArgs().get(0));
					editor.apply();
					synchronized (orderHolder) {
						// A direct order started on the device that the server has not confirmed
						// is sent again as $DORD; with tariff id 12 the payload is
						// {"attributes":{"tariff":{"id":12}}}. The DORD reply then replaces its id
						// with the server's.
						if (hasOrder() && orderHolder.currentOrder.isDirect() && !orderHolder.currentOrder.isSynchronized()) {
							sendToServer(
									"$DORD;" +
											String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", taximeter.getTariffId())
							);
						}
					}

					hasUpdates = true;

					Bundle args = new Bundle();
					args.putString("sessionId", command.getArgs().get(0));
					stateBroadcaster.broadcast("SkatServiceState", 8, args, true);
					// Location reporting through gpsController is switched on once a session
					// exists.
					gpsController.setEnabled(true);

					Logger.info("skat", "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");

					// The flags below decide whether data is requested again: message templates,
					// regions, rates, the order time list while orderTimeChoose is empty, rate
					// regions once initialized, and settings while ping_timeout is unset.
					if (smsTemplatesRequested) {
						sendToServer("$GETSMSTMPLTS");
					}
					sendCommand("GETPROFILESTATUS", "", true);
					if (regionsRequested) {
						Logger.info("skat", "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
						sendToServer("$GETRGNS");
					}
					if (ratesRequested) {
						Logger.info("skat", "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
						sendToServer("$GETRTS");
					}
					if (StringUtils.isEmpty(prefs.getString("orderTimeChoose", ""))) {
						sendToServer("$GETORDERTIMES");
					}
					if (initialized) {
						sendToServer("$GETRATEREGIONS");
					}
					if (prefs.getString("ping_timeout", "").equals(""))
						sendToServer("$GETSETTINGS");

					// These requests go out on every SID without a condition: region state,
					// balance, ads count, bonus account, busy state and prepaid date.
					sendToServer("$RGNS");
					sendToServer("$BLNC");
					sendToServer("$GETADS");
					sendToServer("$BONUSACCOUNT");
					sendToServer("$GETBUSYSTATE");
					sendToServer("$GETPREPAIDDATE");

					if (extrasDirty) {
						sendToServer("$GETEXTRAS");
					}

					// $GETPOLYGONS is sent when polygonsRequested is set; the POLYGONS reply
					// writes the polygons file and reloads it.
					if (polygonsRequested) {
						session.sendRaw("$GETPOLYGONS");
					}

					// Orders held by orderFlow are sent again before the active order's status is
					// queried.
					orderFlow.sendPendingOrders();
					// For the current order the server is asked for its status, and ORDSTATUS then
					// reconciles the two. When the meter runs a metered tariff with standing
					// enabled, $CHRATE restates the tariff id in use.
					Integer activeOrderId = orderHolder.getOrderId();
					if (activeOrderId != null) {
						sendToServer("$GETORDSTATUS;" + activeOrderId);
						if (taximeter.isRunning() && taximeter.getRate() != null && !taximeter.getRate().isFixedPrice() && taximeter.getRate().isStandingEnabled())
							sendToServer(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", activeOrderId, taximeter.getTariffId()));
					}

					// Chat history is requested for each active order in the store.
					for (OrderRecord record : (List<OrderRecord>) dataStore.orders.listActive()) {
						sendToServer(String.format("$CHATHISTORY;%s;%s", record.id, "order"));
					}

					// Orders started offline and not yet registered are uploaded in one message,
					// and DORDSOK later marks them registered in the store. The format depends on
					// whether the server lists cmd.dordsjson.
					List<OrderRecord> or = dataStore.orders.getUnregistered();
					Logger.info("skat", "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: " + or.size());
					if (or.size() > 0) {
						List s = new ArrayList();
						if (isSubscribed("cmd.dordsjson")) {
							try {
								JSONArray arr = new JSONArray();
								for (OrderRecord r : or) {
									JSONObject a = new JSONObject();
									a.put("fare", r.totalFare);
									// Distance and standing time are not kept in the record, so
									// both go as 0; the tariff object is added only when the
									// record's rate has a tariff id.
									a.put("distance", 0);
									if(r.rate != null && r.rate.tariffId != null) {
										JSONObject tariff = new JSONObject();
										tariff.put("id", r.rate.tariffId);
										a.put("tariff", tariff);
									}
									JSONObject time = new JSONObject();
									time.put("standing", 0);
									time.put("registered", StringUtils.formatDate(r.registered));
									a.put("time", time);
									JSONObject order = new JSONObject();
									order.put("attributes", a);
									arr.put(order);
								}

								// Each element wraps its attributes as {"attributes":{...}}, with
								// the registration time formatted by StringUtils.formatDate, and
								// all elements go in one JSON array.
								sendToServer("$DORDSJSON;" + arr.toString());
							} catch (JSONException e) {
								e.printStackTrace();
								Logger.info("skat", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON \u0441 \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u0437\u0430\u043a\u0430\u0437\u0430\u043c\u0438");
							}
						} else {
							for (OrderRecord record : or) {
								// Each entry is seconds|fare|distance|standing. The stored order
								// keeps no distance or standing, so both go as 0: registered
								// 5000 ms and fare 12.345 give "5|12.35|0|0". No Locale is given,
								// so the fare's decimal separator follows the device default.
								s.add(String.format("%s|%.2f|%d|%d", record.registered.getTime() / 1000, record.totalFare, 0, 0));
							}
							// Entries are joined with semicolons, so two orders give a line such
							// as $DORDS;5|12.35|0|0;9|40.00|0|0.
							sendToServer("$DORDS;" + Joiner.on(';').join(s));
						}
					}
					// Intents that arrived before the session existed are replayed only after
					// checkGpsEnabled and then cleared, so each runs once.
					checkGpsEnabled();
					// pendingIntents is a list initialized at construction; each queued intent is
					// handled in arrival order.
					if (pendingIntents != null && pendingIntents.size() > 0) {
						for (Intent intent : pendingIntents) {
							handleIntent(intent);
						}
						pendingIntents.clear();
					}

				}
				// KICK asks for a new connection: the session is dropped and, while the service
				// still wants a connection, tryConnect is called directly from this handler.
				if (command.isCommand("KICK")) {
					Logger.info("skat", "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");
					session.disconnect();
					if (connectionRequired.get()) {
						try {
							session.tryConnect();
						} catch (SkatException e) {
							e.printStackTrace();
						}
					} else {
						Logger.info("skat", "Connection is not required");
					}
				}
				if (command.isCommand("PREPAIDTIME")) {
					sessionInitSent = false;
					// A non-numeric value throws here; onCommand logs it and the listeners are not
					// called.
					prepaidTime = Integer.parseInt(((String) command.getArgs().get(0)));
					List<StatusCallback> mClients = (ArrayList<StatusCallback>) statusListeners.getBroadcastItems();
					for (StatusCallback callback : mClients) {
						try {
							callback.onCodeReceived(prepaidTime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					statusListeners.finishBroadcast();
				}
				// Arguments are the state, the balance and an optional profile JSON. The three
				// fields are reset first, so a bare command leaves an empty state, balance 0.0 and
				// no JSON; with active and 150.5 the state is active and the balance 150.5.
				// notifyProfileData then chooses the callback.
				if (command.isCommand("REQUEST_SESSION_INIT")) {
					SkatService.assignPendingState(SkatService.this, "");
					SkatService.assignBalance(SkatService.this, 0.0);
					SkatService.assignLastResponse(SkatService.this, null);
					if (command.getArgs().size() > 0) {
						SkatService.assignPendingState(SkatService.this, (String) command.getArgs().get(0));
						SkatService.assignBalance(SkatService.this, Double.valueOf((String) command.getArgs().get(1)));
					}
					if (command.getArgs().size() > 2) {
						String json = command.getArgs().get(2);
						try {
							SkatService.assignLastResponse(SkatService.this, new JSONObject(json));
						} catch (JSONException e) {
							Logger.error("skat", "Unable to retrieve profile data");
						}
					}
					notifyProfileData();
				}
				// Extras are parsed into the data store, then the raw payload is written to the
				// private extras file so loadExtras can restore them at the next start without
				// asking the server.
				if (command.isCommand("EXTRAS")) {
					Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");
					statusMessage = command.getArgs().get(0);
					loadExtrasFromJson(statusMessage);
					OutputStream out = null;
					// Clearing extrasDirty stops SID from asking for $GETEXTRAS again.
					extrasDirty = false;
					try {
						out = new BufferedOutputStream(openFileOutput("extras", MODE_PRIVATE));
						out.write(statusMessage.getBytes("UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) { }
						}
					}
				}
				if (command.isCommand("POLYGONS")) {
					Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u043e\u043b\u0438\u0433\u043e\u043d\u044b \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
					String polygons = command.getArgs().get(0);
					OutputStream out = null;
					try {
						// The payload is stored as received; loadPolygons reads it back and parses
						// it as a JSON array.
						out = new BufferedOutputStream(openFileOutput("polygons", MODE_PRIVATE));
						out.write(polygons.getBytes("UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) { }
						}
					}
					// The polygons are reloaded from the file just written, then auto-registration
					// is checked against them.
					loadPolygons();
					checkAutoRegistration(false);
				}
				// BINDOK confirms the binding of a stored order: it becomes synchronized, assigned
				// and status 2, and the copy returned by save is what listeners receive. An id not
				// in the store is ignored.
				if (command.isCommand("BINDOK")) {
					Logger.info("skat", "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
					final int id = Integer.parseInt(command.getArgs().get(0));
					Order order = dataStore.orders.findOrder(id);
					if (order != null) {
						order.setSynchronized(true);
						order.setAssigned(true);
						order.setStatus(2);
						order = dataStore.orders.save(order);
						updateOrder(order, false);
					}

				}
				if (command.isCommand("BUSYSTATE")) {
					// Any first argument other than 0 means busy.
					boolean busy = !command.getArgs().get(0).equals("0");
					boolean systemBusy = false;
					if (command.getArgs().size() > 1) {
						try {
							JSONArray orderArray = new JSONArray(command.getArgs().get(1));
							// The second argument lists orders. The driver counts as system-busy
							// when there are more orders than the driver's own: busy with 2 orders
							// or free with 1 gives true, busy with 1 gives false.
							if (orderArray.length() > (busy ? 1 : 0))
								systemBusy = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					Bundle args = new Bundle();
					args.putBoolean("isBusy", busy);
					args.putBoolean("isSystemBusy", systemBusy);
					stateBroadcaster.broadcast("SkatServiceState", 1, args, true);
				}

				if (command.isCommand("RGNSLST")) {
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(openFileOutput("regions", MODE_PRIVATE));
						for (int i = 0; i < command.getArgs().size(); i++) {
							String s;
							if (command.getArgs().get(i).contains(",")) {
								s = String.format("%s\n", command.getArgs().get(i));
							} else {
								s = String.format("%s,%s\n", i + 1, command.getArgs().get(i));
							}
							Logger.info("skat", "write line " + s);
							out.write(s.getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) { }
						}
					}
					SkatService.runLoadRegions(SkatService.this);
					taximeter.zones.load();
				}

				// An extra order during a trip. The first argument is the order JSON; a second
				// argument of 1 starts it with standing. The order is stored before
				// orderDispatcher takes it.
				if (command.isCommand("ORDONRUNJSON")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
					try {
						final Order order = new Order(command.getArgs().get(0));
						order.setSynchronized(true);
						prepareExtras(order);
						boolean standing = false;
						if (command.getArgs().size() > 1) {
							standing = command.getArgs().get(1).equals("1");
						}
						Logger.info("SkatService", "\u041f\u0440\u0438\u0448\u0435\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
						dataStore.orders.saveRecord(order.entity);
						orderDispatcher.startOnTheRun(order, standing);
					} catch (Exception e) {
						Logger.error("skat", "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
					}
				}

				if (command.isCommand("ORDJSON")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");

					Order order;
					// This command answers a request for an order, so the request flag is cleared.
					orderRequested = false;

					synchronized (orderHolder) {
						order = new Order(command.getArgs().get(0));
						order.setSynchronized(true);
						// A new order is refused with $RJCT BUSY while a current order exists and
						// either that order is in an open status or the ids differ. Coordinates go
						// longitude first. The error text is shown only when the current order is
						// not in an open status.
						if (hasOrder() && (OrderStatusChecks.isOpenStatus(orderHolder.currentOrder.getStatus()) || !order.getId().equals(orderHolder.currentOrder.getId()))) {
							Logger.info("skat", "Order is active. Ignoring");
							if (lastLocation != null) {
								sendToServer(String.format(
										Locale.ENGLISH,
										"$RJCT;%s;BUSY;%f;%f",
										order.getId(),
										lastLocation.getLongitude(),
										lastLocation.getLatitude())
								);
							} else {
								sendToServer(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY", order.getId()));
							}
							if(!OrderStatusChecks.isOpenStatus(orderHolder.currentOrder.getStatus())) {
								notifyError(102, String.format(getString(R.string.already_on_order), order.getId(), orderHolder.currentOrder.getId()));
								FirebaseCrashlytics.getInstance().recordException(
										new Exception(String.format(Locale.ENGLISH, "Bookings. Reject %d. Already on %d", order.getId(), orderHolder.currentOrder.getId()))
								);
							}


						} else {
							// Otherwise the holder is reset, the order stored and then made
							// current as a direct server offer, so exchangeOrder is false.
							orderHolder.resetOrder();
							dataStore.orders.saveRecord(order.entity);
							exchangeOrder = false;
							acceptOrder(order);
						}
					}
				}

				// ORDCH replaces a stored order with the server's copy while keeping local data
				// the copy may lack. An id not in the store is ignored.
				if (command.isCommand("ORDCH")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					Logger.info("SkatService", String.format(Locale.US, "\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435", id));
					Order executeOrder = dataStore.orders.findOrder(id);
					if (executeOrder != null) {
						Order updatedOrder = new Order(command.getArgs().get(1));
						boolean isPaid = updatedOrder.isPaidFlag();
						updatedOrder.setSynchronized(true);
						updatedOrder.setAssigned(executeOrder.isAssigned());
						// The local status is kept when the server sends none, or when the local
						// one is 4 or a waiting status; a local 4 with server 3 therefore stays 4.
						if (updatedOrder.getStatus() == null) {
							updatedOrder.setStatus(executeOrder.getStatus());
						} else if(executeOrder.getStatus() != null && (executeOrder.getStatus() == 4 || OrderStatusChecks.isWaitingStatus(executeOrder.getStatus()))){
							updatedOrder.setStatus(executeOrder.getStatus());
						}
						// Confirmation, arrival and delivery-report dates missing from the server
						// copy are filled in from the local order.
						if (updatedOrder.getConfirmed() == null) {
							updatedOrder.setConfirmedDate(executeOrder.getConfirmed());
						}
						if (updatedOrder.getArrived() == null) {
							updatedOrder.setArrivedDate(executeOrder.getArrived());
						}
						if (updatedOrder.getDeliveryReported() == null) {
							updatedOrder.setDeliveryReportedDate(executeOrder.getDeliveryReported());
						}
						// For a fixed-price tariff with standing enabled, the standing rate is
						// looked up in the taximeter's rate list by the tariff id.
						if(updatedOrder.hasRate() && updatedOrder.getTariff().isStandingEnabled() && updatedOrder.getTariff().isFixedPrice() ) {
							updatedOrder.getTariff().setStandingRate(taximeter.findRate(updatedOrder.getTariff().getId()));
						}
						synchronized (orderHolder) {
							// When this is the current order, the taximeter and holder switch to
							// the new copy, its tariff becomes the fixed rate and its extras are
							// applied; a paid flag plays the change sound.
							if (orderHolder.currentOrder != null && updatedOrder.getId().equals(orderHolder.currentOrder.getId())) {
								taximeter.setOrder(updatedOrder);
								orderHolder.setOrder(updatedOrder);
								if(updatedOrder.hasRate())
									taximeter.setFixedRate(updatedOrder.getTariff());
								if(updatedOrder.hasExtras()){
									taximeter.applyExtras(updatedOrder.getExtras());
								}
								if(isPaid)
									soundPlayer.play("sound:order:changed");

							}
						}
						updateOrder(updatedOrder, false);
					}
				}

				// Details of an order taken from the exchange, as one JSON argument that carries
				// orderId. Orders already held by orderFlow are skipped.
				if (command.isCommand("EXCHANGEORDERDETAILS")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");
					if(!orderFlow.containsOrder(command.getArgs().get(0))){
						synchronized (orderHolder) {
							try {

								String info = command.getArgs().get(0);
								JSONObject json = new JSONObject(info);
								Order order;
								// The current order object is updated in place when the ids match,
								// otherwise the stored copy is.
								if(hasOrder() && orderHolder.currentOrder.getId().equals(json.getInt("orderId"))){
									order = orderHolder.currentOrder;
								} else {
									order = null;
								}

								if (order == null) {
									order = dataStore.orders.findOrder(json.getInt("orderId"));
								}
								if (order != null) {
									order.fromJson(json);
									order.setSynchronized(true);
									// With a different current order the details are just stored.
									// With this order current, the timers follow its status. With
									// none current, it becomes current as an exchange order.
									if(hasOrder()) {
										if(!orderHolder.currentOrder.getId().equals(order.getId())){
											dataStore.orders.saveRecord(order.entity);
											return;
										}

										if (order.getStatus() == 10) {
											orderHolder.startCountdown();
										}
										if (order.getStatus() == 3 || order.getStatus() == 11) {
											// Free waiting time is the tariff's minutes times 60,
											// so 5 minutes gives 300 s; status 11 also starts the
											// countdown.
											orderHolder.startTimerWith(order.getTariff().getFreeTimeoutMinutes() * 60, true);
											if(order.getStatus() == 11) {
												orderHolder.startCountdown();
											}
										}

									} else{

										exchangeOrder = true;
										handleOrder(order, true);
									}
									orderHolder.saveStateToFile();
									waitingMinutes = taximeter.getFreeTimeout();
									// An order without a tariff takes the taximeter's rate before
									// listeners see it.
									if(!order.hasRate())
										order.setTariff(taximeter.getRate());
									updateOrder(order, false);
								} else {
									FirebaseCrashlytics.getInstance().recordException(
											new Exception(String.format(Locale.ENGLISH, "Receiving invalid exchange booking %d", json.getInt("orderId")))
									);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				}

				// Positional arguments: 0 id, 1 tariff name, 2 and 3 pickup street and region, 4
				// and 5 destination street and region, 6 phone, 7 comment, 8-9 pickup latitude and
				// longitude, 10-11 destination coordinates, 12 paid flag, 13 description, 14
				// standing tariff id, 15-16 place names, 17-18 place markups, 19 discount, 20
				// extras JSON, 21 status, 22 bind minutes.
				if (command.isCommand("ORDDETAILS")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
					Integer id = Integer.valueOf(command.getArgs().get(0));
					// An order already held by orderFlow is skipped; otherwise the current order
					// object or the stored one is updated.
					if(!orderFlow.containsOrder(command.getArgs().get(0))){
						synchronized (orderHolder) {
							Order order;
							if(hasOrder() && orderHolder.currentOrder.getId().equals(id)){
								order = orderHolder.currentOrder;

							} else {
								order = null;
							}
							if (order == null) {
								order = dataStore.orders.findOrder(id);
							}
							if (order != null) {
								order.setSynchronized(true);
								Logger.info("skat", "\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432: " + command.getArgs().size());
								String tarif = command.getArgs().get(1);
								String extra = "";
								String comment = "";
								if (command.getArgs().size() > 6) {
									extra = command.getArgs().get(6);
								}
								if (command.getArgs().size() > 7) {
									comment = command.getArgs().get(7);
								}
								// Argument 6 becomes the client phone and 7 the note; when they
								// are missing both become empty strings.
								order.setNote(comment);
								Client client = order.getClient();
								if (client == null)
									client = new Client();
								client.setPhone(extra);
								order.setClient(client);
								String source = command.getArgs().get(2);
								String sourceCode = command.getArgs().get(3);
								Place src = order.getFrom();
								if (src == null) {
									src = new Place();
								}
								src.setStreet(source);
								src.setRegionName(sourceCode);
								String destination = command.getArgs().get(4);
								String destinationCode = command.getArgs().get(5);
								Place dst = order.getDestination();
								if (dst == null) {
									dst = new Place();
								}
								dst.setStreet(destination);
								dst.setRegionName(destinationCode);
								// Coordinates missing from the command are set to 0.0.
								if (command.getArgs().size() > 8) {
									src.setLatitude(Double.parseDouble(command.getArgs().get(8)));
									src.setLongitude(Double.parseDouble(command.getArgs().get(9)));
								} else {
									src.setLatitude(0.0);
									src.setLongitude(0.0);
								}
								if (command.getArgs().size() > 10) {
									dst.setLatitude(Double.parseDouble(command.getArgs().get(10)));
									dst.setLongitude(Double.parseDouble(command.getArgs().get(11)));
								} else {
									dst.setLatitude(0.0);
									dst.setLongitude(0.0);
								}

								if (command.getArgs().size() > 12) {
									order.setPaid(Boolean.parseBoolean(command.getArgs().get(12)));
								}
								if (command.getArgs().size() > 13) {
									order.setDescription((String) command.getArgs().get(13));
								}
								if (command.getArgs().size() > 15) {
									src.setName((String) command.getArgs().get(15));
								}
								if (command.getArgs().size() > 16) {
									dst.setName((String) command.getArgs().get(16));
								}
								if (command.getArgs().size() > 17) {
									if (!StringUtils.isEmpty(command.getArgs().get(17))) {
										// A markup ending in % is a percentage, otherwise a fixed
										// amount: 15% sets percent 15, and 50 sets a fixed 50. An
										// empty value leaves the place's markup unchanged.
										if (command.getArgs().get(17).endsWith("%")) {
											src.setMarkupPercent(new BigDecimal(command.getArgs().get(17).substring(0, command.getArgs().get(17).length() - 1)));
										} else {
											src.setMarkupFixed(new BigDecimal(command.getArgs().get(17)));
										}
									}
								}

								if (command.getArgs().size() > 18) {
									if (!StringUtils.isEmpty(command.getArgs().get(18))) {
										if (command.getArgs().get(18).endsWith("%")) {
											dst.setMarkupPercent(new BigDecimal(command.getArgs().get(18).substring(0, command.getArgs().get(18).length() - 1)));
										} else {
											dst.setMarkupFixed(new BigDecimal(command.getArgs().get(18)));
										}
									}
								}

								if (command.getArgs().size() > 19) {
									if (!StringUtils.isEmpty(command.getArgs().get(19))) {
										if (command.getArgs().get(19).endsWith("%")) {
											// A discount of 10% becomes PriceModifier("discount",
											// 0, 10), while 30 becomes PriceModifier("discount",
											// 30, 0), so the second value is the fixed part and
											// the third the percentage.
											order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(command.getArgs().get(19).substring(0, command.getArgs().get(19).length() - 1)))));
										} else {
											order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", new BigDecimal(command.getArgs().get(19)), BigDecimal.ZERO)));
										}
									}
								}

								if (command.getArgs().size() > 20) {
									if (!StringUtils.isEmpty(command.getArgs().get(20))) {
										try {
											// The extras list is replaced, not merged; each extra
											// gets its rate and global extra from local data when
											// they can be found.
											order.clearExtras();
											JSONArray ja = new JSONArray(command.getArgs().get(20));
											for (int i = 0; i < ja.length(); i++) {
												JSONObject jo = ja.getJSONObject(i);
												final OrderExtra extra2 = new OrderExtra(jo);
												if(extra2.getRateId() != null && extra2.getRate() == null){
													extra2.setRate(taximeter.findRate(extra2.getRateId()));
												}
												if(extra2.getExtraId() > 0){
													extra2.setGlobalExtra(getGlobalExtra(extra2.getExtraId()));
												}
												order.addExtra(extra2);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								order.setOrigin(src);
								order.setDestination(dst);
								// The tariff comes from the order's own tariff, else a lookup by
								// the name in argument 1, else an empty Rate.
								Rate rate = order.getTariff();
								if (rate == null)
									rate = taximeter.findRate(tarif);
								if (rate == null)
									rate = new Rate();
								order.setTariff(rate);
								order.setTariffName(tarif);
								Logger.info("skat", "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");

								// The status from argument 21 is used only when the order has none
								// yet; statuses other than 1 and 5 also mark it assigned.
								if(order.getStatus() == null && command.getArgs().size() > 21){
									if (!StringUtils.isEmpty(command.getArgs().get(21))) {
										int status = Integer.parseInt(command.getArgs().get(21));
										order.setStatus(status);
										if(status != 1 && status != 5) {
											order.setAssigned(true);
										}
									}
								}


								// A different current order means these details are just stored.
								// With no current order, timers start from the status and the
								// order becomes current.
								if(hasOrder()) {
									if(!orderHolder.currentOrder.getId().equals(id)){
										dataStore.orders.saveRecord(order.entity);
										return;
									}
								} else{
									if(order.getStatus() == 2 || order.getStatus() == 10) {
										if (command.getArgs().size() > 22) {
											if (!StringUtils.isEmpty(command.getArgs().get(22))) {
												// Argument 22 is in minutes: 7 starts a 420 s timer.
												orderHolder.startTimer(Integer.parseInt(command.getArgs().get(22)) * 60);
												if(order.getStatus() == 10)	{
													orderHolder.startCountdown();
												}
											}
										}

									}
									if (order.getStatus() == 3 || order.getStatus() == 11) {
										orderHolder.startTimer(order.getTariff().getFreeTimeoutMinutes() * 60);
										if(order.getStatus() == 11) {
											orderHolder.startCountdown();
										}
									}

									exchangeOrder = false;
									handleOrder(order, true);
								}

								Logger.info("skat", "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
								// For a fixed price, argument 14 names the standing tariff,
								// applied only while the meter is stopped; for a metered tariff
								// the taximeter switches to the locally found rate, again only
								// while stopped.
								if (rate.isFixedPrice()) {
									try {
										if (command.getArgs().size() > 14) {
											int tariff = Integer.parseInt(command.getArgs().get(14));
											Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0430\u0440\u0438\u0444 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
											if (!taximeter.isRunning()) {
												rate.setStandingRate(taximeter.findRate(tariff));
											}
										}
									} catch (Exception e) {
										Logger.error("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0442\u0430\u0440\u0438\u0444\u0430 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043a\u0438");
										e.printStackTrace();
									}
									Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0438 " + rate.getFixedPrice());


									taximeter.setFixedRate(rate);
								} else if (!taximeter.isRunning()) {
									taximeter.setRate(taximeter.findRate(rate.getId()));
								} else {
									Logger.info("skat", "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
								}

								// State is saved and waitingMinutes taken from the taximeter
								// before listeners get the update.
								orderHolder.saveStateToFile();
								waitingMinutes = taximeter.getFreeTimeout();
								if(!order.hasRate())
									order.setTariff(taximeter.getRate());
								updateOrder(order, false);
							} else {
								FirebaseCrashlytics.getInstance().recordException(
										new Exception(String.format(Locale.ENGLISH, "Receiving invalid booking %d", id))
								);
							}
						}
					}
				}

				// ORDPAY reports payment for the current or a stored order: its status becomes
				// 100, a toast is posted on the main looper, and notifyPaymentDone pushes the
				// stored order with that status.
				if (command.isCommand("ORDPAY")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					Order order = orderHolder.currentOrder != null && id.equals(orderHolder.currentOrder.getId())
							? orderHolder.currentOrder
							: dataStore.orders.findOrder(id);

					if (order != null) {
						order.setSynchronized(true);
						order.setStatus(100);
						final Looper mainLooper = Looper.getMainLooper();
						new Handler(mainLooper).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.payment_received), Toast.LENGTH_SHORT).show();
							}
						});
						notifyPaymentDone(order.getId(), order.isReserved(), 100);
					} else {
						Logger.info("SkatService", String.format("Order with id = %s is not found", id));
					}
				}

				if (command.isCommand("CFRM")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));

					// The second argument gives the promised minutes; they stay in confirmMinutes
					// for later commands.
					if (command.getArgs().size() > 1) {
						confirmMinutes = Integer.valueOf(command.getArgs().get(1));
					}
					if (hasOrder() && id.equals(orderHolder.currentOrder.getId())) {
						// Status 10 is kept; any other status of the current order becomes 2. The
						// timer runs confirmMinutes times 60, so 12 gives 720 s.
						if (orderHolder.currentOrder.getStatus() != 10)
							orderHolder.setOrderStatus(2);
						orderHolder.currentOrder.setSynchronized(true);
						orderHolder.setOrderFlag(true);
						orderHolder.startTimer(confirmMinutes * 60);
						orderHolder.timerExpired = false;
						if(orderHolder.currentOrder.getStatus() == 10)	{
							orderHolder.startCountdown();
						}
						orderHolder.saveStateToFile();
						updateOrder(orderHolder.currentOrder, false);
					}
				}

				// ORDST: the server sets an order's status, with arguments id and status. Orders
				// unknown locally or already in a cancel status are ignored.
				if (command.isCommand("ORDST")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					final Integer status = Integer.parseInt(command.getArgs().get(1));
					boolean isFromSameOrder = orderHolder.currentOrder != null && id.equals(orderHolder.currentOrder.getId());
					Order receivedOrder = dataStore.orders.findOrder(id);
					if (receivedOrder == null && isFromSameOrder) {
						receivedOrder = orderHolder.currentOrder;
					}
					if (receivedOrder != null && !OrderStatusChecks.isCancelStatus(receivedOrder.getStatus())) {
						boolean isPaid = receivedOrder.isPaidFlag();
						// currentOrderStatus is taken from the order before the update, so the
						// same-status check compares the old value with the new one.
						currentOrderStatus = receivedOrder.getStatus();
						receivedOrder.setSynchronized(true);
						synchronized (orderHolder) {
							if (hasOrder() && id.equals(orderHolder.currentOrder.getId())) {
								if (currentOrderStatus != null && currentOrderStatus.equals(status)) {
									Logger.info("skat", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
									return;
								}

								Logger.info("skat", "Updating order status");
								if (status == 10 || status == 11) {
									// Arrival and delivery notices are ignored while the order is
									// already in status 4.
									if(currentOrderStatus == 4) return;
									if (status == 11) {
										orderHolder.currentOrder.setDeliveryReportedDate(new Date());
										// Status 11 stamps the delivery report and starts the
										// waiting timer at waitingMinutes times 60; status 10
										// stamps the arrival.
										orderHolder.startTimerWith(waitingMinutes * 60, true);
									}
									if (status == 10) {
										orderHolder.currentOrder.setArrivedDate(new Date());
									}
									orderHolder.startCountdown();
									soundPlayer.play("sound:order:confirmed");
								}
								applyOrderStatus(status);
								// A closing status is handed to dismissOrder, and the return
								// skips the notification below.
								if (OrderStatusChecks.isCancelStatus(status)) {
									dismissOrder(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
									return;
								} else {
									orderHolder.saveStateToFile();
									// Status 100 means paid: noncash orders get a toast and
									// listeners get the paid order; other statuses are just saved.
									if (status == 100) {
										if(orderHolder.currentOrder.isNoncashPayment()) {
											final Looper mainLooper = Looper.getMainLooper();
											new Handler(mainLooper).post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(), getString(R.string.payment_received), Toast.LENGTH_SHORT).show();
												}
											});
										}
										notifyPaymentDone(receivedOrder.getId(), receivedOrder.isReserved(), status);
									} else {
										dataStore.orders.save(orderHolder.currentOrder);
									}
									receivedOrder = orderHolder.currentOrder;
								}
							} else {
								Logger.info("skat", "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
								Logger.info("skat", "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
								// For an order that is not current, the stored copy takes the
								// status and the matching date stamp, is saved, and a cancel
								// status dismisses it.
								receivedOrder.setStatus(status);
								if (status == 10) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setArrivedDate(new Date());
								}
								if (status == 11) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setDeliveryReportedDate(new Date());

								}
								dataStore.orders.save(receivedOrder);
								if (OrderStatusChecks.isCancelStatus(status)) {
									dismissOrder(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
								}
							}
						}

						// The closing updateOrder runs only for statuses that are not open.
						if(!OrderStatusChecks.isOpenStatus(status)) {
							updateOrder(receivedOrder, false);
						}

					} else {
						Logger.info("skat", String.format("Order with id = %s not found", id));
					}
				}

				// ORDSTATUS answers $GETORDSTATUS and reconciles after reconnects. For the current
				// order, a cancel status dismisses it and 100 marks it paid; when the local status
				// is ahead of the server's, the local step is sent again instead of taking the
				// older one.
				if (command.isCommand("ORDSTATUS")) {
					final Integer id = Integer.parseInt(command.getArgs().get(0));
					final Integer status = Integer.parseInt(command.getArgs().get(1));
					boolean isFromSameOrder = orderHolder.currentOrder != null && id.equals(orderHolder.currentOrder.getId());
					Order receivedOrder = dataStore.orders.findOrder(id);
					if (receivedOrder == null && isFromSameOrder) {
						receivedOrder = orderHolder.currentOrder;
					}

					// The paid flag is read before the status changes, so dismissOrder sees the
					// earlier value.
					boolean isPaid = receivedOrder != null && receivedOrder.isPaidFlag();
					if(receivedOrder != null)
						receivedOrder.setSynchronized(true);
					synchronized (orderHolder) {
						if (hasOrder() && orderHolder.currentOrder.getId().equals(id) && receivedOrder != null) {
							currentOrderStatus = orderHolder.currentOrder.getStatus();
							Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 " + status + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 " + currentOrderStatus);
							if(OrderStatusChecks.isCancelStatus(status)){
								dismissOrder(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
								return;
							} else if(status == 100){
								notifyPaymentDone(receivedOrder.getId(), receivedOrder.isReserved(), status);
								return;
							}
							// Resend cases: local 7 with server 11 sends $ORDST with 7; local 2
							// with server 1 or 5 sends $CFRM with confirmMinutes and coordinates;
							// local 3 with server 10 sends $ONPLACE; local 4 with another status
							// sends $ORDST with 4.
							if (currentOrderStatus == 7 && status == 11) {
								Logger.info("skat", "send 7 status to server");
								sendToServer("$ORDST;" + (orderHolder.currentOrder.getId()) + ";" + 7);
								return;
							} else if(currentOrderStatus == 2 && (status == 1 || status == 5)){
								Logger.info("skat", "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
								if (lastLocation != null) {
									sendToServer("$CFRM;" + (orderHolder.currentOrder.getId()) + ";" + confirmMinutes + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
								} else {
									sendToServer("$CFRM;" + (orderHolder.currentOrder.getId()) + ";" + confirmMinutes);
								}
								return;
							} else if(currentOrderStatus == 3 && status == 10){
								Logger.info("skat", "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");
								if (lastLocation != null) {
									sendToServer("$ONPLACE;" + (orderHolder.currentOrder.getId()) + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
								} else {
									sendToServer("$ONPLACE;" + (orderHolder.currentOrder.getId()));
								}
								return;
							}
							else if (currentOrderStatus == 4 && status != 4) {
								Logger.info("skat", "send 4 status to server");
								if (lastLocation != null) {
									sendToServer("$ORDST;" + (orderHolder.currentOrder.getId()) + ";" + 4 + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
								} else {
									sendToServer("$ORDST;" + (orderHolder.currentOrder.getId()) + ";" + 4);
								}
								return;
							} else if (currentOrderStatus == 7 && status == 11) {
								Logger.info("skat", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u043d\u0430 \u0431\u043e\u043b\u0435\u0435 \u0440\u0430\u043d\u043d\u0438\u0439. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
							} else if (!status.equals(currentOrderStatus) || status == 87) {
								// Any other differing status, or 87 even when equal, is taken as a
								// change made while offline and applied; cancel statuses are not
								// applied here.
								Logger.info("skat", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0437\u0430 \u0432\u0440\u0435\u043c\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f \u0441\u0432\u044f\u0437\u0438");
								if(!OrderStatusChecks.isCancelStatus(status))
									applyOrderStatus(status);
								updateOrder(receivedOrder, false);
							}
						} else {
							Logger.info("skat", "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
							Logger.info("skat", "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
							// For other orders the stored copy takes the status and date stamps,
							// is saved as a record, and a cancel status dismisses it.
							if (receivedOrder == null) {
								Logger.info("skat", "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
								return;
							} else {
								receivedOrder.setStatus(status);
								if (status == 10) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setArrivedDate(new Date());
								}
								if (status == 11) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setDeliveryReportedDate(new Date());

								}
								dataStore.orders.saveRecord(receivedOrder.entity);
								if (OrderStatusChecks.isCancelStatus(status)) {
									dismissOrder(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
								}

								// The user is told only if the record is still stored after
								// dismissOrder.
								if (100 == status && dataStore.orders.getRecord(receivedOrder.getId()) != null) {
									notifyError(102, String.format("%s: %s", receivedOrder.getFrom().formatAddress(SkatService.this), getString(R.string.order_completed_by_operator)));
									notifyPaymentDone(receivedOrder.getId(), receivedOrder.isReserved(), status);
								}
							}
						}
					}
				}
				if (command.isCommand("CMPLTOK")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					Order order = dataStore.orders.findOrder(id);
					if (order == null) {
						// An unknown id gets a placeholder order, but only the id is passed to
						// removeOrderState.
						order = new Order();
						order.setId(id);
						order.setReserved(id.equals(currentUserId));
						order.setStatus(100);
					}
					order.setSynchronized(true);

					// Passing isBusinessOrder true keeps removeOrderState from making the next
					// stored order current; the one-time flag is true when the id equals
					// currentUserId.
					removeOrderState(order.getId(), id.equals(currentUserId), 100, true);
				}
				// RGN sets the two counters of a known region from arguments 1 and 2 and notifies
				// region listeners; an unknown id ends dispatch before the forwarding step.
				if (command.isCommand("RGN")) {
					try {
						final int id = Integer.parseInt(command.getArgs().get(0));
						LabeledRange region;
						synchronized (regionsById) {
							region = (LabeledRange) regionsById.get(id);
						}
						if (region == null) {
							Logger.info("skat", "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
							return;
						}
						region.setMinValue(Integer.parseInt(command.getArgs().get(1)));
						region.setMaxValue(Integer.parseInt(command.getArgs().get(2)));

						List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionsListeners.getBroadcastItems();
						for (RegionsCallback callback : mClients) {
							try {
								callback.onRegionUpdated(id, region.getMinValue(), region.getMaxValue());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						regionsListeners.finishBroadcast();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// POS gives the region id and the position in its queue; both are kept for the
				// status notification and passed to region listeners.
				if (command.isCommand("POS")) {
					confirmedOrderId = Integer.parseInt(command.getArgs().get(0));
					lastPosY = Integer.parseInt(command.getArgs().get(1));
					StatusNotification.update(SkatService.this);
					List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionsListeners.getBroadcastItems();
					for (RegionsCallback callback : mClients) {
						try {
							callback.onStateChanged(confirmedOrderId, lastPosY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					regionsListeners.finishBroadcast();
				}

				// UNREG takes the driver off registration: the stored region and position are
				// cleared and region listeners told.
				if (command.isCommand("UNREG")) {
					Logger.info("skat", "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
					confirmedOrderId = null;
					lastPosY = null;
					List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionsListeners.getBroadcastItems();
					for (RegionsCallback callback : mClients) {
						try {
							callback.onRegionsCleared();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					regionsListeners.finishBroadcast();
				}

				if (command.isCommand("SMS")) {
					// Receipt is acknowledged before the message is stored.
					sendToServer("$SMSOK");
					ChatChannel channel = ChatChannel.operator();
					String height = command.getArgs().get(0);
					String body = command.getArgs().get(1);
					// An empty or 0 first argument marks an operator message; any other value is
					// used as the sender id.
					String type = StringUtils.isEmpty(height) || height.equals("0") == true ? "operator" : "driver";
					String id = StringUtils.isEmpty(height) || height.equals("0") ? null : height;
					// Operator messages may carry the sender in the form "(sender) text"
					if (id == null && body.startsWith("(")) {
						// Splitting (12) Hello on the close bracket and space gives id 12 and body
						// Hello; without that separator the body becomes empty.
						String[] array = body.split("\\) ");
						id = array[0].substring(1);
						try {
							body = array[1];
						} catch (ArrayIndexOutOfBoundsException e) {
							body = "";
						}
					}
					// The message id is the receive time in Unix seconds as a string, and the
					// message starts with status 1.
					long unixtime = TimeUtils.toUnixSeconds(new Date().getTime());
					ChatMember sender = new ChatMember();
					sender.setId(id);
					sender.setRole(type);
					sender.setName(sender.getDisplayName());
					ChatMessage message = new ChatMessage();
					message.setTimestamp(unixtime);
					message.setId(String.valueOf(message.getTimestamp()));
					message.setChannelId((String) channel.getId());
					message.setSender(sender);
					message.setText(body);
					message.setStatus(1);
					// Stored on the operator channel, where the messages screen reads it.
					dataStore.messages.save(message);
					chatNotifier.notifyMessage((String) message.getChannelId(), message);
					// Status updates are sent for every stored message record, tagged with the
					// operator channel id.
					for (ChatMessageRecord r : (List<ChatMessageRecord>) dataStore.messages.listAll()) {
						chatNotifier.notifyStatus((String) channel.getId(), r.getId());
					}
					// While the activity is visible, the text goes to notifyError; otherwise a chat
					// notification shows the channel's messages.
					if (alarmController.isActivityVisible()) {
						String text = StringUtils.isEmpty(sender.getDisplayName()) ? body : sender.getDisplayName() + ": " + body;
						notifyError(100, text);
					} else {
						chatNotifier.showNotification(channel);
					}
				}

				// SMSOK acknowledges the driver's last message on the operator channel: it moves
				// to status 2 and status updates go out again.
				if (command.isCommand("SMSOK")) {
					ChatMessage message = dataStore.messages.findLastMessage(ChatChannel.operatorId());
					if (message != null) {
						message.setStatus(2);
						chatNotifier.notifyMessage((String) message.getChannelId(), message);
						for (ChatMessageRecord r : (List<ChatMessageRecord>) dataStore.messages.listAll()) {
							chatNotifier.notifyStatus(ChatChannel.operatorId(), r.getId());
						}
					}
				}
				if (command.isCommand("ERR")) {
					// State 12 is broadcast for every ERR before the code is examined.
					stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
					if (command.getArgs().get(0).equals("badcommand"))
						return;
					// Codes that return here are not forwarded to commandCallbacks. needssl stores
					// the SSL port from argument 2 and turns SSL on for the next start.
					if (command.getArgs().get(0).equals("needssl")) {
						Logger.info("skat", "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("sslPort", Integer.parseInt(command.getArgs().get(2)));
						editor.putBoolean("useSsl", true);
						editor.apply();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "\u0421\u0435\u0440\u0432\u0435\u0440 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u0435. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f", Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
					if (command.getArgs().get(0).equals("toearly")) {
						Logger.info("skat", "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0440\u0430\u043d\u043e");
						// toearly clears the current order through acceptOrder(null), which
						// reaches handleOrder with null, and shows the server's text.
						acceptOrder(null);
						notifyError(102, command.getArgs().get(1));
						return;
					}
					if (command.getArgs().get(0).equals("notlogin")) {
						Logger.warn("skat", "\u043d\u0435\u0442 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
						notifyError(100, command.getArgs().get(1));
						return;
					}

					if (command.getArgs().get(0).equals("sessionerror")) {
						Logger.info("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("sid", "");
						editor.apply();
						// sessionerror blanks the saved sid and logs in again.
						session.relogin();
						return;
					}

					if (command.getArgs().get(0).equals("nogps")) {
						Logger.info("SkatService", "\u041d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b");
						showToast(StringUtils.getString(R.string.gps_required), true);
						return;
					}
					if (command.getArgs().get(0).equals("outofregion")) {
						Logger.info("SkatService", "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
						showToast(StringUtils.getString(R.string.outside_region), true);
						return;
					}
					if (command.getArgs().get(0).equals("regionnotfound")) {
						Logger.info("SkatService", "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
						showToast(StringUtils.getString(R.string.region_not_detected), true);
						return;
					}
					if (command.getArgs().get(0).equals("failed")) {
						notifyError(100, command.getArgs().get(1));
						return;
					}
					// Any other error clears the free orders list
					List<Order> temp1 = new ArrayList();
					List<OrdersCallback> mClients2 = (ArrayList<OrdersCallback>) ordersListeners.getBroadcastItems();
					for (OrdersCallback callback : mClients2) {
						try {
							callback.onFreeOrdersUpdated(temp1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					ordersListeners.finishBroadcast();

					if (command.getArgs().get(0).equals("youban")) {

						String reason = command.getArgs().get(1);
						// youban marks the driver banned; an optional JSON third argument lists
						// the ban details for applyExtraParams, otherwise the plain reason is
						// shown and the details cleared.
						banned = true;
						if (command.getArgs().size() > 2) {
							try {
								final JSONObject json = new JSONObject(command.getArgs().get(2));
								applyExtraParams(reason, json);
							} catch (JSONException e) {
								extraParams.clear();
								notifyError(101, reason);
							}

						} else {
							extraParams.clear();
							notifyError(101, reason);
						}
						return;

					} else if (command.getArgs().get(0).equals("schedule")) {
						notifyError(100, command.getArgs().get(1));
						// For schedule while debugMode is on, session init is requested again.
						if (debugMode) {
							sessionInitSent = false;
							sendToServer("$REQUEST_SESSION_INIT");
						}
						return;
					} else {
						notifyError(100, command.getArgs().get(1));
					}

				}


				// PHOTOREPORT reports the photo check state as state 13. noreport and reject ask
				// the driver for a report, with a rejection text when reject carries a reason in
				// argument 1; inprocess, waitcheck and accept show a message and set ask to false.
				if (command.isCommand("PHOTOREPORT")) {
					String status = command.getArgs().get(0);
					String message = null;
					if (status.equals("noreport") || status.equals("reject")) {
						message = status.equals("reject") && command.getArgs().size() > 1
								? String.format(getString(R.string.photoreport_rejected), command.getArgs().get(1))
								: null;
						Bundle args = new Bundle();
						args.putBoolean("ask", true);
						args.putString("rejectMessage", message);
						stateBroadcaster.broadcast("SkatServiceState", 13, args, true);
					}
					if (status.equals("inprocess")) {
						notifyError(101, getString(R.string.photoreport_in_process));
						Bundle args = new Bundle();
						args.putBoolean("ask", false);
						stateBroadcaster.broadcast("SkatServiceState", 13, args, true);
					}
					if (status.equals("waitcheck")) {
						notifyError(101, getString(R.string.photoreport_wait_check));
						Bundle args = new Bundle();
						args.putBoolean("ask", false);
						stateBroadcaster.broadcast("SkatServiceState", 13, args, true);
					}
					if (status.equals("accept")) {
						notifyError(101, getString(R.string.photoreport_accepted));
						Bundle args = new Bundle();
						args.putBoolean("ask", false);
						stateBroadcaster.broadcast("SkatServiceState", 13, args, true);
					}

				}

				// NFORDS lists free orders, one per argument; empty arguments are skipped and each
				// order's distance is computed from lastLocation.
				if (command.isCommand("NFORDS")) {
					Logger.info("SkatService", "FORDS " + command.getArgs().toString());
					List<FreeOrder> temp = new ArrayList();
					if (command.getArgs().size() > 0) {
						for (String o : command.getArgs()) {
							if (o != null && !o.equals("")) {
								FreeOrder order = new FreeOrder(o, true, getGlobalExtras());
								order.updateDistance(lastLocation);
								temp.add(order);
							}
						}

					}
					for (OrdersCallback callback : (ArrayList<OrdersCallback>) ordersListeners.getBroadcastItems()) {
						try {
							callback.onFreeOrdersUpdated(temp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					ordersListeners.finishBroadcast();

				}

				// GETATTACHED lists the orders attached to the driver as JSON arrays. Each is
				// stored and pushed to listeners; orders with an accepted status are marked
				// assigned, and the current order is marked active while the meter runs.
				if (command.isCommand("GETATTACHED")) {
					Logger.info("SkatService", "GETATTACHED " + command.getArgs().toString());
					List<OrderRecord> orders = dataStore.orders.listActive();
					List<Order> temp = new ArrayList();

					if (command.getArgs().size() > 0) {
						for (String o : command.getArgs()) {
							if (o != null && !o.equals("")) {
								try {
									JSONArray jsonArray = new JSONArray(o);
									for (int i = 0; i < jsonArray.length(); i++) {
										final Order order = new Order(jsonArray.getJSONObject(i).toString());
										order.setSynchronized(true);
										if (OrderStatusChecks.isAcceptedStatus(order.getStatus())) {
											order.setAssigned(true);
										}
										if(taximeter.isRunning() && (orderHolder.currentOrder != null && orderHolder.currentOrder.getId().equals(order.getId()))){
											order.setActive(true);
										}
										prepareExtras(order);
										Order result = dataStore.orders.save(order);
										temp.add(result);
										updateOrder(result, false);
									}
								} catch (JSONException e) {

								}

							}
						}

					}
					// Attached orders the server no longer reports are closed locally
					for (OrderRecord order : orders) {
						// Orders are matched with Order.equals. Direct orders are kept; others
						// missing from the reply are deleted and removed with status 95.
						if (!Boolean.TRUE.equals(order.direct) && !temp.contains(new Order(order))) {
							dataStore.orders.delete(order.id);
							removeOrder(order.id, Boolean.TRUE.equals(order.reserved), 95);
						}
					}
					// Order listeners then get the whole active list and the synced toast is
					// shown.
					notifyOrdersUpdated();
				}
				try {
					// NO names the selected region id; a malformed id is logged and the rest of
					// dispatch still runs.
					if (command.isCommand("NO")) {
						int regionId = Integer.parseInt(command.getArgs().get(0));
						for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsListeners.getBroadcastItems()) {
							try {
								callback.onRegionSelected(regionId);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						regionsListeners.finishBroadcast();
					}
				} catch (NumberFormatException e) {
					Logger.exception("SkatService", e);
				}
				// CARS: argument 0 is a region id and the rest are car entries passed on
				// unchanged; a bare id gives an empty list.
				if (command.isCommand("CARS")) {

					int id;
					id = Integer.parseInt(command.getArgs().get(0));
					List<String> temp;
					if (command.getArgs().size() == 1) {
						temp = new ArrayList<>();
					} else {
						temp = new ArrayList<>(command.getArgs().subList(1, command.getArgs().size()));
					}
					Logger.info("SkatService", "cars " + temp.toString());
					List<RegionCarsCallback> mClients = (ArrayList<RegionCarsCallback>) regionCarsListeners.getBroadcastItems();
					for (RegionCarsCallback callback : mClients) {
						try {
							callback.onRegionCars(id, temp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					regionCarsListeners.finishBroadcast();

				}
				// BLNC updates the balance on the user through updateUser; the first balance since
				// start also broadcasts state 12, guarded by bonusFlag.
				if (command.isCommand("BLNC")) {
					double balance = Double.parseDouble(command.getArgs().get(0));
					JSONObject balanceJson = new JSONObject();
					try {
						balanceJson.put(User.BALANCE, balance);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateUser(balanceJson);
					if (!bonusFlag) {
						bonusFlag = true;
						stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
					}
				}
				// SMSTMPLTS replaces the templates and writes them one per line to the
				// smstemplates file that loadSmsTemplates reads at startup.
				if (command.isCommand("SMSTMPLTS")) {
					smsTemplates.clear();
					smsTemplates.addAll(command.getArgs());
					smsTemplatesRequested = false;
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(openFileOutput("smstemplates", MODE_PRIVATE));
						for (int i = 0; i < command.getArgs().size(); i++) {
							String s = String.format("%s\n", command.getArgs().get(i));
							Logger.info("skat", "write line smstemplates" + s);
							out.write(s.getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) { }
						}
					}
				}

				if (command.isCommand("ORDERTIMES")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("orderTimeChoose", command.getArgs().get(0));
					// commit writes synchronously; once stored, SID no longer asks for
					// $GETORDERTIMES.
					editor.commit();
				}
				// Q sets a region's first counter to the new quantity and notifies region
				// listeners through onProgress.
				if (command.isCommand("Q")) {
					final int id = Integer.parseInt(command.getArgs().get(0));
					final int quantity = Integer.parseInt(command.getArgs().get(1));
					try {
						LabeledRange region;
						synchronized (regionsById) {
							region = (LabeledRange) regionsById.get(id);
						}
						Logger.info("skat", "Driver count change: " + quantity + " rgn: " + region.getMinValue() + " isTaxometrActive: " + taximeter.isRunning());
						region.setMinValue(quantity);
						List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionsListeners.getBroadcastItems();
						for (RegionsCallback callback : mClients) {
							try {
								callback.onProgress(id, quantity);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						regionsListeners.finishBroadcast();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// F sets a region's second counter; an unknown region ends dispatch.
				if (command.isCommand("F")) {
					final int id = Integer.parseInt(command.getArgs().get(0));
					final int quantity = Integer.parseInt(command.getArgs().get(1));
					try {
						LabeledRange region;
						synchronized (regionsById) {
							region = (LabeledRange) regionsById.get(id);
						}
						if (region == null)
							return;
						Logger.info("skat", "Free order change: " + quantity + " rgn: " + region.getMaxValue() + " isTaxometrActive: " + taximeter.isRunning());

						// The free-order sound plays when the count rises and no order is current:
						// a stored 2 followed by 3 plays it, 3 followed by 2 does not.
						if (quantity > region.getMaxValue() && !hasOrder()) {
							soundPlayer.play("foSound");
						}

						region.setMaxValue(quantity);

						List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionsListeners.getBroadcastItems();
						for (RegionsCallback callback : mClients) {
							try {
								callback.onCarCountChanged(id, quantity);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						regionsListeners.finishBroadcast();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// RESORDS carries the preorder count, handled by updatePreOrdersCount.
				if(command.isCommand("RESORDS")){
					int id = Integer.parseInt(command.getArgs().get(0));
					SkatService.runUpdatePreOrdersCount(SkatService.this, id);
				}
				// ADS gives the number of ads, broadcast as state 2.
				if(command.isCommand("ADS")) {
					adsTotal = Integer.parseInt(command.getArgs().get(0));
					Logger.info("SkatService", "service new ads count " + adsTotal);
					Bundle args = new Bundle();
					args.putInt("adsCount", adsTotal);

					stateBroadcaster.broadcast("SkatServiceState", 2, args, true);
				}
				// BONUSACCOUNT updates the bonus balance on the user.
				if(command.isCommand("BONUSACCOUNT")) {
					double balance = Double.parseDouble(command.getArgs().get(0));
					JSONObject balanceJson = new JSONObject();
					try {
						balanceJson.put(User.BONUS, balance);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateUser(balanceJson);
				}

				// UPDRESORD updates the current order in place and is ignored with no current
				// order. Positions: 4 pickup street, 5 phone, 6 note, 7-8 pickup coordinates, 9-10
				// destination coordinates, 11 description, 12 destination street, 13-14 place
				// names, 15-16 markups, 17 discount, 18 extras JSON.
				if (command.isCommand("UPDRESORD")) {
					if(!hasOrder()){
						return;
					}
					Logger.info("skat", "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 " + command.getArgs().get(0));
					// orderActive true also stops proposeProfile from proposing a profile change.
					orderActive = true;
					final Order order;
					synchronized (orderHolder) {
						order = orderHolder.currentOrder;
						order.setSynchronized(true);

						if (command.getArgs().size() > 5) {
							if (order.hasClient()) {
								order.getClient().setPhone(command.getArgs().get(5));
							}
						}
						if (command.getArgs().size() > 6) {
							order.setNote(command.getArgs().get(6));
						}

						if (order.hasFrom()) {
							Place src = order.getFrom();

							if (command.getArgs().size() > 7) {
								src.setLatitude(Double.parseDouble(command.getArgs().get(7)));
							}
							if (command.getArgs().size() > 8) {
								src.setLongitude(Double.parseDouble(command.getArgs().get(8)));
							}
							if (command.getArgs().size() > 4) {
								src.setStreet(command.getArgs().get(4));
							}
							if (command.getArgs().size() > 13) {
								src.setName((String) command.getArgs().get(13));
							}
							if (command.getArgs().size() > 15) {
								if (command.getArgs().get(15).endsWith("%")) {
									src.setMarkupPercent(new BigDecimal(command.getArgs().get(15).substring(0, command.getArgs().get(15).length() - 1)));
								} else {
									src.setMarkupFixed(new BigDecimal(command.getArgs().get(15)));
								}
							}


						}
						if (order.hasDestination()) {
							Place dst = order.getDestination();
							try {
								if (command.getArgs().size() > 9) {
									dst.setLatitude(Double.parseDouble(command.getArgs().get(9)));
								}
								if (command.getArgs().size() > 10) {
									dst.setLongitude(Double.parseDouble(command.getArgs().get(10)));
								}
							} catch (NumberFormatException e) {
								Logger.exception("SkatService", e);
							}

							if (command.getArgs().size() > 12) {
								dst.setStreet(command.getArgs().get(12));
							}

							if (command.getArgs().size() > 14) {
								dst.setName(command.getArgs().get(14));
							}
							if (command.getArgs().size() > 16) {
								if (command.getArgs().get(16).endsWith("%")) {
									dst.setMarkupPercent(new BigDecimal(command.getArgs().get(16).substring(0, command.getArgs().get(16).length() - 1)));
								} else {
									dst.setMarkupFixed(new BigDecimal(command.getArgs().get(16)));
								}
							}

						}
						if (command.getArgs().size() > 11) {
							order.setDescription(command.getArgs().get(11));
						}
						if (command.getArgs().size() > 17) {
							if (command.getArgs().get(17).endsWith("%")) {
								order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(command.getArgs().get(17).substring(0, command.getArgs().get(17).length() - 1)))));
							} else {
								order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", new BigDecimal(command.getArgs().get(17)), BigDecimal.ZERO)));
							}
						}

						// The extras list is cleared only after the JSON parses, so a malformed
						// value keeps the old extras.
						if (command.getArgs().size() > 18) {
							try {
								JSONArray ja = new JSONArray(command.getArgs().get(18));
								order.clearExtras();
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = ja.getJSONObject(i);

									final OrderExtra extra2 = new OrderExtra(jo);
									if(extra2.getRateId() != null && extra2.getRate() == null){
										extra2.setRate(taximeter.findRate(extra2.getRateId()));
									}
									order.addExtra(extra2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}


					}
					updateOrder(order, false);
				}

				// CFRMRESORD asks the driver to confirm a stored preorder: status 52 is saved and
				// the order is offered with type 4 and the default timeout.
				if (command.isCommand("CFRMRESORD")) {
					final int id = Integer.parseInt(command.getArgs().get(0));
					Logger.info("skat", "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 " + id);
					Order order = dataStore.orders.findOrder(id);
					order.setSynchronized(true);
					soundPlayer.play("sound:preorder:confirm");
					order.setStatus(52);
					dataStore.orders.save(order);
					updateOrder(order, false);
					requestOrder(order, 4);
				}

				// RO announces a preorder with status 50, built from arguments alone: 0 id, 1
				// profile, 3 tariff name, 4 pickup street, 5 destination, 6 phone and 7 comment
				// when both are present, and 8-10 priority value, name and colour when there are
				// exactly 11 arguments.
				if (command.isCommand("RO")) {
					final Order order = new Order();
					order.setSynchronized(true);
					order.setReserved(true);
					order.setStatus(50);
					String phone = "";
					String comment = "";
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					String profileId = command.getArgs().get(1);
					String tariffId = command.getArgs().get(3);
					final String from = command.getArgs().get(4);
					Place src = new Place();
					src.setStreet(from);
					order.setOrigin(src);
					if (command.getArgs().size() > 5) {
						final String to = command.getArgs().get(5);
						Place dst = new Place();
						dst.setStreet(to);
						order.setDestination(dst);
					}
					if (command.getArgs().size() > 7) {
						phone = command.getArgs().get(6);
						comment = command.getArgs().get(7);
					}
					if(command.getArgs().size() == 11){
						PriorityLevel level = new PriorityLevel();
						level.setValue(Double.parseDouble(command.getArgs().get(8)));
						level.setName(command.getArgs().get(9));
						level.setBgColor(command.getArgs().get(10));
						order.setPriority(level);
					}
					order.setId(id);
					order.setNote(comment);
					order.setTariff(new Rate());
					order.setTariffName(tariffId);
					Client client = new Client();
					client.setPhone(phone);
					order.setClient(client);
					order.setProfileId(profileId);
					// updateOrder with false sends the order to listeners without saving it.
					updateOrder(order, false);
					clearPendingState();
				}

				// RESORD assigns a preorder with status 53; an empty or null id ends dispatch.
				// Positions: 1 profile, 3 tariff, 4 pickup street, 5 phone, 6 comment, 7-8 pickup
				// coordinates, 9-10 destination coordinates, 11 description, 12 destination
				// street, 13-14 names, 15-16 markups, 17 discount, 18 extras.
				if (command.isCommand("RESORD")) {
					String paramText = command.getArgs() != null ? command.getArgs().get(0) : null;
					if (StringUtils.isEmpty(paramText) || "null".equals(paramText)) {
						return;
					}
					final Integer id = Integer.valueOf(paramText);
					final Order savedOrder = new Order((OrderRecord) dataStore.orders.getRecord(id));
					if (!OrderStatusChecks.isCancelStatus(savedOrder.getStatus())) {
						savedOrder.isAssigned();
					}
					Order order = new Order();
					order.setSynchronized(true);
					order.setAssigned(true);
					order.setReserved(true);
					order.setStatus(53);
					String phone = "";
					String comment = "";
					Client client = new Client();
					Place src = new Place();
					Place dst = new Place();
					String profileId = command.getArgs().get(1);
					String tariffId = command.getArgs().get(3);
					String from = command.getArgs().get(4);

					if (command.getArgs().size() > 5) {
						phone = command.getArgs().get(5);
					}
					if (command.getArgs().size() > 6) {
						comment = command.getArgs().get(6);
					}
					// Unparsable coordinates are logged and left null, so the order still arrives
					// without them.
					Double sourceLat = null;
					Double sourceLng = null;
					try {
						if (command.getArgs().size() > 7) {
							sourceLat = Double.parseDouble(command.getArgs().get(7));
						}
						if (command.getArgs().size() > 8) {
							sourceLng = Double.parseDouble(command.getArgs().get(8));
						}
					} catch (NumberFormatException skip) {
						Logger.warn("skat", "Unable to read src coordinates from command");
					}
					Double destLat = null;
					Double destLng = null;
					try {
						if (command.getArgs().size() > 9) {
							destLat = Double.parseDouble(command.getArgs().get(9));
						}
						if (command.getArgs().size() > 10) {
							destLng = Double.parseDouble(command.getArgs().get(10));
						}
					} catch (NumberFormatException skip) {
						Logger.warn("skat", "Unable to read dst coordinates from command");
					}

					order.setId(id);
					order.setNote(comment);
					Rate rate = taximeter.findRate(tariffId);
					order.setTariff(rate == null ? new Rate() : rate);
					order.setTariffName(tariffId);
					client.setPhone(phone);
					src.setStreet(from);
					src.setLatitude(sourceLat);
					src.setLongitude(sourceLng);

					if (command.getArgs().size() > 13) {
						src.setName((String) command.getArgs().get(13));
					}
					if (command.getArgs().size() > 15) {
						if (!StringUtils.isEmpty(command.getArgs().get(15))) {
							if (command.getArgs().get(15).endsWith("%")) {
								src.setMarkupPercent(new BigDecimal(command.getArgs().get(15).substring(0, command.getArgs().get(15).length() - 1)));
							} else {
								src.setMarkupFixed(new BigDecimal(command.getArgs().get(15)));
							}
						}
					}

					order.setClient(client);
					order.setOrigin(src);

					if (command.getArgs().size() > 11) {
						order.setDescription(command.getArgs().get(11));
					}
					if (command.getArgs().size() > 12) {
						dst.setStreet(command.getArgs().get(12));
					}
					if (command.getArgs().size() > 14) {
						dst.setName(command.getArgs().get(14));
					}
					if (command.getArgs().size() > 16) {
						if (!StringUtils.isEmpty(command.getArgs().get(16))) {
							if (command.getArgs().get(16).endsWith("%")) {
								dst.setMarkupPercent(new BigDecimal(command.getArgs().get(16).substring(0, command.getArgs().get(16).length() - 1)));
							} else {
								dst.setMarkupFixed(new BigDecimal(command.getArgs().get(16)));
							}
						}
					}
					dst.setLatitude(destLat);
					dst.setLongitude(destLng);

					order.setDestination(dst);

					if (command.getArgs().size() > 17) {
						if (!StringUtils.isEmpty(command.getArgs().get(17))) {
							if (command.getArgs().get(17).endsWith("%")) {
								order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(command.getArgs().get(17).substring(0, command.getArgs().get(17).length() - 1)))));
							} else {
								order.setDiscounts(PriceModifierFactory.create(new PriceModifier("discount", new BigDecimal(command.getArgs().get(17)), BigDecimal.ZERO)));
							}
						}
					}

					if (command.getArgs().size() > 18) {
						try {
							JSONArray ja = new JSONArray(command.getArgs().get(18));

							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);

								final OrderExtra extra2 = new OrderExtra(jo);
								if(extra2.getRateId() != null && extra2.getRate() == null){
									extra2.setRate(taximeter.findRate(extra2.getRateId()));
								}
								order.addExtra(extra2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					order.setProfileId(profileId);
					Logger.info("skat", "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 " + id);
					// The new-preorder sound plays before listeners and the orders list are
					// updated.
					soundPlayer.play("newRoSound");
					prepareExtras(order);
					updateOrder(order, false);
					notifyOrdersUpdated();
				}
				if (command.isCommand("RTS")) {
					try {
						// The first argument becomes the rates key.
						ratesKey = command.getArgs().get(0);
					} catch (Exception e) {
						// Do nothing
					}
					OutputStream out = null;
					try {
						// Rates are stored encrypted
						CredentialUtil.prepare();
						// Each argument is written as one line of the encrypted rates file.
						out = new BufferedOutputStream(new CipherOutputStream(openFileOutput("rates", MODE_PRIVATE), CredentialUtil.createCipher()));
						for (int i = 0; i < command.getArgs().size(); i++) {
							out.write(String.format("%s\n", command.getArgs().get(i)).getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) { }
						}
					}
					// Extras are reloaded after the rates, on the handler, because
					// loadExtrasFromJson looks up each extra's rate in the taximeter's list.
					taximeter.loadRates();
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadExtras();
						}
					});

				}

				// RATEREGIONS writes the rate regions file. No arguments give the single word
				// none; one empty argument gives none followed by an empty line.
				if (command.isCommand("RATEREGIONS")) {
					Logger.info("skat","recive rateregions^ " +  command.getArgs().size());
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(openFileOutput("rateregions", MODE_PRIVATE));
						if (command.getArgs().size() == 0) {
							Logger.info("skat","\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
							out.write("none".getBytes("UTF-8"));
						}
						if (command.getArgs().size() == 1 && command.getArgs().get(0).equals("")) {
							Logger.info("skat","\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
							out.write("none".getBytes("UTF-8"));
						}
						for (int i = 0; i < command.getArgs().size(); i++) {
							Logger.info("skat","rateregion write line '" + command.getArgs().get(i) + "'");
							out.write(String.format("%s\n", command.getArgs().get(i)).getBytes("UTF-8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) { }
						}
					}

				}
				if (command.isCommand("UNBAN")) {
					// Passing nulls clears the ban details and refreshes the notification without
					// sending the ban message.
					applyExtraParams(null, null);
					banned = false;
					notifyError(101, getString(R.string.unblocked_success));
				}
				if (command.isCommand("SETTINGS")) {
					// The key is taken before the edit and compared after commit, so
					// homeModeManager learns whether it changed.
					String key = SettingsReader.getCacheKey(prefs);
					SharedPreferences.Editor editor = prefs.edit();
					// Home-mode and cabinet keys are removed first, so one the server leaves out
					// does not keep an older value.
					editor.remove("cabinet_enabled");
					editor.remove("home_mode");
					editor.remove("home_daily_limit");
					editor.remove("home_max_radius");
					editor.remove("home_radius_step");

					try {
						for (String set : command.getArgs()) {
							try {
								// Each argument is key=value. Text after a second equals sign is
								// dropped, so a=b=c stores b, and an argument without an equals
								// sign is logged and skipped.
								String[] line = set.split("=");
								Logger.info("SkatService", String.format("Setting update: %s (%s,%s)", set, line[0], line[1]));
								if (Arrays.asList(confirmSettingKeys).contains(line[0])) {
									// For keys listed in confirmSettingKeys, only "1" is true.
									editor.putBoolean(line[0], line[1].equals("1"));
								} else {
									editor.putString(line[0], line[1]);
								}
							} catch (Exception e) {
								Logger.info("SkatService", "Settings parse error " + set + ": " + e.getMessage());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					editor.commit();
					// The protocol flag is read again because SETTINGS may have changed it.
					newRecordProtocol = prefs.getString("new_resord_protocol", "0").equals("1");
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// The GPS timer is restarted with the new period; 15 gives 15000 ms for the
					// first delay and for each repeat.
					final int interval = Integer.parseInt(prefs.getString("gps_interval", "30")) * 1000;
					SkatService.assignTimer(SkatService.this, new Timer());
					timer.schedule(new GpsTimerTask(), interval, interval);
					// Readiness is re-evaluated and home mode refreshed, forced when the cache key
					// differs; status callbacks then get onStarted.
					taximeter.getState().status.updateReady();
					homeModeManager.refreshHomeIfNeeded(!key.equals(SettingsReader.getCacheKey(prefs)));
					List<StatusCallback> clients = (ArrayList<StatusCallback>) statusListeners.getBroadcastItems();
					for (StatusCallback callback : clients) {
						try {
							callback.onStarted();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					statusListeners.finishBroadcast();

				}
				// DORD returns the server id for a direct order created on the device. The stored
				// order and the holder move to that id and order listeners get the old and the new
				// id.
				if (command.isCommand("DORD")) {
					lastPosY = null;
					confirmedOrderId = null;
					synchronized (orderHolder) {
						if (hasOrder()) {
							Integer id = orderHolder.currentOrder.getId();
							final Integer result = Integer.parseInt(command.getArgs().get(0));
							Order myOrder = dataStore.orders.findOrder(id);
							myOrder.setId(result);
							myOrder.setSynchronized(true);
							orderHolder.replaceOrderId(result);
							orderHolder.currentOrder.setSynchronized(true);
							orderHolder.saveStateToFile();
							dataStore.orders.save(myOrder);
							List<OrderCallback> mClients = (ArrayList<OrderCallback>) orderListeners.getBroadcastItems();
							for (OrderCallback callback : mClients) {
								try {
									callback.onOrderStatus(id, result);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							orderListeners.finishBroadcast();
						}
					}
				}
				// DORDSOK confirms the $DORDS or $DORDSJSON upload sent after SID.
				if (command.isCommand("DORDSOK")) {
					Logger.info("skat", "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
					dataStore.orders.markRegistered();
				}
				if (command.isCommand("USR_JSON")) {
					String json = command.getArgs().get(0);
					try {
						updateUser(new JSONObject(json));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// USR_CODE carries the user code, region, service and an optional city id; a
				// number that fails to parse leaves it and the ones after it null.
				if (command.isCommand("USR_CODE")) {
					String userCode = command.getArgs().get(0);
					Integer region = null;
					Integer city = null;
					Integer service = null;
					try {
						region = Integer.parseInt(command.getArgs().get(1));
						service = Integer.parseInt(command.getArgs().get(2));
						if (command.getArgs().size() > 3) {
							city = Integer.parseInt(command.getArgs().get(3));
						}
					} catch (NumberFormatException e) {
						Logger.exception("SkatService", e);
					}

					User user = new User(userCode, region, service, city);
					updateUser(user.toJson());
					// The code and the ids are also attached to crash reports.
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					crashlytics.setUserId(command.getArgs().get(0));
					crashlytics.setCustomKey("code", command.getArgs().get(0));
					crashlytics.setCustomKey("city_id", command.getArgs().get(1));
					crashlytics.setCustomKey("service_id", command.getArgs().get(2));
				}

				// ORDERCHECK reports whether the fiscal check of an order was registered; the
				// check URL from argument 3 falls back to the taximeter's URL when empty.
				if (command.isCommand("ORDERCHECK")) {
					final Integer id = Integer.parseInt(command.getArgs().get(0));
					String result = command.getArgs().get(1);
					for (FiscalCallback callback : (ArrayList<FiscalCallback>) fiscalListeners.getBroadcastItems()) {
						try {
							if(result.equals("OK")){
								String url = null;
								String template = command.getArgs().get(2);
								if(command.getArgs().size() > 3){
									url = command.getArgs().get(3);
								}
								if(StringUtils.isEmpty(url)){
									url = taximeter.getCheckUrl(true);
								}
								callback.onCheckRegistered(id, template, url);
								if (binder != null) {
									binder.onResult(true);
								}
							} else {
								callback.onCheckFailed(id, command.getArgs().get(2), taximeter.getCheckUrl(true));
								// The toast is shown once for each registered listener.
								showToast(getString(R.string.check_register_fail), true);
								if (binder != null) {
									binder.onResult(false);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					fiscalListeners.finishBroadcast();
				}

				if(command.isCommand("ADSLIST")){
					List<Article> list = new ArrayList<>();
					try {
						// The arguments are joined back with semicolons and parsed as one JSON
						// array.
						String ss = StringUtils.join(command.getArgs(), ";");
						JSONArray ja = new JSONArray(ss);
						for(int i = 0; i < ja.length(); i++){
							JSONObject jo = ja.getJSONObject(i);
							// create_date seconds become milliseconds by appending 000, so 1600
							// gives 1600000; a missing date gives 0.
							String date = jo.isNull("create_date") ? "0" : jo.getString("create_date") + "000";
							int priority = jo.isNull("priority") ? 0 : jo.getInt("priority");
							list.add(new Article(jo.getInt("id"), jo.getString("title"), date, priority));
						}
					} catch (JSONException e){
						e.printStackTrace();
					}
					updateArticles(list);
				}
				if(command.isCommand("ADSITEM")){
					String ss = StringUtils.join(command.getArgs(), ";");
					try {
						JSONObject jo = new JSONObject(ss);
						Integer id = jo.getInt("id");
						String date = jo.isNull("create_date") ? "0" : jo.getString("create_date") + "000";
						int priority = jo.isNull("priority") ? 0 : jo.getInt("priority");
						Article article = new Article(id, jo.getString("title"), date, priority);
						article.setContent(jo.getString("content"));
						updateArticle(article);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// PROMISEDPAYMENT reports FAIL with a reason, or OK, to payment listeners.
				if(command.isCommand("PROMISEDPAYMENT")){
					String result = command.getArgs().get(0);
					if("FAIL".equals(result)){
						String reason = command.getArgs().get(1);
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.getBroadcastItems()) {
							try {
								callback.onPromisedPaymentFailed(reason);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						promisedPaymentListeners.finishBroadcast();
					} else if("OK".equals(result)){
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.getBroadcastItems()) {
							try {
								callback.onPromisedPaymentSucceeded();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						promisedPaymentListeners.finishBroadcast();
					}
				}

				if(command.isCommand("PROMISEDPAYMENTALLOWED")){
					String result = command.getArgs().get(0);
					// A non-OK answer passes the text in argument 1 to onPromisedPaymentDenied. OK
					// carries 1 limit, 2 debt, 3 negative flag, 4 its amount, 5 unpaid, 6 allowed
					// and optional 7 balance; a flag is true only for the exact text True.
					if(!"OK".equals(result)){
						String message = command.getArgs().get(1);
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.getBroadcastItems()) {
							try {
								callback.onPromisedPaymentDenied(message);
							} catch (RemoteException e) {
								continue;
							}
						}
					} else {
						double limit = Double.parseDouble(command.getArgs().get(1));
						double debt = Double.parseDouble(command.getArgs().get(2));
						boolean hasBalance = command.getArgs().size() > 7;
						// Without argument 7 the debt value is passed as the balance and
						// hasBalance is false.
						double balance = hasBalance ? Double.parseDouble(command.getArgs().get(7)) : debt;
						boolean negative = command.getArgs().size() > 3 && "True".equals(command.getArgs().get(3));
						double hash = negative ? Double.parseDouble(command.getArgs().get(4)) : 0.0;
						boolean unpaid = "True".equals(command.getArgs().get(5));
						boolean allowed = "True".equals(command.getArgs().get(6));
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.getBroadcastItems()) {
							try {
								callback.onPromisedPaymentAllowed(limit, balance, hasBalance, negative, hash, unpaid, allowed);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					promisedPaymentListeners.finishBroadcast();
				}

				// Forward the command to all registered remote callbacks
				try {
					// A broadcast left open would make beginBroadcast throw, so any previous one
					// is closed first; with none open this call throws and the exception is
					// ignored.
					commandCallbacks.finishBroadcast();
				} catch (Exception e) {

				}
				int count;
				try {
					count = commandCallbacks.beginBroadcast();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// A callback that throws NullPointerException or RemoteException is logged and the
				// others still receive the command.
				for (int i = 0; i < count; i++) {
					try {
						((su.zenlebex.client.service.CommandCallback) commandCallbacks.getBroadcastItem(i)).onCommand(command);
					} catch (NullPointerException npe) {
						SkatService.runLog(SkatService.this, "mCommandCallbacks RemoteException: " + npe.getMessage());
					} catch (RemoteException re) {
						SkatService.runLog(SkatService.this, "mCommandCallbacks RemoteException: " + re.getMessage());
					}
				}
				try {
					commandCallbacks.finishBroadcast();
				} catch (Exception e) { }
			}

			@Override
			public void onCommand(SkatCommand command) {

				try {
					dispatch(command);
				} catch (Exception e) {
					Logger.exception("SkatService", e);
				}
			}
		};

		// Replaces the session's command listener; dispatch runs for every command the session
		// delivers.
		session.setListener(commandHandler);
	}

    /**
     * Called after a failed connect. With connectionRequired set, a retry is scheduled after
     * reconnectDelay seconds and the delay is doubled up to 600; otherwise the status notification
     * is removed.
     */
    private void connectionFailed(String status) {
        log("connectionFailed: " + status);
        this.connected.set(false);
        this.setState(1);
        if (this.connectionRequired.get()) {
            StatusNotification.update(this);
            if (this.connectionRequired.get())
                log("connectionFailed(): registering reconnect in " + this.reconnectDelay + "s");
            else
                log("connectionFailed(): reconnection is not needed");
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SkatService.this.connectionRequired.get()) {
                        // When the retry fires it does nothing if the service no longer wants a
                        // connection or is connected again.
                        if (SkatService.this.connected.get()) {
                            log("Reconnect attempt aborted: we are connected again!");
                        }
                        else {
                            try {
                                connect();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, this.reconnectDelay * 1000);
            this.reconnectDelay *= 2;
            if (this.reconnectDelay > 600)
                this.reconnectDelay = 600;
        }
        else {
            StatusNotification.cancel(this);
        }
    }

    // =============================================================================================
// ========================== Обработка сообщений от сокета/сервера
// =============================================================================================
    private void registerConnectionCallback() {
        // Connection events from the session: errors and drops reset region data and state on the
        // handler and schedule connect after reconnectDelay seconds; onDisconnected schedules it
        // only while a connection is required.
        SkatListener callback = new SkatListener() {
            @Override
            public void onConnectionError(final Exception e) {
                Logger.error("SkatService", "Ошибка при подключении: " + e.toString());
                // The work is posted to the handler, so state changes and sounds run on its thread
                // and not on the socket's.
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("skat", "Соединение закрыто с ошибкой");
                        lastPosY = null;
                        confirmedOrderId = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                        if (!bonusFlag) {
                            bonusFlag = true;
                            stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
                        }
                        Logger.info("skat", "Переподключаемся через " + reconnectDelay + " сек");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SkatService.this.connect();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, reconnectDelay * 1000);
                    }
                });
            }

            public void onDisconnected() {
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastPosY = null;
                        confirmedOrderId = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                    }
                });
                if (connectionRequired.get() == false) {
                    Logger.info("skat", "No reconnection required");
                    return;
                }
                Logger.info("skat", "Планируем переподключение");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            connect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, reconnectDelay * 1000);
            }

            @Override public void onConnectionCreated() {
                Logger.info("skat", "Переподключение выполнено успешно");
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        session.addListener(callback);
    }

    private void createConnection() {
        try {
            // If the constructor throws NullPointerException, session keeps its previous
            // value; registerConnectionCallback uses it without a null check.
            session = new SkatClient(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void registerPreferenceListener() {
        prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Logger.info("SkatService", "Изменена настройка " + key);
                // A change to any connection setting schedules locationRetryTask.
                if (key.equals("mainServer") || key.equals("mainPort")
                        || key.equals("reservServer") || key.equals("reservPort") || key.equals("login")
                        || key.equals("password")) {
                    // перезапуск откладывается, чтобы несколько изменений подряд дали один вызов
                    handler.removeCallbacks(locationRetryTask);
                    handler.postDelayed(locationRetryTask, 300L);
                }
                // A locale change is applied to the service context at once.
                if (key.equals("locale")) {
                    LocaleUtil.apply(SkatService.this);
                }
                // The stored location text is attached to crash reports.
                if (key.equals("location_address")) {
                    String address = prefs.getString("location_address", null);
                    if (address != null) FirebaseCrashlytics.getInstance().setCustomKey("location", address);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    private void createStateListener() {
        binder = new SkatServiceBinder(this);
    }

    /**
     * GNSS monitoring and the location source are both restarted; the source is recreated through
     * LocationSources and asks for updates every 1000 ms.
     */
    private void restartLocationUpdates() {
        Logger.info("SkatService", "Restart location updates");
        gnssMonitor.stop();
        gnssMonitor.start();
        locationSource.stop();
        locationSource = LocationSources.create(this, this);
        locationSource.start(1000L);
    }

    // Тройной интервал GPS, но не меньше минуты
    private long locationTimeout() {
        // Example: 5000 ms gives 60000; 30000 gives 90000. The 3L keeps the product in long
        // arithmetic, and a null gpsIntervalMs throws on unboxing.
        return Math.max(gpsIntervalMs.intValue() * 3L, 60000L);
    }

    /**
     * True while order offers wait in cache.
     */
    public boolean hasActiveSessions() {
        return !cache.isEmpty();
    }

    // =============================================================================================
    // =============================================================================================
    // ================================ СТАТУСЫ И РЕАКЦИЯ ПРИЛОЖЕНИЯ
    // =============================================================================================
    // =============================================================================================

    public void applyExtraParams(String status, JSONObject json) {
        // Replaces the ban details with the JSON keys; null values stay null and become reasons
        // without detail. An empty or missing object only refreshes the status notification and
        // sends no message.
        extraParams.clear();
        if (json == null || json.length() == 0) {
            StatusNotification.update(this);
            return;
        }
        try {
            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String key = i.next();
                extraParams.put(key, json.isNull(key) ? null : json.getString(key));
            }
        } catch (JSONException e) {}
        // The message below is the status line followed by the detailed ban reasons, one per line,
        // such as the balance reason text, a colon and the server's value.
        StatusNotification.update(this);
        // Добавить сообщение
        notifyError(101, status + "\n" + StringUtils.join(buildBanList(true), "\n"));
    }
// =============================================================================================
    // =============================================================================================

    public boolean isSubscribed(String tag) {
        // Matches by equals against serverFeatures.
        return serverFeatures.contains(tag);
    }

    /**
     * Stores the connection state; 0 also clears the home mode state. The status notification is
     * refreshed and status callbacks get the new value.
     */
    public void setState(int aState) {
        this.state = aState;
        // State 0 also drops whatever homeModeManager holds.
        if (aState == 0) {
            if (homeModeManager != null)
                homeModeManager.clearState();
        }
        StatusNotification.update(this);
        for (StatusCallback listener : (ArrayList<StatusCallback>) statusListeners.getBroadcastItems()) {
            try {
                listener.onStatusChanged(aState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        statusListeners.finishBroadcast();
    }

    /**
     * Synchronized with getGlobalExtra and getGlobalExtras, so those readers wait while the store
     * is rebuilt. The store is cleared first; if the JSON breaks midway, the extras parsed before
     * the error remain. Each extra with a rate id takes its rate from the taximeter's current
     * list.
     */
    public synchronized void loadExtrasFromJson(String json) {
        dataStore.extras.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                GlobalExtra extra = new GlobalExtra(array.getJSONObject(i));
                if (extra.getRateId() != null) {
                    extra.setRate(taximeter.findRate(extra.getRateId()));
                }
                dataStore.extras.add(extra.entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Загружает доборы
     */
    protected void loadExtras() {
        // Lines of the extras file are joined without separators before parsing; a missing or
        // unreadable file leaves the store and extrasDirty as they were.
        Logger.debug("skat", "Загружаем допы");
        BufferedReader inputReader = null;
        String data;
        try {
            inputReader = new BufferedReader(new InputStreamReader(openFileInput("extras"), "UTF-8"));
            data = "";
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                data += inputString;
            }
        } catch (FileNotFoundException e) {
            Logger.debug("skat", "Нет сохраненных допов");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("skat", "Ошибка при загрузке допов");
            return;
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.debug("skat", "Ошбика при закрытии файла полигонов");
                    return;
                }
            }
        }
        loadExtrasFromJson(data);
        extrasDirty = false;
    }

    /**
     * Setting the flag always re-sends the satellite status, even when the value does not change.
     */
    public void setActive(boolean value) {
        this.active = value;
        notifySatelliteStatus();
    }

    /**
     * Подгружает шаблоны смс сообщений
     */
    protected void loadSmsTemplates() {
        Logger.debug("skat", "Загружаем шаблоны сообщений");
        // The list is emptied first, so a missing file leaves no templates; smsTemplatesRequested
        // is cleared only after the whole file was read.
        smsTemplates.clear();
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new InputStreamReader(openFileInput("smstemplates"), "UTF-8"));
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                smsTemplates.add(inputString);
            }
        } catch (FileNotFoundException e) {
            Logger.debug("skat", "Нет сохраненных шаблона сообщений");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("skat", "Ошибка при загрузке шаблона сообщений");
            return;
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.debug("skat", "Ошбика при закрытии файла шаблона сообщений");
                    return;
                }
            }
        }
        Logger.debug("skat", "Шаблоны сообщения загружены успешно");
        smsTemplatesRequested = false;
    }

    /**
     * Posts the toast to the handler, so callers on other threads can use it.
     */
    public void showToast(final String message, final boolean longDuration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Reads the cached region polygons from the private "polygons" file.
    protected void loadPolygons() {
        Logger.info("skat", "Загружаем полигоны");
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        boolean read = false;

        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput("polygons"), "UTF-8"));

            String nextLine;

            while (null != (nextLine = reader.readLine())) {
                builder.append(nextLine);
            }

            // read marks a complete read; without it the polygons in memory are kept.
            read = true;
        } catch (FileNotFoundException ex2) {
            Logger.info("skat", "Нет сохраненных полигонов");
        } catch (Exception ex3) {
            ex3.printStackTrace();
            Logger.info("skat", "Ошибка при загрузке полигонов");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exc) {
                exc.printStackTrace();
                Logger.info("skat", "Ошбика при закрытии файла полигонов");
                return;
            }
        }

        if (!read) {
            return;
        }

        synchronized (regionPolygons) {
            if (builder == null) {
                return;
            }

            try {
                JSONArray polygons = new JSONArray(builder.toString());

                // The list is cleared only after the JSON parses, so a bad file keeps the previous
                // polygons.
                regionPolygons.clear();

                for (int i = 0; i < polygons.length(); i++) {
                    regionPolygons.add(new RegionPolygon(polygons.getJSONObject(i)));
                }

                Logger.info("skat", "Полигоны загружены успешно");
                polygonsLoaded = false;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds Order objects from the active records, pushes them to order listeners, then shows
     * the synced toast.
     */
    public void notifyOrdersUpdated() {
        List items = dataStore.orders.listActive();
        List list = new ArrayList();
        Iterator it = items.iterator();

        while (it.hasNext()) {
            OrderRecord record = (OrderRecord) it.next();

            list.add(new Order(record));
        }

        // Each getBroadcastItems is paired with finishBroadcast. The per-callback catch keeps one
        // failing listener from skipping the rest or the finishBroadcast call.
        Iterator it2 = ordersListeners.getBroadcastItems().iterator();

        while (it2.hasNext()) {
            OrdersCallback callback = (OrdersCallback) it2.next();

            try {
                callback.onOrdersUpdated(list);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ordersListeners.finishBroadcast();
        showDataSyncedToast();
    }

    /**
     * Sends the completed orders in the store to listeners as Order objects.
     */
    public void notifyAllOrdersClosed() {
        List list = new ArrayList();

        List records = dataStore.orders.listCompleted();
        Iterator it = records.iterator();

        while (it.hasNext()) {
            OrderRecord record = (OrderRecord) it.next();

            list.add(new Order(record));
        }

        notifyOrdersClosed(list);
    }

    public void requestOrder(Order order) {
        requestOrder(order, 1);
    }

    /**
     * Forwards a free order list to order listeners unchanged.
     */
    public void setFreeReservations(List orders) {
        for (OrdersCallback callback : (ArrayList<OrdersCallback>) ordersListeners.getBroadcastItems()) {
            try {
                callback.onFreeOrdersUpdated(orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ordersListeners.finishBroadcast();
    }

    /** Hides the messages shown as notifications; turning them off hides each one. */
    public void clearNotifications() {
        gpsController.setEnabled(false);
        gpsController.setEnabled(true);
    }

    /**
     * Passes the closed order list to order listeners.
     */
    public void notifyOrdersClosed(List token) {

        Iterator it = ordersListeners.getBroadcastItems().iterator();

        while (it.hasNext()) {
            OrdersCallback callback = (OrdersCallback) it.next();

            try {
                callback.onOrdersClosed(token);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ordersListeners.finishBroadcast();
    }

    public void requestOrder(Order order, int status) {
        requestOrder(order, status, null);
    }

    /**
     * Offers an order to the driver. With no timeout the timeselect_timeout setting applies,
     * default 15 seconds, so the expiry becomes the current time plus 15000 ms.
     */
    public void requestOrder(Order order, int type, Integer timeout) {
        if (timeout == null) {
            String t = prefs.getString("timeselect_timeout", "15");
            Objects.requireNonNull(t);

            timeout = Integer.parseInt(t);
        }

        long time = System.currentTimeMillis() + (timeout * 1000);

        Logger.info("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + time);

        // Type 2 always goes straight to the server request. For other types, a true result from
        // notifyOrderOffer ends the method here, so no request is sent and no activity is
        // launched.
        if (type != 2 && notifyOrderOffer(order, type, time)) {
            return;
        }

        // The offer is cached with its expiry so pollPendingOrder and removePendingOrder can find
        // it.
        queueOrder(order, type, time);

        // For types other than 2, the main activity is brought to the front when overlay
        // auto-launch is enabled.
        if (type != 2 && OverlayUtils.isAutoLaunchEnabled(this)) {
            Intent intent = new Intent(this, MainActivity.class);

            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setAction("android.intent.action.MAIN");
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a Service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            startActivity(intent);
        }
    }

    public void dismissOrder(Integer orderId, boolean force, Integer statusCode) {
        dismissOrder(orderId, force, statusCode, false);
    }

    /**
     * $EXIT is sent while the session still exists; then reporting, alarms and the not-started
     * reminder stop before the service stops itself.
     */
    public void shutdown() {
        sendToServer("$EXIT");
        gpsController.setEnabled(false);
        alarmController.enableAlarm(false);
        alarmController.enableReminder(false);
        notStartedNotificator.stop();
        stopSelf();
    }

    public void dismissOrder(Integer orderId, boolean force, Integer statusCode, boolean alreadyNotified) {
        PendingOrder pending = removePendingOrder(orderId);

        // The cancellation message and sound come only when the flag is set and no offer was
        // waiting for the order; a waiting offer is just withdrawn.
        if (alreadyNotified && (pending == null)) {
            String message = this.getString(su.zenlebex.client.R.string.order_cancelled);
            Order order = dataStore.orders.findOrder(orderId);

            if (order != null) {
                message += ("\n" + order.toString());
            }

            notifyError(102, message);
            soundPlayer.play("sound:order:canceled", true);
        }

        removeOrder(orderId, force, statusCode);
    }

    public void removeOrder(Integer orderId, boolean isOneTime, Integer orderStatus) {
        removeOrderState(orderId, isOneTime, orderStatus, false);
    }

    // The billing type in the profile data selects which callback gets the balance.
    public void notifyProfileData() {
        Iterator it;

        // Nothing is sent while pendingState is null, the state clearPendingState leaves behind.
        if (pendingState != null) {
            if (lastResponse != null) {
                JSONArray groups = lastResponse.optJSONArray("groups");

                // A non-empty groups array sends the raw JSON to onMessage. Otherwise the type
                // field selects the call: prepay sends the duration, postpay the billing time, and
                // other types a plain balance change.
                if ((groups != null) && (groups.length() > 0)) {
                    it = statusListeners.getBroadcastItems().iterator();

                    while (it.hasNext()) {
                        StatusCallback callback = (StatusCallback) it.next();

                        try {
                            callback.onMessage(lastResponse.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    statusListeners.finishBroadcast();

                    return;
                }

                try {
                    String balanceType = lastResponse.getString("type");

                    switch (balanceType) {
                        case "prepay": {
                            int duration = lastResponse.getInt("duration");

                            it = statusListeners.getBroadcastItems().iterator();

                            while (it.hasNext()) {
                                StatusCallback callback2 = (StatusCallback) it.next();

                                try {
                                    callback2.onPriceChanged(pendingState, balance, duration);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }

                            statusListeners.finishBroadcast();

                            return;
                        }

                        case "postpay": {
                            it = statusListeners.getBroadcastItems().iterator();

                            while (it.hasNext()) {
                                StatusCallback callback3 = (StatusCallback) it.next();

                                try {
                                    callback3.onTransactionDone(pendingState, balance, lastResponse.getString("billing_time"));
                                } catch (Exception ex3) {
                                    ex3.printStackTrace();
                                }
                            }

                            statusListeners.finishBroadcast();

                            return;
                        }
                    }

                    it = statusListeners.getBroadcastItems().iterator();

                    while (it.hasNext()) {
                        StatusCallback callback4 = (StatusCallback) it.next();

                        try {
                            callback4.onBalanceChanged(pendingState, balance);
                        } catch (Exception ex4) {
                            ex4.printStackTrace();
                        }
                    }

                    statusListeners.finishBroadcast();

                } catch (JSONException ex) {
                    Logger.error("skat", "Unable to retrieve profile data");
                }
            } else {
                // Without profile JSON the balance change is sent alone.
                it = statusListeners.getBroadcastItems().iterator();

                while (it.hasNext()) {
                    StatusCallback callback = (StatusCallback) it.next();

                    try {
                        callback.onBalanceChanged(pendingState, balance);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                statusListeners.finishBroadcast();
            }
        }
    }

    /**
     * Removes an order from the device state. Synchronized on the service and then on orderHolder,
     * so it does not interleave with command handling that locks the holder.
     */
    public synchronized void removeOrderState(Integer orderId, boolean isOneTime, Integer orderStatus, boolean isBusinessOrder) {
        if (orderId == null) {
            return;
        }

        synchronized (orderHolder) {
            orderFlow.removeOrder(orderId.toString());

            Order currentOrder = orderHolder.currentOrder;
            boolean isCurrent = (currentOrder != null) && orderId.equals(currentOrder.getId());

            // For the current order, the holder, on-place mode, the timer and the meter are all
            // reset.
            if (isCurrent) {
                orderHolder.clearOrder();
                orderHolder.disableOnPlace();
                orderHolder.stopTimer();
                taximeter.resetMeter();
            }

            // The stored order is read before a possible delete, so listeners still receive it
            // with the final status.
            Order o = this.dataStore.orders.findOrder(orderId);

            if (OrderStatusChecks.isArchivedStatus(orderStatus)) {
                this.dataStore.orders.delete(orderId);
            }

            TaximeterController tc = this.taximeter;

            if (tc.isRunning() && (tc.getOrder() != null) && orderId.equals(tc.getOrder().getId())) {
                tc.setOrder(null);
            }

            // currentUserId is released when a one-time order with the same id is removed.
            if (isOneTime && (this.currentUserId != null) && this.currentUserId.equals(orderId)) {
                this.currentUserId = null;
            }

            boolean isPreliminary = false;

            if (o != null) {
                o.setStatus(orderStatus);

                // Non-archived statuses are saved with the order; archived ones are only broadcast
                // since the record was just deleted.
                boolean updateRequired = !OrderStatusChecks.isArchivedStatus(orderStatus);

                isPreliminary = updateRequired;
                updateOrder(o, isPreliminary);
            } else {
                // An id with no stored order still produces an update, so listeners can drop it.
                Order ghostOrder = new Order();
                ghostOrder.setId(orderId);
                ghostOrder.setStatus(orderStatus);

                updateOrder(ghostOrder, false);
            }

            // When the current order goes, the next stored order becomes current unless the
            // removal came from CMPLTOK; with none left the status summary is broadcast.
            if (isCurrent && !isBusinessOrder) {
                Order nextOrder = this.dataStore.orders.findNextOrder();

                if (nextOrder != null) {
                    handleOrder(nextOrder, true);
                } else {
                    broadcastStatus();
                }
            }
        }
    }

    public void applyOrderStatus(Integer nextStatus) {
        applyOrderStatus(nextStatus, false);
    }

    public void notifyOrderCancelled(Order data) {
        Iterator it = taximeterListeners.getBroadcastItems().iterator();
        while (it.hasNext()) {
            try {
                ((TaximeterCallback) it.next()).cancelOrder(data);
            } catch (RemoteException unused) {
            }
        }
        taximeterListeners.finishBroadcast();
    }

    /**
     * Sets the status on the holder and saves the current order. A move into 4 from a different
     * status, when isChanged is false, also tells the binder to activate the order: 2 to 4 does, 4
     * to 4 does not.
     */
    public void applyOrderStatus(Integer status, boolean isChanged) {
        boolean isChanged2 = false;

        if (!isChanged && (status == 4)) {
            Integer oldStatus = currentOrderStatus;

            if ((oldStatus == null) || !oldStatus.equals(status)) {
                isChanged2 = true;
            }
        }

        currentOrderStatus = status;
        orderHolder.setOrderStatus(status);
        updateOrder(orderHolder.currentOrder);

        if (isChanged2) {
            try {
                binder.activateOrder(orderHolder.currentOrder.getId());
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void notifyOrderFinished(Order data, TaxometrResult taxometrResultParcelable, int reason) {
        Iterator it = taximeterListeners.getBroadcastItems().iterator();

        while (it.hasNext()) {
            try {
                ((TaximeterCallback) it.next()).finishOrder(data, taxometrResultParcelable);
            } catch (RemoteException unused) {
            }
        }

        taximeterListeners.finishBroadcast();
    }

    /**
     * An article already stored keeps its own fields and takes the new data. The DataStore class
     * lock is shared with updateArticles.
     */
    public void updateArticle(Article data) {
        synchronized (DataStore.class) {
            ArticleRecord record = (ArticleRecord) dataStore.articles.findById(data.getId());

            if (record != null) {
                Article article = new Article(record);
                article.setData(data.getData());

                data = article;
            }

            dataStore.articles.save(data.record);
        }

        Logger.debug("SkatService", String.format(Locale.US, "Article #%d updated: %s", data.getId(), data.getData().toString()));

        Iterator it = articlesListeners.getBroadcastItems().iterator();

        while (it.hasNext()) {
            ArticlesCallback callback = (ArticlesCallback) it.next();

            try {
                callback.onArticle(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        articlesListeners.finishBroadcast();
    }

    /**
     * A preorder missing from the store is only logged.
     */
    public void setPreOrderById(int id) {
        Order order = dataStore.orders.findOrder(id);

        if (order == null) {
            Logger.debug("skat", "Предварительный заказ не найден в списке");

            return;
        }

        setPreOrder(order);
    }

    public void notifyTaximeterData(boolean engineRunning, boolean waiting, float movingDistanceMeters, BigDecimal totalCost, int movingTime, int waitingTime, String tariffName, float currentSpeed, int stops, int extras, boolean finished, String pos1, String pos2, String text) {
        Order currentOrder = orderHolder.currentOrder;
        if ((currentOrder != null) && (currentOrder.getId() != null)) {
            // The total is sent in minor units after rounding to 2 places with HALF_DOWN: 123.455
            // becomes 12345, and 123.456 becomes 12346.
            long longValue = totalCost.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();

            // Listeners and state 5 receive the data only while a current order with an id exists.
            TaximeterData taximeterData = new TaximeterData(orderHolder.currentOrder.getId(), finished, waiting, engineRunning, currentSpeed, longValue, movingDistanceMeters, movingTime, waitingTime, stops, extras, pos2, text, tariffName);

            Iterator it = taximeterListeners.getBroadcastItems().iterator();

            while (it.hasNext()) {
                TaximeterCallback callback = (TaximeterCallback) it.next();
                try {
                    callback.updateTaximeter(orderHolder.currentOrder.getId(), taximeterData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            taximeterListeners.finishBroadcast();

            Bundle bundle = new Bundle();
            bundle.putInt("orderId", orderHolder.currentOrder.getId());
            bundle.putParcelable("data", taximeterData);

            stateBroadcaster.broadcast("SkatServiceState", 5, bundle, true);
        }
    }

    /**
     * Replaces the stored articles with the given list: stored ids are collected, ids in the new
     * list are taken off, and the remaining ids are deleted. The saved articles are then sorted
     * with Article.COMPARATOR and sent to listeners.
     */
    public void updateArticles(List out0) {
        List out = new ArrayList();

        synchronized (DataStore.class) {
            List ids = new ArrayList();

            for (ArticleRecord record : (List<ArticleRecord>) dataStore.articles.listAll()) {
                ids.add(record.getId());
            }

            Iterator it = out0.iterator();
            while (it.hasNext()) {
                Article article = (Article) it.next();
                ids.remove(article.getId());

                ArticleRecord record = (ArticleRecord) dataStore.articles.findById(article.getId());

                if (record != null) {
                    Article existingArticle = new Article(record);
                    existingArticle.setData(article.getData());

                    article = existingArticle;
                }

                dataStore.articles.save(article.record);
                out.add(article);
            }

            Iterator it2 = ids.iterator();
            while (it2.hasNext()) {
                dataStore.articles.delete((Integer) it2.next());
            }
        }

        Collections.sort(out, Article.COMPARATOR);
        Iterator it3 = articlesListeners.getBroadcastItems().iterator();

        while (it3.hasNext()) {
            ArticlesCallback callback = (ArticlesCallback) it3.next();

            try {
                callback.onArticles(out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        articlesListeners.finishBroadcast();
    }

    public void setPreOrder(Order order) {
        Logger.debug("skat", "Устанавливаем текущий предварительный заказ из активити: " + order.getId());

        handleOrder(order, true);
    }

    /**
     * The one-argument form saves the order as well.
     */
    public void updateOrder(Order order) {
        updateOrder(order, true);
    }

    /**
     * Merges user data from JSON into the current user and keeps push topic tags in step: for
     * city, service and queue the old id's tag is removed and the new one added when above 0. A
     * null JSON clears the user and the home mode state.
     */
    public void updateUser(JSONObject json)
    {
        User user = this.getCurrentUser();
        if (user == null)
            user = new User();

        if (json != null)
        {
            try
            {
                if (json.has(User.KEY_CITY))
                {
                    int city = json.getInt(User.KEY_CITY);
                    if (user.getCityId() != null)
                        TagRegistry.remove("city", user.getCityId().toString());
                    if (city > 0)
                        TagRegistry.add("city", Integer.toString(city));
                }
                if (json.has(User.KEY_SERVICE))
                {
                    int service = json.getInt(User.KEY_SERVICE);
                    if (user.getServiceId() != null)
                        TagRegistry.remove("service", user.getServiceId().toString());
                    if (service > 0)
                        TagRegistry.add("service", Integer.toString(service));
                }
                if (json.has(User.KEY_QUEUE))
                {
                    int queue = json.getInt(User.KEY_QUEUE);
                    if (user.getQueueId() != null)
                        TagRegistry.remove("queue", user.getQueueId().toString());
                    if (queue > 0)
                        TagRegistry.add("queue", Integer.toString(queue));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (json != null)
        {
            if (json.has(User.KEY_PHOTO)) {
                try {
                    String imgUrl = json.getString(User.KEY_PHOTO);

                    // relative paths are resolved against the main server's web port
                    if (!imgUrl.startsWith("http")) {
                        String mainServer = this.prefs.getString("mainServer", null);
                        String port = this.prefs.getString("webport", "80");

                        if (mainServer != null) {
                            String current = String.format("http://%s:%s", mainServer, port);
                            imgUrl = String.format("%s%s", current, imgUrl);
                            json.put(User.KEY_PHOTO, imgUrl);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try
            {
                // A different login starts from a fresh User, so fields of the previous driver do
                // not carry over.
                if (json.has(User.KEY_LOGIN) && !json.getString(User.KEY_LOGIN).equals(user.getLogin())) {
                    user = new User();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            user.updateFromJson(json);
            this.currentUser = user;
        }
        else
        {
            this.currentUser = null;
            if (this.homeModeManager != null)
            {
               this.homeModeManager.clearState();
            }
        }

        // The user hash is written to the user preference when it differs from the stored value.
        String userHash = this.currentUser != null ? this.currentUser.getHash().toString() : null;
        if (userHash == null || !userHash.equals(this.prefs.getString("user", "")))
        {
            try
            {
                SharedPreferences.Editor e = this.prefs.edit();
                e.putString("user", userHash);
                e.apply();
            }
            catch (Exception e)
            {
                Logger.debug("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }

        // The user goes out as state 9, then the push token is refreshed.
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", this.currentUser);
        this.stateBroadcaster.broadcast("SkatServiceState", 9, bundle, true);

        try
        {
            FCMessagingService.refreshPushToken();
        }
        catch (NullPointerException e)
        {
            Logger.error("SkatService", "Fcm push token is not sent");
        }
    }

    /**
     * Handle notification when something goes wrong.
     *
     * @param code    An error code specific to the error.
     * @param message The error message provided by the error implementation.
     */
    public void notifyError(int code, String message)
    {
        // Code 100 selects message group 1002 and other codes 1000; ErrorMessages turns the group
        // and code into an id and text, which gpsController shows.
        String payload = (100 == code) ? "1002" : "1000";
        int errId = ErrorMessages.getId(payload, code);
        String errorMessage = ErrorMessages.getText(this, errId, message);
        this.gpsController.showError(errId, errorMessage);
    }

    /**
     * sharedPrefs true saves the order first. While the meter runs for this same order, its total
     * fare is recomputed from the meter with the order's discount. Listeners, state 10 and the
     * status summary follow.
     */
    public void updateOrder(Order order, boolean sharedPrefs)
    {
        this.prepareExtras(order);

        if (sharedPrefs)
            this.dataStore.orders.save(order);

        Order oldOrder = this.getActiveOrder();
        Order calcOrder = this.taximeter.getOrder();

        if (this.taximeter.isRunning() && oldOrder != null && oldOrder.getId().equals(order.getId()) && calcOrder != null)
        {
            order.setTotalFare(order.applyDiscount(this.taximeter.getTotalFare()));
        }

        for (OrderCallback orderCallback : (ArrayList<OrderCallback>) this.orderListeners.getBroadcastItems())
            try {
                orderCallback.onOrderUpdate(order);
            } catch (Exception e) {
                e.printStackTrace();
            }

        this.orderListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", order.getId());
        bundle.putParcelable("order", order);
        this.stateBroadcaster.broadcast("SkatServiceState", 10, bundle);
        this.broadcastStatus();
    }

    /**
     * Mode 2 offers go to next-order listeners first and get a notification only when none took
     * them; other modes always get the notification.
     */
    public void queueOrder(Order order, int mode, long timeout) {
        synchronized (this.cache) {
            this.cache.put(order.getId(), new PendingOrder(order, mode, timeout));
        }

        if (mode == 2) {
            if (!this.notifyNextOrder(order, timeout)) {
                OrderNotifications.show(this, order, timeout, mode);
            }

            return;
        }
        OrderNotifications.show(this, order, timeout, mode);
    }

    public boolean hasOrder()
    {
        return this.orderHolder.currentOrder != null;
    }

    /**
     * Extras with a nonzero id and no global extra yet take it from the store.
     */
    public void prepareExtras(Order order)
    {
        if (order.hasExtras())
        {
            for (OrderExtra extra : (List<OrderExtra>) order.getExtras())
            {
                if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null)
                    extra.setGlobalExtra(this.getGlobalExtra(extra.getExtraId()));
            }
        }
    }

    /**
     * While the meter is stopped, a zeroed data set is sent with the stops field set to minus
     * change, so change 2 sends -2. A current order must exist.
     */
    public void sendTaximeterData(int change)
    {
        if (!this.taximeter.isRunning())
        {
            TaximeterData data = new TaximeterData(this.orderHolder.currentOrder.getId(), false, false, false, 0.0f, 0L, 0.0f, 0, 0, -(change), 0, "0", "0", "");
            for (TaximeterCallback t : (ArrayList<TaximeterCallback>) this.taximeterListeners.getBroadcastItems())
            {
                try
                {
                    t.updateTaximeter(this.orderHolder.currentOrder.getId(), data);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            this.taximeterListeners.finishBroadcast();
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", this.orderHolder.currentOrder.getId());
            bundle.putParcelable("data", data);
            this.stateBroadcaster.broadcast("SkatServiceState", 5, bundle, true);
        }
    }

    /**
     * Makes the store match the given list: records whose id is not listed are deleted, then each
     * listed order is saved and order listeners are refreshed.
     */
    public void syncOrders(List latestOrders)
    {
        List<OrderRecord> records = new ArrayList<>();
        examine: for (OrderRecord record : (List<OrderRecord>) this.dataStore.orders.listAll())
        {
            for (Order newOrder : (List<Order>) latestOrders)
            {
                if (newOrder.getId().equals(record.id))
                    continue examine;
            }

            // order is no longer listed: remove its record
            this.dataStore.orders.delete(record.id);
        }

        for (Order order : (List<Order>) latestOrders)
        {
            records.add(this.dataStore.orders.save(order).entity);
        }

        this.notifyOrdersUpdated();
    }

    /**
     * Takes the first unexpired offer. Entries are visited in map order; each visited one is
     * removed, its notification cancelled, and a mode 2 offer withdrawn. With an expired entry
     * first and a valid one second, both go and the second is returned; entries after the valid
     * one stay.
     */
    public PendingOrder pollPendingOrder()
    {
        if (this.cache.isEmpty())
            return null;

        synchronized (this.cache) {
            PendingOrder pendingOrder = null;
            long d = System.currentTimeMillis();

            List<Integer> keys = new ArrayList<>();
            for (Map.Entry<Integer, PendingOrder> entry : this.cache.entrySet()) {
                PendingOrder o = entry.getValue();
                keys.add(entry.getKey());
                OrderNotifications.cancel(this, entry.getKey());
                if (o.getMode() == 2) {
                    notifyNextOrder(null, 0L);
                }

                // The stored timeout is an absolute time in epoch milliseconds, so an offer counts
                // as valid up to and including that moment.
                if (o.getTimeoutTimestamp() >= d) {
                    pendingOrder = o;
                    break;
                }
            }

            /* Always remove collected items */
            for (Integer key : keys)
            {
                this.cache.remove(key);
            }

            return pendingOrder;
        }
    }

    /**
     * allow_no_gps set to 1 skips the check; otherwise disabled GPS shows a toast and returns
     * false.
     */
    public boolean checkGpsEnabled()
    {
        if (Objects.equals(this.prefs.getString("allow_no_gps", "0"), "1"))
            return true;

        if (GpsUtils.isGpsEnabled(this))
            return true;

        Logger.warn("SkatService", "GPS is not available, operation is blocked");
        this.showToast(StringUtils.getString(su.zenlebex.client.R.string.gps_required), true);
        return false;
    }

    /**
     * Proposes the nearest profile while no order is active. Profiles without a distance sort
     * first, so a proposal needs every profile to have a distance; the nearest is proposed when it
     * differs from the active one. orderActive is set either way.
     */
    public void proposeProfile()
    {
        if (!this.orderActive && this.profiles.size() != 0 && this.orderHolder.currentOrder == null)
        {
            List sorted = this.getSortedProfiles();
            if (sorted.size() > 0)
            {
                final Profile profile = (Profile) sorted.get(0);
                if (profile.getDistance() != null && !profile.getId().equals(this.activeProfileIndex))
                {
                    Logger.debug("skat", "Propose: " + profile.getDistance().toString() + " " + profile.getName());
                    for (StatusCallback callback : (ArrayList<StatusCallback>) this.statusListeners.getBroadcastItems()) {
                        try {
                            this.orderActive = true;
                            callback.onEvent(profile.getName(), profile.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.statusListeners.finishBroadcast();
                }
                else
                {
                    this.orderActive = true;
                }
            }
        }
    }

    @Override
    public void onLocationError(int code)
    {
        // A location error drops the active GPS state; code 1 also recreates the location source
        // with 1000 ms updates.
        Logger.debug("SkatService", String.format("location error: %d", code));
        if (this.isActive()) {
            this.setActive(false);
            this.taximeter.setGpsActive(false);
        }

        // error 1: recreate the location provider
        if (code == 1) {
            this.locationSource.stop();
            this.locationSource = LocationSources.create(this.getApplicationContext(), this);
            this.locationSource.start(1000L);
        }

    }

    /**
     * Sends $AUTOREG for the regions that contain the last location. It needs a session, no
     * current order, and either autoreg_required set to 1 or autoreg_enable set to 1 with the
     * activated flag.
     */
    public void checkAutoRegistration(boolean forceRegister)
    {
        if (this.session == null || this.orderHolder.currentOrder != null)
            return;

        boolean cooperative = this.prefs.getString("autoreg_required", "0").equals("1");
        boolean active = this.prefs.getString("autoreg_enable", "0").equals("1") &&
                this.prefs.getBoolean("autoreg_activated", false);

        if (!cooperative && !active)
            return;

        if (this.lastLocation == null)
        {
            Logger.debug("skat", "Проверка координат на вхождение в районы не будет произведена: нет координат");
            return;
        }

        Date n = new Date();
        long diffTime = 0;
        if (this.lastOrderDate != null)
            diffTime = n.getTime() - this.lastOrderDate.getTime();

        // Unforced checks are throttled by retryInterval seconds: 45 s after the last check it
        // returns, 61 s after it runs.
        if (!forceRegister && this.lastOrderDate != null && TimeUnit.MILLISECONDS.toSeconds(diffTime) <= this.retryInterval)
            return;

        Logger.debug("skat", "Проверка координат на вхождение в районы");
        synchronized (this.regionPolygons)
        {
            if (this.regionPolygons != null)
            {
                for (RegionPolygon region : this.regionPolygons)
                {
                    if (!region.contains(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()))
                        continue;

                    Logger.debug("skat", String.format("Есть вхождение в регион %s", region.getId()));
                    if (this.confirmedOrderId != null && this.confirmedOrderId.equals(region.getId()))
                        continue;

                    // Latitude comes first here, unlike the longitude-first $GPS and $RJCT lines.
                    // One message is sent for each containing region other than the one in
                    // confirmedOrderId.
                    this.session.sendRaw(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f",
                            this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
                }
            }
        }

        // The check time is recorded even when nothing was sent, so the throttle starts over.
        this.lastOrderDate = n;
    }

    /**
     * Sends a status summary: the waiting offer count, the queue size, a flag set when both an
     * active order and a waiting offer exist, and the pickup address of the next stored order when
     * it is not the current one.
     */
    public void broadcastStatus()
    {
        StatusNotification.update(this);

        String cacheText = null;

        int activeOrders = getActiveOrderCount();
        int pendingOrders = getPendingCount();

        int settings = this.dataStore.orders.getQueue().size();

        if (this.hasOrder())
        {
            Order o = this.dataStore.orders.findNextOrder();
            if (o != null && !o.getId().equals(this.orderHolder.getOrderId()))
            {
                Place address = o.getFrom();
                if (address != null)
                    cacheText = address.formatAddress(this);
            }
        }

        for (StatusCallback j : (ArrayList<StatusCallback>) this.statusListeners.getBroadcastItems())
        {
            boolean b = activeOrders > 0;
            b &= pendingOrders > 0;
            try {
                j.onDetailsReceived(pendingOrders, settings, b, cacheText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.statusListeners.finishBroadcast();
    }

    /**
     * Called when GNSS starts.
     */
    @Override
    public void onGnssStarted()
    {
        this.clearSatelliteStatus("GNSS started; waiting for satellite status");
    }

    /**
     * Drops the profile data held for notifyProfileData.
     */
    public void clearPendingState()
    {
        this.pendingState = null;
        this.balance = null;
        this.lastResponse = null;
    }

    public void broadcastRate(int chargeScheme, Rate rate)
    {
        for (TaximeterCallback t : (ArrayList<TaximeterCallback>) this.taximeterListeners.getBroadcastItems())
        {
            try
            {
                t.updateRate(chargeScheme, rate);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        this.taximeterListeners.finishBroadcast();
    }

    /**
     * Called on connectivity changes and once from onCreate to show or clear the network
     * notification.
     */
    @Override
    public void onNetworkChanged()
    {
        if (SocketClient.isAvailable(this))
            NetworkNotification.onAvailable(this);
        else
            NetworkNotification.onUnavailable(this);
    }

    /**
     * Starts waiting mode when the client has not come out: only for status 11 with the meter
     * stopped. The order moves to 7 and $ORDST with the id and 7 is sent, then the meter starts
     * and the order is handled again.
     */
    public void checkClientExit()
    {
        synchronized (this.orderHolder)
        {
            if (this.hasOrder())
            {
                Logger.debug("skat", "Клиент не выходит. Заказ: " + this.orderHolder.currentOrder.getId() + " status: " + this.currentOrderStatus);
                if (this.currentOrderStatus == null)
                    return;

                if (this.taximeter.isRunning())
                {
                    Logger.debug("skat", "Таксометр уже запущен, игнорируем");
                    return;
                }

                if (this.currentOrderStatus.intValue() == 11)
                {
                    Logger.debug("skat", "Запускаем режим ожидания");

                    this.applyOrderStatus(7);
                    this.orderHolder.currentOrder.setStatus(7);

                    // currentOrderStatus is already 7 here because applyOrderStatus set it.
                    String request = String.format(Locale.ENGLISH, "$ORDST;%s;%s", this.orderHolder.currentOrder.getId(), this.currentOrderStatus);
                    this.sendToServer(request);
                    this.orderHolder.saveStateToFile();
                    this.taximeter.start(this.orderHolder.currentOrder, true, true);
                    this.setPreOrder(this.orderHolder.currentOrder);
                }
            }
        }
    }

    /**
     * Called when the location service stops fixing a location.
     */
    @Override
    public void onGnssStopped()
    {
        this.clearSatelliteStatus("GNSS stopped");
    }

    /**
     * Deletes the local record before asking the server to unbind; a reply with no error command
     * shows a toast.
     */
    public void unbindOrder(int orderId)
    {
        if (orderId >= 0)
        {
            this.dataStore.orders.delete(orderId);
            try
            {
                this.sendRequest("UNBINDORD", String.valueOf(orderId), new CommandCallback()
                {
                    @Override
                    public void onResult(String token, String command, List args)
                    {
                        if (command == null)
                            Toast.makeText(SkatService.this, SkatService.this.getString(su.zenlebex.client.R.string.order_status_completed), Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (NullPointerException e)
            {
            }
        }
    }

    /**
     * Called when satellite status changes
     */
    @Override
    public void onSatellitesChanged(List statusitems)
    {
        // Counts the satellites used in the position: a list of 9 with 6 used stores 9 visible and
        // 6 used.
        int cnt = 0;
        for (GpsSatellite status : (List<GpsSatellite>) statusitems)
        {
            if (status.isUsedInFix())
                cnt++;
        }

        this.satellites = Collections.unmodifiableList(new ArrayList<>(statusitems));
        this.visibleSatelliteCount = statusitems.size();
        this.usedSatelliteCount = cnt;
        this.satelliteStatusTime = SystemClock.elapsedRealtime();

        // The 15 s timeout starts over from this update.
        this.handler.removeCallbacks(this.satelliteTimeoutTask);
        this.handler.postDelayed(this.satelliteTimeoutTask, 15000L);

        this.notifySatelliteStatus();
        this.notifySatellites();
    }

    public void applyGpsMode(int mode)
    {
        this.gpsController.applyMode(mode);
    }

    /**
     * Starts one worker that runs session.tryConnect; a call while it runs is ignored. Errors are
     * shown as toasts through the handler and the worker clears connectionThread on exit.
     */
    public void connect() throws RemoteException
    {
        if (this.connectionThread != null)
        {
            Logger.debug("skat", "Поток подключения уже запущен!");
            return;
        }

        this.connectionRequired.set(true);

        this.connectionThread = new Thread()
        {
            public void run()
            {
                Logger.debug("skat", "run connection thread");

                try
                {
                    if (!session.tryConnect())
                        SkatService.runPostMessage(SkatService.this, "Inconsistency in Skatable.doConnect()");
                }
                catch (SkatException e)
                {
                    // report the error
                    String message = e.getLocalizedMessage();
                    if (e.getCause() != null)
                        message += "\n" + e.getCause().getLocalizedMessage();
                    SkatService.runPostMessage(SkatService.this, message);

                    SkatService.runLog(SkatService.this, "SkatException in doConnect():");
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    SkatService.runLog(SkatService.this, "SkatException in doConnect(): " + e.getLocalizedMessage());
                    SkatService.runPostMessage(SkatService.this, e.getLocalizedMessage());
                }
                finally
                {
                    setWorker(null);
                }
            }
        };

        this.connectionThread.start();
        // State 1 is set right after the worker starts, before its outcome is known.
        this.setState(1);
    }

    /**
     * Withdraws an order offer and cancels its notification; a mode 2 offer also withdraws the
     * next-order prompt. Returns the offer, or null when none was waiting.
     */
    public PendingOrder removePendingOrder(Integer orderId)
    {
        if (this.cache.isEmpty())
            return null;

        synchronized (this.cache)
        {
            OrderNotifications.cancel(this, orderId);
            if (!this.cache.containsKey(orderId))
            {
                return null;
            }

            PendingOrder o = this.cache.remove(orderId);
            if (o != null && o.getMode() == 2)
            {
                this.notifyNextOrder(null, 0L);
            }

            return o;
        }
    }

    /**
     * Stops reconnecting, interrupts the worker, resets and drops the session, and leaves the
     * foreground.
     */
    public void disconnect()
    {
        Logger.debug("skat", "doDisconnect");
        this.connectionRequired.set(false);

        if (this.connectionThread != null) {
            try {
                this.connectionThread.interrupt();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            finally {
                this.connectionThread = null;
            }
        }

        if (this.session != null) {
            this.session.reset();
        }

        Logger.debug("skat", "skat disconnect success");
        this.session = null;
        StatusNotification.cancel(this);
        this.stopForeground(true);
    }

    public boolean isReservedOrder()
    {
        boolean reserve = false;
        synchronized (this.orderHolder)
        {
            if (this.orderHolder.currentOrder != null)
                reserve = this.orderHolder.currentOrder.isReserved();
        }

        return reserve;
    }

	public void broadcastProfileState() {
		boolean changeEnabled = profiles.size() > 1;
		int profileId = activeProfileIndex;
		Profile profile;
		String profileName;
		// Only ids above 0 are looked up; 0 or -1 send no profile. The status summary follows.
		if (profileId > 0) {
			profile = (Profile) profilesById.get(profileId, null);
			profileName = profile != null ? profile.getName() : null;
		} else {
			profile = null;
			profileName = null;
		}
		Bundle bundle = new Bundle();
		bundle.putString("profile", profile != null ? profile.toJson().toString() : null);
		bundle.putString("profileName", profileName);
		bundle.putBoolean("profileChangeEnabled", changeEnabled);
		stateBroadcaster.broadcast("SkatServiceState", 3, bundle, true);
		broadcastStatus();
	}

	public void sendToServer(String command) {
		// The field is read once, so a disconnect that nulls it between the check and the send
		// cannot break this call.
		SkatSession session = this.session;
		if (session != null) {
			session.sendRaw(command);
		}
	}

	/** Текущий заказ, если он не в статусах 1 и 5. */
	public Order getActiveOrder() {
		Order order = orderHolder.currentOrder;
		if (order == null) {
			return null;
		}
		int status;
		// A null status counts as 0, so such an order is returned.
		if (order.getStatus() != null) {
			status = order.getStatus();
		} else {
			status = 0;
		}
		if (status != 5 && status != 1) {
			return order;
		}
		return null;
	}

	/**
	 * The snapshot is read and sent on the handler's thread.
	 */
	void sendSnapshot(final LocationCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onGpsStatus(SkatService.this.isActive(), usedSatelliteCount,
							visibleSatelliteCount);
					callback.onSatellitesUpdated(new ArrayList<>(satellites));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getActiveOrderCount() {
		if (getActiveOrder() != null) {
			return 1;
		}
		return 0;
	}

	void sendStatusSnapshot(final StatusCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onStateFlags(SkatService.this.isActive(), usedSatelliteCount,
							visibleSatelliteCount);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The current order counts as one when active, plus the queued stored orders.
	 */
	public int getOrderCount() {
		return getActiveOrderCount() + dataStore.orders.getQueue().size();
	}

	/**
	 * Stores the rate on the current order, saves state and sends $CHRATE; does nothing without a
	 * current order.
	 */
	public void changeRate(Integer rate) {
		synchronized (orderHolder) {
			if (hasOrder()) {
				orderHolder.setOrderParam(rate);
				orderHolder.saveStateToFile();
				sendToServer(String.format(Locale.ENGLISH, "$CHRATE;%s;%s",
						orderHolder.currentOrder.getId(), rate));
			}
		}
	}

	/** Профили, отсортированные по расстоянию от текущего местоположения. */
	public List getSortedProfiles() {
		Location location = lastLocation;
		if (location == null) {
			location = previousLocation;
		}
		// The location falls back from the last GPS location to the last network or fused one,
		// then to the source's last known gps and network locations when a location permission is
		// granted, 0 being PERMISSION_GRANTED.
		if (location == null && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
				|| ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
			location = locationSource.getLastKnown("gps");
		}
		if (location == null && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
				|| ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
			location = locationSource.getLastKnown("network");
		}
		if (location == null) {
			Logger.debug("skat", "Location unknown");
		} else {
			Logger.debug("skat", "Location: " + location.toString());
		}
		// The copy is shallow, so the distances are written onto the Profile objects shared with
		// profiles.
		List clipedProfiles = new ArrayList<>(profiles);
		for (Profile profile : (List<Profile>) clipedProfiles) {
			Location profileCoords = new Location("");
			profileCoords.setLatitude(profile.getLatitude());
			profileCoords.setLongitude(profile.getLongitude());
			profile.setDistance(location != null ? Double.valueOf(location.distanceTo(profileCoords)) : null);
		}
		// Profiles without a distance come first, the others by ascending distance.
		Collections.sort(clipedProfiles, new Comparator<Profile>() {
			@Override
			public int compare(Profile profile1, Profile profile2) {
				if (profile1.getDistance() == null && profile2.getDistance() == null) {
					return 0;
				}
				if (profile1.getDistance() == null && profile2.getDistance() != null) {
					return -1;
				}
				if (profile1.getDistance() != null && profile2.getDistance() == null) {
					return 1;
				}
				return profile1.getDistance().compareTo(profile2.getDistance());
			}
		});
		return clipedProfiles;
	}

	public String requestServer(String command, String data) {
		return sendCommand(command, data, true);
	}

	/**
	 * Every client gets the same binder made in onCreate.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// The locale is applied before super.onCreate, from the saved setting or the device
		// default.
		prefs = App.getPreferencesFor(this);
		LocaleUtil.apply(this, prefs.getString("locale", LocaleUtil.getDefault(this)));
		super.onCreate();
		Logger.debug("SkatService", "SkatService onCreate");
		StatusNotification.show(this);
		createStateListener();
		// Collaborators are built in dependency order: the location source, sounds, broadcaster
		// and gpsController first, then the store, then the taximeter and order holder that
		// restore saved state.
		locationSource = LocationSources.create(this, this);
		gnssMonitor = new GnssStatusMonitor(this, this);
		soundPlayer = new SoundPlayer(this);
		stateBroadcaster = new StateBroadcaster();
		gpsController = new GpsController(this, stateBroadcaster, soundPlayer);
		applyGpsMode(0);
		notStartedNotificator = new TaximeterNotStartedNotificator(this, stateBroadcaster, soundPlayer);
		try {
			// A failure here is only logged, and onDestroy catches any error when releasing.
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skat:gps_service");
			wakeLock.acquire();
		} catch (Exception e) {
			Logger.warn("SkatService", "Wake lock error");
		}
		dataStore = DataStore.getInstance(getApplicationContext());
		geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
		fixTask = new LocationAddressTask();
		orderFlow = new CompletedOrderStore(this);
		this.chatNotifier = new ChatManager(this, dataStore);
		registerPreferenceListener();
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A device id is created once and kept in the uuid preference; 0 means none yet.
		deviceUuid = prefs.getString("uuid", "0");
		if (deviceUuid.equals("0")) {
			Logger.debug("skat",
					"\u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043d\u0435\u0442, \u0441\u043e\u0437\u0434\u0430\u0435\u043c");
			deviceUuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("uuid", deviceUuid);
			editor.apply();
		}
		freeTimeoutMinutes = Integer.valueOf(prefs.getString("free_timeout", "10"));
		newRecordProtocol = prefs.getString("new_resord_protocol", "0").equals("1");
		Logger.debug("skat",
				"\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 UUID "
				+ deviceUuid);
		Logger.debug("skat",
				"\u0418\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
		taximeter = new TaximeterController(this);
		orderHolder = new OrderStateController(this, dataStore);
		// A saved order is restored with its page and status; status 4 also restarts the meter
		// from its saved state.
		synchronized (orderHolder) {
			if (hasOrder()) {
				Logger.debug("skat",
						String.format("\u0411\u044b\u043b \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d \u0437\u0430\u043a\u0430\u0437 %s. \u0421\u0442\u0430\u0442\u0443\u0441 %d",
						orderHolder.currentOrder.getId(), orderHolder.currentOrder.getStatus()));
				activeOrderIndex = orderHolder.currentPage;
				currentOrderStatus = orderHolder.currentOrder.getStatus();
				Logger.debug("skat", "Order is active. Loading Taxometr state");
				taximeter.restoreState();
				Integer status = currentOrderStatus;
				if (status != null && status.intValue() == 4) {
					Logger.debug("skat", "Order is IN_PROCESS, starting Taxometr");
					taximeter.start(orderHolder.currentOrder, false);
				}
			}
		}
		Logger.debug("skat",
				"\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0441\u0442\u043e\u044f\u043d\u043a\u0438");
		// Cached regions, rates, tariff zones, extras, templates and polygons load from private
		// files; rates load before extras so extras can look up their rates.
		loadRegionsFromFile();
		if (!taximeter.loadRates()) {
			Logger.info("skat",
					"\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0442\u0430\u0440\u0438\u0444\u044b \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c");
			tariffsLoadFailed = true;
		} else {
			Logger.info("skat",
					"\u0442\u0430\u0440\u0438\u0444\u044b \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
			ratesKey = taximeter.ratesKey;
		}
		if (!taximeter.zones.load()) {
			Logger.info("skat",
					"\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0440\u0430\u0439\u043e\u043d\u044b \u0442\u0430\u0440\u0438\u0444\u043e\u0432 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c");
			tariffZonesLoadFailed = true;
		} else {
			Logger.info("skat",
					"\u0440\u0430\u0439\u043e\u043d\u044b \u0442\u0430\u0440\u0438\u0444\u043e\u0432 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
		}
		loadExtras();
		loadSmsTemplates();
		loadPolygons();
		Logger.debug("skat",
				"\u0418\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0441\u043b\u0443\u0436\u0431\u044b \u0437\u0430\u043a\u0430\u0437\u0430");
		homeModeManager = new HomeModeManager(this);
		orderDispatcher = new OrderOnTheRunManager(this, dataStore);
		messageSound = new MessageSound(this, soundPlayer);
		// initReceivers creates the session and installs its listeners before the timer and
		// network registration below.
		initReceivers();
		// The GPS timer period comes from gps_interval seconds, so 30 reports every 30000 ms after
		// a first 30000 ms delay.
		gpsIntervalMs = Integer.parseInt(prefs.getString("gps_interval", "30")) * 1000;
		timer = new Timer();
		timer.schedule(new GpsTimerTask(), gpsIntervalMs.intValue(), gpsIntervalMs.intValue());
		StatusNotification.show(this);
		alarmController = new AlarmController(this);
		SocketClient.register(this, this);
		onNetworkChanged();
		// Each state 3 broadcast, the profile state, also sends region listeners the binder's
		// favorites.
		stateBroadcaster.subscribe("SkatServiceState", 3, new ResultReceiver(new Handler(getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				for (RegionsCallback listener : (ArrayList<RegionsCallback>) SkatService.this.regionsListeners.getBroadcastItems()) {
					try {
						listener.onRegions(binder.getFavorites());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SkatService.this.regionsListeners.finishBroadcast();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Teardown undoes onStart and onCreate: callbacks, the receiver, location, the connection,
		// the timer, the meter and the wake lock.
		SocketClient.unregister(this);
		super.onDestroy();
		handler.removeCallbacks(satelliteTimeoutTask);
		handler.removeCallbacks(gpsStaleCheckTask);
		handler.removeCallbacks(locationRetryTask);
		try {
			unregisterReceiver(gpsProviderReceiver);
		} catch (IllegalArgumentException e) {
			// Приёмник мог быть не зарегистрирован.
		}
		gnssMonitor.stop();
		locationSource.stop();
		disconnect();
		timer.cancel();
		taximeter.stop();
		orderHolder.stopTimer();
		try {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Logger.debug("SkatService", "Wake lock cancel error");
		}
		messageSound.release();
	}

	public void onLocationChanged(Location location) {
		// Mock locations are rejected with a toast.
		if (location.isFromMockProvider()) {
			Logger.debug("SkatService", "Ignoring mock location");
			Toast.makeText(getApplicationContext(), su.zenlebex.client.R.string.fake_coord_ignored, 0).show();
			return;
		}
		// Locations older than locationTimeout are dropped.
		if (GpsUtils.getAge(location) > locationTimeout()) {
			Logger.debug("SkatService", "Ignoring stale location from " + location.getProvider());
			return;
		}
		// Network locations, and fused ones without accuracy or worse than 100 m, only become
		// previousLocation, which GpsTimerTask can send when no fresh GPS location exists.
		if (location.getProvider().equals("network")) {
			Logger.debug("SkatService", "Network location " + location.getLatitude() + "," + location.getLongitude());
			previousLocation = location;
			return;
		}
		if (location.getProvider().equals("fused") && (!location.hasAccuracy() || location.getAccuracy() > 100.0F)) {
			Logger.debug("SkatService",
					"Inaccurate fused location " + location.getLatitude() + "," + location.getLongitude() + "; accuracy = "
					+ location.getAccuracy());
			previousLocation = location;
			return;
		}
		// A GPS location, or a fused one while GPS is enabled, refreshes lastLocationTime
		// corrected by its age: one 2000 ms old dates it 2000 ms earlier.
		if (location.getProvider().equals("gps") || location.getProvider().equals("fused") && GpsUtils.isGpsEnabled(this)) {
			lastLocationTime = SystemClock.elapsedRealtime() - GpsUtils.getAge(location);
			// Перезапускаем ожидание следующей точки GPS.
			handler.removeCallbacks(gpsStaleCheckTask);
			handler.postDelayed(gpsStaleCheckTask, 15000L);
			if (!isActive()) {
				setActive(true);
			}
		}
		lastLocation = location;
		// The address task starts with the first location that gets this far.
		if (fixTask.getStatus() == AsyncTask.Status.PENDING) {
			fixTask.execute(new Location[]{lastLocation});
		}
		checkAutoRegistration(false);
		// Listeners and state 7 get the position only while GPS is active; bearing is -1 when the
		// location has none.
		if (isActive()) {
			// Every getBroadcastItems() is matched by finishBroadcast() after the loop. Each listener
			// call is caught on its own, so one failing listener neither stops the rest nor skips
			// finishBroadcast().
			for (LocationCallback listener : (ArrayList<LocationCallback>) locationListeners.getBroadcastItems()) {
				try {
					listener.onLocationChanged(lastLocation.getLatitude(), lastLocation.getLongitude(),
							lastLocation.hasBearing() ? lastLocation.getBearing() : -1.0F, lastLocation.getSpeed(),
							lastLocation.getAccuracy());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			locationListeners.finishBroadcast();
			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", lastLocation.getLatitude());
			bundle.putDouble("longitude", lastLocation.getLongitude());
			bundle.putDouble("bearing", lastLocation.hasBearing() ? lastLocation.getBearing() : -1.0);
			bundle.putDouble("speed", lastLocation.getSpeed());
			stateBroadcaster.broadcast("SkatServiceState", 7, bundle, true);
		}
		// The meter learns the GPS state and, while running, the raw location.
		taximeter.setGpsActive(isActive());
		if (taximeter.isRunning()) {
			taximeter.onLocation(location);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The setup runs once: notifications, watchdogs, location and GNSS start, and the provider
		// receiver registers.
		if (!started) {
			started = true;
			super.onStart(intent, startId);
			StatusNotification.update(this);
			StatusNotification.show(this);
			startWatchdogs();
			gnssMonitor.start();
			locationSource.start(1000L);
			gpsProviderEnabled = GpsUtils.isGpsEnabled(this);
			// This is the only registration, which is why onDestroy tolerates an unregistered
			// receiver.
			ContextCompat.registerReceiver(this, gpsProviderReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
			if (prefs.contains("mainServer")) {
				FirebaseCrashlytics.getInstance().setCustomKey("server", prefs.getString("mainServer", ""));
				FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", prefs.getString("reservServer", ""));
			}
			// Without asklogin, a configured main server triggers connect and returns, and a
			// missing server just returns. With asklogin set, state 12 is broadcast.
			if (!prefs.getBoolean("asklogin", false)) {
				if (prefs.contains("mainServer")) {
					try {
						if (false) {
							throw new RemoteException();
						}
						connect();
						return;
					} catch (RemoteException e) {
						e.printStackTrace();
						return;
					}
				}
				Logger.debug("skat",
						"\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043f\u0440\u043e\u043f\u0438\u0441\u0430\u043d. \u041d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f");
				return;
			}
			stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		StatusNotification.show(this);
		// Intents are handled at once only from state 2, reached after SID.
		if (state >= 2) {
			handleIntent(intent);
		} else {
			// Сервис ещё не готов: интент будет обработан позже.
			pendingIntents.add(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public List getBanReasons() {
		return buildBanList(true);
	}

	/**
	 * Отправляет команду на сервер.
	 *
	 * @return идентификатор запроса, пустая строка без него или null без соединения
	 */
	public String sendCommand(String command, String data, boolean withId) {
		// With no session it returns null and sends nothing. The parts sent are the request id,
		// the command and the data; with withId false the id is an empty string.
		if (session == null) {
			return null;
		}
		String requestId;
		if (withId) {
			requestId = commandCounter.nextCount(command);
		} else {
			requestId = "";
		}
		List parts = new ArrayList<>();
		parts.add(requestId);
		parts.add(command);
		parts.add(data);
		session.sendCommand("", (String[]) parts.toArray(new String[0]));
		return requestId;
	}

	/**
	 * Turns the ban detail keys into texts; unknown keys give an empty text. Without details each
	 * known reason is added alone; with details a reason becomes the text, a colon and the detail,
	 * and admin is split into two lines.
	 */
	public List buildBanList(boolean detailed) {
		List reasons = new ArrayList<>();
		for (String key : (Set<String>) extraParams.keySet()) {
			String text;
			switch (key) {
				case "rating":
					text = getString(su.zenlebex.client.R.string.ban_by_rating);
					break;
				case "balance":
					text = getString(su.zenlebex.client.R.string.ban_by_balance);
					break;
				case "prepaid":
					text = getString(su.zenlebex.client.R.string.ban_by_prepaid);
					break;
				case "admin":
					text = getString(su.zenlebex.client.R.string.ban_by_admin);
					break;
				case "reserved_orders_ban":
					text = getString(su.zenlebex.client.R.string.ban_by_reserved_orders_ban);
					break;
				case "order_reject":
					text = getString(su.zenlebex.client.R.string.ban_by_order_reject);
					break;
				case "work_time":
					text = getString(su.zenlebex.client.R.string.ban_by_work_time);
					break;
				case "photo_report":
					text = getString(su.zenlebex.client.R.string.ban_by_photo_report);
					break;
				default:
					text = "";
					break;
			}
			if (!detailed) {
				if (!StringUtils.isEmpty(text)) {
					reasons.add(text);
				}
				continue;
			}
			String details = (String) extraParams.get(key);
			if (!StringUtils.isEmpty(details)) {
				if (!key.equals("admin")) {
					reasons.add(text + ": " + details);
					continue;
				}
				reasons.add(text + ":");
				reasons.add(details);
				continue;
			}
			reasons.add(text);
		}
		return reasons;
	}

	/**
	 * Requires an open session, since session is not checked for null here.
	 */
	public void sendRequest(String command, String data, CommandCallback callback) {
		session.sendQuoted(command, data, callback);
	}

	/**
	 * Loads the user from the user preference on first use and keeps it.
	 */
	public User getCurrentUser() {
		if (currentUser == null) {
			String json = prefs.getString("user", null);
			if (!StringUtils.isEmpty(json)) {
				currentUser = new User(json);
			}
		}
		return currentUser;
	}

	/**
	 * Requires an open session, since session is not checked for null here.
	 */
	public void sendJsonRequest(String command, JSONObject data, long timeout, CommandCallback callback) {
		session.sendJsonWithTimeout(command, data, timeout, callback);
	}

	/**
	 * Saves the order in the order store. OrderStateController saves the current order through
	 * this method too.
	 */
	public void saveOrder(Order order) {
		dataStore.orders.save(order);
	}

	/**
	 * The connection worker calls this with null on exit, which lets connect start again.
	 */
	void setWorker(Thread worker) {
		connectionThread = worker;
	}

	// Creates the server session and installs its connection and command listeners.
	private void initReceivers() {
		// The session must exist before the two listeners are installed on it.
		createConnection();
		registerConnectionCallback();
		registerCommandListener();
	}

	// onDestroy removes both tasks again.
	private void startWatchdogs() {
		handler.postDelayed(satelliteTimeoutTask, 15000L);
		handler.postDelayed(gpsStaleCheckTask, 15000L);
	}

	/** Number of cached order offers still waiting for an answer. */
	public int getPendingCount() {
		return cache.size();
	}

	// The stored order takes the status and is passed on to the order listeners.
	private void notifyPaymentDone(Integer orderId, boolean reserved, int status) {
		Order order = dataStore.orders.findOrder(orderId);
		if (order != null) {
			order.setStatus(status);
			updateOrder(order, false);
		}
	}

  /**
   * Builds a GlobalExtra from the store entry, or returns null when the id is unknown.
   */
  public synchronized GlobalExtra getGlobalExtra(int id) {
    ExtraData data = dataStore.extras.find(id);
    return data != null ? new GlobalExtra(data) : null;
  }

  public void sendCommand(String command, JSONObject params, CommandCallback callback) {
    session.sendJson(command, params, callback);
  }

  /**
   * Returns new GlobalExtra objects, or an empty list when the store has none.
   */
  public synchronized List<GlobalExtra> getGlobalExtras() {
    List<GlobalExtra> extras = new ArrayList<>();
    List<ExtraData> items = dataStore.extras.listAll();
    if(items == null) {
      return extras;
    }
    for (ExtraData data : items) {
      extras.add(new GlobalExtra(data));
    }
    return extras;
  }

  /**
   * Reports the current order's track; nothing is sent without a current order.
   */
  public void sendCurrentTrack() {
    sendTrack(orderHolder.currentOrder);
  }

  public boolean isActive() {
    return this.active;
  }

  /**
   * Sends $TRACK with id, longitude, latitude, distance in metres, speed, bearing, fare, travel,
   * waiting and idle times and tariff zone. lastLocation must be set.
   */
  public void sendTrack(Order order) {
    if (order == null) {
      return;
    }
    sendToServer(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s", order.getId(),
        Double.valueOf(lastLocation.getLongitude()), Double.valueOf(lastLocation.getLatitude()),
        Integer.valueOf(taximeter.getDistanceMeters()), Float.valueOf(lastLocation.getSpeed()),
        Float.valueOf(lastLocation.getBearing()), taximeter.getTotalFare(), Integer.valueOf(taximeter.getTravelTime()),
        Integer.valueOf(taximeter.getWaitingTime()), Integer.valueOf(taximeter.getIdleTime()),
        Integer.valueOf(taximeter.getTariffZone())));
  }

  /**
   * The second field stays empty: 5 sends $SESSION_INIT;;5.
   */
  public void sendSessionInit(int i) {
    sessionInitSent = true;
    sendToServer(String.format(Locale.ENGLISH, "$SESSION_INIT;;%d", Integer.valueOf(i)));
  }

  public SharedPreferences getPreferences() {
    return prefs;
  }

  /**
   * Handles an order as not yet received, so handleOrder sends $RCV.
   */
  public void acceptOrder(Order order) {
    handleOrder(order, false);
  }

  /**
   * Finds a polygon by id; polygons without an id are skipped.
   */
  public RegionPolygon findRegionPolygon(final int id) {
    synchronized(regionPolygons)
    {
      for (RegionPolygon p : (List<RegionPolygon>) regionPolygons)
        if (p.getId() != null && p.getId() == id)
          return p;
      return null;
    }
  }

  /**
   * Makes an order current. Null clears the holder, and a non-open status is reset to 5 and saved.
   * While the meter runs, another order is refused. Otherwise the holder takes the order, timers
   * follow its status, the tariff is applied, the order saved and shown, and a new offer requested
   * and announced.
   */
  public void handleOrder(Order order, boolean received) {
    Logger.info("skat", "Установка активного заказа");
    if (order == null) {
      orderHolder.clearOrder();
      return;
    }
    int timeout = Integer.parseInt(prefs.getString("timeselect_timeout", "15"));
    if (!OrderStatusChecks.isOpenStatus(order.getStatus())) {
      order.setStatus(5);
      saveOrder(order);
    }
    Integer orderId = order.getId();
    Integer status = order.getStatus();
    Rate rate = order.getTariff();
    orderHandled = false;
    // While metering, an order with another id is rejected with $RJCT BUSY_SAO, preceded by $RCV
    // when it was not yet received; the same id is ignored.
    if (taximeter.isRunning()) {
      Logger.info("skat", "Запущен таксометр, игнорируем заказ");
      if (!orderId.equals(orderHolder.getOrderId())) {
        Logger.info("skat", "Отклоняем заказ [C]");
        if (!received) {
          sendToServer("$RCV;" + orderId);
        }
        Location location = lastLocation;
        if (location != null) {
          sendToServer(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO;%f;%f", orderId,
              Double.valueOf(location.getLongitude()), Double.valueOf(lastLocation.getLatitude())));
        } else {
          sendToServer(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO", orderId));
        }
        if (orderHolder.currentOrder.isActive()) {
          notifyError(102, String.format(getString(su.zenlebex.client.R.string.already_on_order), order.getId(),
              orderHolder.currentOrder.getId()));
          Logger.warn("SkatService", String.format(Locale.US, "Reject booking #%d. Because #%d already active",
              order.getId(), orderHolder.currentOrder.getId()));
          Logger.debug("SkatService", "Reject booking, because has active booking");
        }
      }
      return;
    }
    checkedOrderId = null;
    requestedOrderId = null;
    synchronized (orderHolder) {
      orderHolder.resetOrder();
      orderHolder.setOrder(order);
      // An open order is already confirmed: a missing, 1 or 5 status becomes 2, and 3 or 11 turns
      // on on-place mode. Any other order starts the offer timer of timeselect_timeout seconds.
      if (OrderStatusChecks.isOpenStatus(order.getStatus())) {
        Logger.info("skat", "Заказ уже подтвержден, таймер не запускаем");
        Integer currentStatus = orderHolder.currentOrder.getStatus();
        if (currentStatus == null || currentStatus.intValue() == 5 || currentStatus.intValue() == 1) {
          applyOrderStatus(2);
        }
        currentStatus = orderHolder.currentOrder.getStatus();
        if (currentStatus != null && (currentStatus.intValue() == 3 || currentStatus.intValue() == 11)) {
          orderHolder.enableOnPlace();
        }
      } else {
        OrderStateController holder = orderHolder;
        holder.timerExpired = false;
        holder.startTimer(timeout);
        orderHolder.startCountdown();
        orderHolder.setOrderStatus(5);
      }
      orderHolder.broadcastState();
      if (!received) {
        sendToServer("$RCV;" + orderId);
      }
      if (order.getWaypoints() != null) {
        JSONArray array = new JSONArray();
        for (Place place : (List<Place>) order.getWaypoints()) {
          array.put(place.toJson());
        }
      }
      applyRate(rate);
      taximeter.setOrder(order);
      saveOrder(order);
      updateOrder(order, false);
      // An order not in an open status is offered to the driver and its text spoken after the
      // order sound.
      if (!OrderStatusChecks.isOpenStatus(status)) {
        requestOrder(order);
        String text = order.describe(this);
        messageSound.prepare(text);
        soundPlayer.playThen("orderSound", () -> messageSound.speak(text));
      }
      Integer currentStatus = orderHolder.currentOrder.getStatus();
      if (currentStatus != null) {
        if (currentStatus.intValue() == 10 || currentStatus.intValue() == 11) {
          DateTime now = DateTime.now();
          // A resumed order in 11 gets the free waiting time minus the time since the delivery
          // report: 10 minutes with 130 s gone gives 470 s.
          if (currentStatus.intValue() == 11) {
            int seconds = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getDeliveryReported()), now).getSeconds();
            orderHolder.startTimer(freeTimeoutMinutes * 60 - seconds);
            orderHolder.enableOnPlace();
          }
          // In 10 the bind minutes minus the time since confirmation are used; without bind
          // minutes the timer starts at minus the elapsed seconds.
          if (currentStatus.intValue() == 10) {
            int seconds = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getConfirmed()), now).getSeconds();
            if (orderHolder.currentOrder.getBindMinutes() != null) {
              orderHolder.startTimer(orderHolder.currentOrder.getBindMinutes().intValue() * 60 - seconds);
            } else {
              orderHolder.startTimer(-seconds);
            }
          }
          orderHolder.startCountdown();
          soundPlayer.play("sound:order:confirmed");
        }
        // Status 60 or 2 with a confirmation time and bind minutes resumes the same remaining
        // time.
        if ((currentStatus.intValue() == 60 || currentStatus.intValue() == 2)
            && orderHolder.currentOrder.getConfirmed() != null && orderHolder.currentOrder.getBindMinutes() != null) {
          int seconds = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getConfirmed()), DateTime.now()).getSeconds();
          orderHolder.startTimer(orderHolder.currentOrder.getBindMinutes().intValue() * 60 - seconds);
          orderHolder.startCountdown();
          soundPlayer.play("sound:order:confirmed");
        }
      }
    }
  }

  public String getSessionToken() {
    return this.sessionToken;
  }

  /**
   * On success the profile id is stored, the status broadcast and home refreshed. A
   * ProfileException with parameters shows the server's text, other errors a generic one.
   */
  public void sendProfileChange(final int profileIndex) {
    session.sendNumber("SETPROFILE", profileIndex, new CommandCallback() {
      @Override
      public void onResult(String command, String e, List params) {
        if(e == null) {
          activeProfileIndex = profileIndex;
          broadcastStatus();
          homeModeManager.refreshHome();
          return;
        }
        Logger.debug("skat", String.format("%s %s", e, params));
        String errorCode = getString(su.zenlebex.client.R.string.profile_change_error);
        if (e.equals("ProfileException")) {
          if (params.size() > 0) {
            errorCode = (String)params.get(0);
          }
        }
        showToast(errorCode, false);
      }
    });
  }

  /**
   * Handles notification actions: a chat reply, hiding a message, and dismissing an order offer,
   * which also tells the binder the order is done.
   */
  public void handleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      if(action != null) {
        if(action.equals("chat.reply")) {
          this.chatNotifier.handleReply(intent);
        }

        if(action.equals("notify.hide")) {
          int id = intent.getIntExtra("notify.id", -1);
          this.gpsController.hideNotification(id);
        }
        if(action.equals("order.dismiss")) {
          int id = intent.getIntExtra("order.order_id", -1);
          OrderNotifications.cancel(this, id);
          removePendingOrder(id);
          try {
            binder.markOrderDone(id);
          } catch (RemoteException ex) {

          }
        }
      }
    }
  }

  /**
   * Resets the meter, applies the rate and takes its free timeout.
   */
  public void applyRate(Rate rate) {
    if (rate == null) {
      Logger.debug("skat", "Тариф отсутсвует");
      return;
    }
    taximeter.resetMeter();
    taximeter.setRate(rate);
    freeTimeoutMinutes = taximeter.getFreeTimeout();
  }

  /**
   * Returning true makes Android call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  // Resolves the country and region of a location and stores it, at most once a day.
  private static class LocationAddressTask extends AsyncTask {
    private final Geocoder geocoder = new Geocoder(App.getAppContext(), Locale.ENGLISH);

    public LocationAddressTask() {}

    protected String resolveAddress(Location... locations) {
      Location location = locations[0];
      // last_location_date holds the last write time; when it falls within the last day the task
      // returns without geocoding.
      int lastLocationDate = App.getDefaultPreferences().getInt("last_location_date", 0);
      Date lastDateObj = null;
      if(lastLocationDate != 0) {
        lastDateObj = new Date();
        lastDateObj.setTime((long)lastLocationDate);
      }

      Calendar today = Calendar.getInstance();
      today.add(Calendar.DAY_OF_MONTH, -1);
      if(lastDateObj != null && lastDateObj.after(today.getTime())) {
        return "";
      } else {
        try {
          List<Address> addresses = this.geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
          if(addresses.size() > 0) {
            Address address = (Address)addresses.get(0);
            String city = address.getLocality();
            String region = address.getAdminArea();
            // The stored text is the country code, region and city separated by commas, or just
            // the country code and city without a region.
            if(region != null) {
              city = region + "" + ", " + city;
            }

            String countryCity = address.getCountryCode() + "" + ", " + city;
            Date now = new Date();
            String lastKnown = App.getDefaultPreferences().getString("location_address", "");
            // A new text is stored with commit and the push token refreshed; an unchanged one only
            // updates the date.
            if(StringUtils.isEmpty(lastKnown) || !countryCity.equals(lastKnown)) {
              try {
                SharedPreferences.Editor editor = App.getDefaultPreferences().edit();
                editor.putString("location_address", countryCity);
                editor.putInt("last_location_date", (int)now.getTime());
                editor.commit();
                FCMessagingService.refreshPushToken();
              } catch (Exception e) {
                Logger.info("skat", "Ошибка установки местоположения в настройки: " + e.getLocalizedMessage());
              }
            } else {
              try {
                SharedPreferences.Editor editor = App.getDefaultPreferences().edit();
                editor.putInt("last_location_date", (int)now.getTime());
                editor.apply();
              } catch (Exception e) {
                Logger.info("skat", "Ошибка установки даты местоположения в настройки: " + e.getLocalizedMessage());
              }
            }

          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      return "";
    }

    protected void onAddressResolved(String address) {}

    @Override
    protected Object doInBackground(Object[] params) {
      return this.resolveAddress((Location[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      this.onAddressResolved((String) result);
    }

  }

  // Periodically reports the current position and, while an order is active and the track recorder
  // is enabled, its track.
  private class GpsTimerTask extends TimerTask {
    @Override
    public void run() {
      // The stale check is handed to the handler; the test below reads the active flag as it is at
      // this moment.
      final SkatService ctx = SkatService.this;
      Order order = ctx.orderHolder.currentOrder;
      ctx.handler.post(() -> SkatService.runGpsStaleCheck(ctx));
      // A fresh, active GPS location is sent as $GPS with longitude, latitude, speed and bearing.
      if(ctx.lastLocation != null && ctx.isActive() && !SkatService.readFixStale(ctx)) {
        ctx.sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", ctx.lastLocation.getLongitude(), ctx.lastLocation.getLatitude(), ctx.lastLocation.getSpeed(), ctx.lastLocation.getBearing()));
        if (order != null && ctx.trackRecorder.isEnabled() && (ctx.taximeter.isRunning() || ctx.serverFeatures.contains("tracks.by_type"))) {
            ctx.sendTrack(order);
        }
      } else {
        Logger.info("skat", "нет координаты GPS");
        // Otherwise a network or fused location no older than locationTimeout is sent, else
        // $GPS;0;0.
        if(ctx.previousLocation != null && GpsUtils.getAge(ctx.previousLocation) <= SkatService.readNextUpdateDelay(ctx)) {
          ctx.sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", ctx.previousLocation.getLongitude(), ctx.previousLocation.getLatitude(), ctx.previousLocation.getSpeed(), ctx.previousLocation.getBearing()));
        } else {
          ctx.sendToServer("$GPS;0;0");
        }
        // The track still goes out when a last location exists, recording is on, and the meter
        // runs or the server lists tracks.by_type.
        if (ctx.lastLocation != null && ctx.trackRecorder.isEnabled() && (ctx.taximeter.isRunning() || ctx.serverFeatures.contains("tracks.by_type"))) {
          if (order != null) {
            ctx.sendTrack(order);
          }
        }
      }
    }
  }
}
