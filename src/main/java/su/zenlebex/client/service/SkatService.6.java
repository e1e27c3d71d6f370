package su.zenlebex.client.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.github.zafarkhaja.semver.Version;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import alarm.AlarmController;
import broadcast.StateBroadcaster;
import fare.TaximeterController;
import foreground.ForegroundNotifier;
import gps.GpsController;
import skat.link.SkatSession;
import location.GnssStatusMonitor;
import location.LocationSource;
import location.LocationSources;
import sound.SoundPlayer;
import storage.DataStore;
import app.support.CommandCallback;
import util.ContextUtil;
import app.support.LocaleUtil;
import support.GpsUtils;
import app.support.Logger;
import app.support.MessageSound;
import app.support.SocketClient;
import support.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.model.BonusAccount;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.User;

public class SkatService extends Service
		implements LocationSource.Listener,
		GnssStatusMonitor.Listener,
		SocketClient.Listener {

	public static String ratesKey;
	public DataStore dataStore;
	public SharedPreferences prefs;
	public boolean hasOrderAlert;
	private boolean gpsEnabled;
	private Geocoder geocoder;
	public OrderStateController orderHolder;
	public String deviceUuid;
	public OrderOnTheRunManager orderDispatcher;
	protected boolean tariffZonesLoadFailed;
	/** Последнее известное значение статуса заказа. */
	protected Integer currentOrderStatus;
	private LocationAddressTask fixTask;
	private LocationSource connection;
	public CompletedOrderStore orderFlow;
	private GnssStatusMonitor commandChannel;
	public ChatManager chatNotifier;
	public SkatSession connection2;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
	public Location lastLocation;
	private Location previousLocation;
	private PowerManager.WakeLock wakeLock;
	public AlarmController dataStore2;
	private ISkatService.Stub binder;
	public GpsController notifier;
	public StateBroadcaster stateBroadcaster;
	public Version appVersion;
	public TaximeterNotStartedNotificator notStartedNotificator;
	private Timer timer;
	public TaximeterController taximeter;
	public SoundPlayer soundPlayer;
	public MessageSound messageSound;
	public HomeModeManager homeModeManager;
	public int state = 1;
	private boolean active = false;
	private long lastFixOffset = 0L;
	private int activeProfileId = -1;
	public final SkatBroadcaster connectionListeners = new SkatBroadcaster();
	public final SkatBroadcaster chatListeners = new SkatBroadcaster();
	public final SkatBroadcaster statusListeners = new SkatBroadcaster();
	public final SkatBroadcaster alertListeners = new SkatBroadcaster();
	public final SkatBroadcaster messageListeners = new SkatBroadcaster();
	public Handler handler = new Handler();
	private final Runnable gpsTimeoutRunnable;
	private final BroadcastReceiver providersReceiver;
	protected boolean tariffsLoadFailed;
	private final Map pendingRequests;
	protected int activeOrderIndex;
	public int adsCount;
	public String lastServerMessage;
	private SequenceCounter commandCounter;
	public boolean bonusFlag;
	public int adsTotal;
	public boolean hasPendingStart;
	public ReservationController reservationController;
	private BonusAccount bonusAccount;
	private String versionName;
	public List notices;
	public boolean regionsLoaded;
	public Integer currentUserId;
	public long freshnessWindowMs;
	public final Map callbacks;
	public int freeTimeoutMinutes;
	public Integer confirmMinutes;
	private String[] alertTones;
	public boolean newRecordProtocol;
	private Integer gpsIntervalMs;
	public User currentUser;
	private Map banFlags;
	public List pendingIntents;
	public int selectedProfileId;
	public List profiles;
	public SparseArray profilesById;
	private boolean debugMode;
	private boolean orderActive;
	boolean started;
	private final Runnable locationRetryTask;

	public void broadcastProfileState() {
		// The profile can be changed only when more than one profile exists.
		boolean changeEnabled = profiles.size() > 1;
		int profileId = selectedProfileId;
		Profile profile;
		String profileName;
		// An id of 0 or below means no profile is selected. An id missing from profilesById also
		// yields a null profile and name.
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
		stateBroadcaster.send("SkatServiceState", 3, bundle, true);
		broadcastState();
	}

	public void sendToServer(String command) {
		SkatSession session = this.connection2;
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
		if (order.getStatus() != null) {
			status = order.getStatus();
		} else {
			status = 0;
		}
		// A null status is treated as 0, so such an order still counts as active.
		if (status != 5 && status != 1) {
			return order;
		}
		return null;
	}

	/**
	 * The callbacks run on the handler's thread. The satellite list is copied before it is passed
	 * on.
	 */
	void sendSnapshot(final LocationCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onGpsStatus(SkatService.this.isActive(), SkatService.getLastCode(SkatService.this),
							SkatService.getLastId(SkatService.this));
					callback.onSatellitesUpdated(new ArrayList<>(SkatService.getLastWarning(SkatService.this)));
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
					callback.onGpsStatus(SkatService.this.isActive(), SkatService.getLastCode(SkatService.this),
							SkatService.getLastId(SkatService.this));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getOrderCount() {
		// At most one active order plus everything in the queue.
		return getActiveOrderCount() + dataStore.orders.getQueue().size();
	}

	public void changeRate(Integer rate) {
		// This takes the same lock that onCreate holds while restoring the saved order. The state
		// is written to file before the server is told, and nothing is sent without an active
		// order. Example message: "$CHRATE;42;3".
		synchronized (orderHolder) {
			if (isOrderActive()) {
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
		// Last-known lookups run only with a location permission granted. The fallback order is
		// lastLocation, then previousLocation, then last known gps, then last known network.
		if (location == null && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
				|| ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
			location = connection.getLastKnown("gps");
		}
		if (location == null && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
				|| ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
			location = connection.getLastKnown("network");
		}
		if (location == null) {
			Logger.debug("skat", "Location unknown");
		} else {
			Logger.debug("skat", "Location: " + location.toString());
		}
		List clipedProfiles = new ArrayList<>(profiles);
		for (Profile profile : (List<Profile>) clipedProfiles) {
			Location profileCoords = new Location("");
			profileCoords.setLatitude(profile.getLatitude());
			profileCoords.setLongitude(profile.getLongitude());
			profile.setDistance(location != null ? Double.valueOf(location.distanceTo(profileCoords)) : null);
		}
		// Profiles with no distance sort first. When the location is unknown every distance is
		// null, so the stable sort keeps the original order.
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

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		prefs = App.getPreferences(this);
		LocaleUtil.apply(this, prefs.getString("locale", LocaleUtil.getDefault(this)));
		super.onCreate();
		ContextUtil.init(this);
		Logger.debug("SkatService", "SkatService onCreate");
		ForegroundNotifier.show(this);
		initEnvironment();
		connection = LocationSources.create(this, this);
		commandChannel = new GnssStatusMonitor(this, this);
		soundPlayer = new SoundPlayer(this);
		stateBroadcaster = new StateBroadcaster();
		notifier = new GpsController(this, stateBroadcaster, soundPlayer);
		setGpsMode(0);
		notStartedNotificator = new TaximeterNotStartedNotificator(this, stateBroadcaster, soundPlayer);
		try {
			// Level 1 is PowerManager.PARTIAL_WAKE_LOCK. A failure here is only logged, and
			// onDestroy catches any error when releasing.
			wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(1, "skat:gps_service");
			wakeLock.acquire();
		} catch (Exception e) {
			Logger.warning("SkatService", "Wake lock error");
		}
		dataStore = DataStore.getInstance(getApplicationContext());
		geocoder = new Geocoder(getBaseContext(), Locale.ENGLISH);
		fixTask = new LocationAddressTask();
		orderFlow = new CompletedOrderStore(this, dataStore);
		this.chatNotifier = new ChatManager(this);
		initPreferenceListener();
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// "0" marks that no id is stored. A random UUID is then generated and persisted, so later
		// starts reuse it.
		deviceUuid = prefs.getString("uuid", "0");
		if (deviceUuid.equals("0")) {
			Logger.debug("skat",
					"\u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043d\u0435\u0442, \u0441\u043e\u0437\u0434\u0430\u0435\u043c");
			deviceUuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("uuid", deviceUuid);
			editor.apply();
		}
		// Integer.valueOf throws NumberFormatException if the stored value is not a number. The
		// default is 10.
		freeTimeoutMinutes = Integer.valueOf(prefs.getString("free_timeout", "10"));
		// Only the exact string "1" enables this. Any other value, including a missing key, leaves
		// it off.
		newRecordProtocol = prefs.getString("new_resord_protocol", "0").equals("1");
		Logger.debug("skat",
				"\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 UUID "
				+ deviceUuid);
		Logger.debug("skat",
				"\u0418\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
		taximeter = new TaximeterController(this);
		orderHolder = new OrderStateController(this, dataStore);
		// The taximeter state is restored before the taximeter is started, and it is started only
		// for status 4.
		synchronized (orderHolder) {
			if (isOrderActive()) {
				Logger.debug("skat",
						String.format("\u0411\u044b\u043b \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d \u0437\u0430\u043a\u0430\u0437 %s. \u0421\u0442\u0430\u0442\u0443\u0441 %d",
						orderHolder.currentOrder.getId(), orderHolder.currentOrder.getStatus()));
				activeOrderIndex = orderHolder.orderIndex;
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
		loadParkings();
		// A failed load sets a flag instead of aborting creation. The static ratesKey is
		// overwritten only on success, so an earlier value stays otherwise.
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
		loadSettings();
		loadBans();
		loadProfiles();
		Logger.debug("skat",
				"\u0418\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0441\u043b\u0443\u0436\u0431\u044b \u0437\u0430\u043a\u0430\u0437\u0430");
		homeModeManager = new HomeModeManager(this);
		orderDispatcher = new OrderOnTheRunManager(this, dataStore);
		messageSound = new MessageSound(this, soundPlayer);
		initReceivers();
		// The preference is in seconds, so "30" becomes 30000 ms. The timer first fires after one
		// interval and then repeats at that interval.
		gpsIntervalMs = Integer.parseInt(prefs.getString("gps_interval", "30")) * 1000;
		timer = new Timer();
		timer.schedule(new GpsTimerTask(), gpsIntervalMs.intValue(), gpsIntervalMs.intValue());
		ForegroundNotifier.show(this);
		dataStore2 = new AlarmController(this);
		SocketClient.register(this, this);
		onConnectivityChanged();
		stateBroadcaster.register("SkatServiceState", 3, new ResultReceiver(new Handler(getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				for (RegionsCallback listener : (ArrayList<RegionsCallback>) SkatService.this.chatListeners.begin()) {
					try {
						listener.onRegions(SkatService.getBinder(SkatService.this).getFavorites());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SkatService.this.chatListeners.finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		SocketClient.unregister(this);
		super.onDestroy();
		handler.removeCallbacks(satelliteRunnable);
		handler.removeCallbacks(gpsTimeoutRunnable);
		handler.removeCallbacks(locationRetryTask);
		try {
			unregisterReceiver(providersReceiver);
		} catch (IllegalArgumentException e) {
			// Приёмник мог быть не зарегистрирован.
		}
		commandChannel.stop();
		connection.stop();
		disconnect();
		timer.cancel();
		taximeter.stop();
		orderHolder.destroy();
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
		// Filter order matters. Mock fixes are dropped first, then stale ones. Network fixes, and
		// fused fixes with no accuracy or accuracy worse than 100 m, are kept only as
		// previousLocation for distance sorting and never become lastLocation.
		if (location.isFromMockProvider()) {
			Logger.debug("SkatService", "Ignoring mock location");
			Toast.makeText(getApplicationContext(), su.zenlebex.client.R.string.fake_coord_ignored, 0).show();
			return;
		}
		if (GpsUtils.getAge(location) > getMaxLocationAge()) {
			Logger.debug("SkatService", "Ignoring stale location from " + location.getProvider());
			return;
		}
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
		// && binds tighter than ||, so a gps fix always counts here, while a fused fix counts only
		// when the GPS provider is enabled.
		if (location.getProvider().equals("gps") || location.getProvider().equals("fused") && GpsUtils.isGpsEnabled(this)) {
			// This stores the elapsed-realtime moment the fix was taken rather than when it
			// arrived. For example, with elapsedRealtime 100000 ms and age 2000 ms it stores
			// 98000.
			lastFixOffset = SystemClock.elapsedRealtime() - GpsUtils.getAge(location);
			// Перезапускаем ожидание следующей точки GPS.
			handler.removeCallbacks(gpsTimeoutRunnable);
			// Each counted fix pushes the timeout another 15 s ahead, so it fires only after 15 s
			// with no counted fix.
			handler.postDelayed(gpsTimeoutRunnable, 15000L);
			if (!isActive()) {
				setActive(true);
			}
		}
		lastLocation = location;
		// An AsyncTask can be executed only once. The PENDING check keeps later fixes from calling
		// execute again on the same task.
		if (fixTask.getStatus() == AsyncTask.Status.PENDING) {
			fixTask.execute(new Location[]{lastLocation});
		}
		refreshStatus(false);
		if (isActive()) {
			// Every begin() is matched by finish() after the loop. Each listener call is caught on
			// its own, so one failing listener neither stops the rest nor skips finish().
			for (LocationCallback listener : (ArrayList<LocationCallback>) connectionListeners.begin()) {
				try {
					listener.onLocationChanged(lastLocation.getLatitude(), lastLocation.getLongitude(),
							lastLocation.hasBearing() ? lastLocation.getBearing() : -1.0F, lastLocation.getSpeed(),
							lastLocation.getAccuracy());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			connectionListeners.finish();
			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", lastLocation.getLatitude());
			bundle.putDouble("longitude", lastLocation.getLongitude());
			bundle.putDouble("bearing", lastLocation.hasBearing() ? lastLocation.getBearing() : -1.0);
			bundle.putDouble("speed", lastLocation.getSpeed());
			stateBroadcaster.send("SkatServiceState", 7, bundle, true);
		}
		// The taximeter is told the GPS state on every accepted fix, even when the service is
		// inactive and listeners were skipped.
		taximeter.setGpsActive(isActive());
		if (taximeter.isRunning()) {
			taximeter.onLocation(location);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The started flag makes repeated starts no-ops, so receivers and sources are registered
		// only once.
		if (!started) {
			started = true;
			super.onStart(intent, startId);
			updateNotification(1);
			startForegroundMode();
			startWatchdogs();
			commandChannel.start();
			connection.start(1000L);
			gpsEnabled = GpsUtils.isGpsEnabled(this);
			// Flag 4 is ContextCompat.RECEIVER_NOT_EXPORTED. This is the only registration, which
			// is why onDestroy tolerates an unregistered receiver.
			ContextCompat.registerReceiver(this, providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), 4);
			if (prefs.contains("mainServer")) {
				FirebaseCrashlytics.getInstance().setCustomKey("server", prefs.getString("mainServer", ""));
				FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", prefs.getString("reservServer", ""));
			}
			// With asklogin off the service connects only if mainServer is set. Only with asklogin
			// on is state 12 broadcast.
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
			stateBroadcaster.send("SkatServiceState", 12, null, true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ForegroundNotifier.show(this);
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
		if (connection2 == null) {
			return null;
		}
		String requestId;
		if (withId) {
			requestId = commandCounter.next(command);
		} else {
			requestId = "";
		}
		// The parts are sent in the order id, command, data. Without withId the id slot is an
		// empty string and no counter value is used.
		List parts = new ArrayList<>();
		parts.add(requestId);
		parts.add(command);
		parts.add(data);
		connection2.sendCommand("", (String[]) parts.toArray(new String[0]));
		return requestId;
	}

	/**
	 * Keys not listed below get empty text. Short mode drops them, but detailed mode still adds an
	 * entry for them. Example: "balance" with details "-500" gives the balance text followed by ":
	 * -500".
	 */
	public List buildBanList(boolean detailed) {
		List reasons = new ArrayList<>();
		for (String key : (Set<String>) banFlags.keySet()) {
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
			String details = (String) banFlags.get(key);
			if (!StringUtils.isEmpty(details)) {
				// Admin details go on their own line after the heading instead of being joined
				// with ": ".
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
	 * Requires an open session, since connection2 is not checked for null here.
	 */
	public void sendRequest(String command, String data, CommandCallback callback) {
		connection2.request(command, data, callback);
	}

	public User getUser() {
		// The user is parsed from preferences once and then cached. A missing or empty value
		// leaves it null, so the next call tries again.
		if (currentUser == null) {
			String json = prefs.getString("user", null);
			if (!StringUtils.isEmpty(json)) {
				currentUser = new User(json);
			}
		}
		return currentUser;
	}

	/**
	 * Requires an open session, since connection2 is not checked for null here.
	 */
	public void sendJsonRequest(String command, JSONObject data, long timeout, CommandCallback callback) {
		connection2.requestJson(command, data, timeout, callback);
	}
}
