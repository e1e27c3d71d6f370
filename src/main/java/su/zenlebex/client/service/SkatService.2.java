package su.zenlebex.client.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import alarm.AlarmController;
import channel.CommandChannel;
import channel.Connection;
import chat.ChatNotifier;
import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import database.DataStore;
import gps.GpsController;
import fare.TaximeterController;
import records.ChatMessageRecord;
import records.OrderRecord;
import skat.link.SkatSession;
import app.prefs.SettingsReader;
import sound.SoundPlayer;
import state.StateBroadcaster;
import app.orders.OrderStatusChecks;
import app.support.CredentialUtil;
import support.TimeUtils;
import app.support.Logger;
import app.support.SocketClient;
import support.StringUtils;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client.R;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMember;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Client;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.PriorityLevel;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.SkatCommand;
import su.zenlebex.client.model.User;
import su.zenlebex.client.service.connection.SkatException;

public class SkatService extends Service implements CommandChannel.Listener, Connection.Listener, SocketClient.Listener {

	public static String ratesKey;
	public DataStore dataStore;
	public SharedPreferences prefs;
	private boolean stopping;
	private Geocoder geocoder;
	public OrderStateController orderHolder;
	public String deviceId;
	protected boolean settingsRequested;
	private Toast toast;
	public OrderOnTheRunManager orderDispatcher;
	protected boolean initialized;
	protected Integer currentOrderStatus;
	private String pendingState;
	private Double speedAccuracy;
	private CommandChannel commandChannel;
	public ChatEventDispatcher chatNotifier;
	private Connection connection;
	public HomeModeManager connectionBuilder;
	public SkatSession connection2;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
	public Location lastLocation;
	private Location previousLocation;
	private PowerManager.WakeLock wakeLock;
	private long lastTrackTime;
	public AlarmController dataStore2;
	public GpsController gpsController;
	public StateBroadcaster locationProvider;
	public Version appVersion;
	public TaximeterNotStartedNotificator notStartedNotificator;
	public TaximeterController taximeter;
	public SoundPlayer soundPlayer;
	public OrderLog orderFlow;
	public int state = 1;
	private boolean destroyed = false;
	private long lastPingTime = 0L;
	private int lastRegionId = -1;
	private int lastPosition = -1;
	private List regions = Collections.EMPTY_LIST;
	public final SkatBroadcaster orderListeners = new SkatBroadcaster();
	public final SkatBroadcaster connectionListeners = new SkatBroadcaster();
	public final SkatBroadcaster regionListeners = new SkatBroadcaster();
	public final SkatBroadcaster carListeners = new SkatBroadcaster();
	public final SkatBroadcaster freeOrderListeners = new SkatBroadcaster();
	public final SkatBroadcaster dispatchListeners = new SkatBroadcaster();
	public final SkatBroadcaster messageListeners = new SkatBroadcaster();
	public final SkatBroadcaster errorListeners = new SkatBroadcaster();
	public final SkatBroadcaster promisedPaymentListeners = new SkatBroadcaster();
	public final SkatBroadcaster paymentListeners = new SkatBroadcaster();
	public final SkatBroadcaster orderCheckListeners = new SkatBroadcaster();
	public Handler handler = new Handler();
	private final Runnable pingRunnable;
	public boolean regionsRequested;
	protected boolean smsTemplatesRequested;
	protected boolean bound;
	protected boolean polygonsRequested;
	protected boolean extrasDirty;
	public List<String> smsTemplates;
	private final Map cache;
	public boolean hasUpdates;
	protected int activeOrderIndex;
	private AtomicBoolean connected;
	public AtomicBoolean connectionRequired;
	private int reconnectAttempts;
	public int adsCount;
	public RemoteCallbackList callbacks;
	public boolean orderRequested;
	public int adsTotal;
	public boolean bonusFlag;
	public int prepaidTime;
	public ResultCallback clientConfig;
	public List<String> banReasons;
	public boolean hasOrderAlert;
	public boolean orderActive;
	public Integer currentUserId;
	public final Map<Integer, LabeledRange> regionsById;
	public Integer confirmedOrderId;
	public Integer lastPosY;
	public int waitingMinutes;
	public Integer confirmMinutes;
	private String[] booleanSettings;
	public boolean newRecordProtocol;
	private final List userCallbacks;
	private Date lastActivityDate;
	private int errorCount;
	private Integer pendingOrderId;
	public User user;
	private Map extraParams;
	public boolean banned;
	public List<Intent> pendingIntents;
	public int activeProfileIndex;
	public List<Profile> profiles;
	public SparseArray<Profile> profilesById;
	private boolean receiverRegistered;
	private boolean debugMode;
	boolean notificationShown;

	/**
	 * Installs the handler for every server command on connection2, so connection2 must be set
	 * before this runs.
	 */
	private void registerCommandListener() {

		// Applies each command to local state, stores and listeners, and then forwards it to the
		// remote CommandCallbacks.
		CommandHandler commandHandler = new CommandHandler() {

			/**
			 * Handles commands received from the server.
			 * @param command the received command
			 */
			private void dispatch(SkatCommand command) throws RemoteException {


				// Command names are checked by separate if statements, not else-if, so every
				// command passes every test. A return inside any block ends the whole dispatch,
				// including the forwarding at the end.
				if (command.isCommand("SERVERINFO")) {
					// Both values are reset before parsing. A missing or malformed payload then
					// leaves appVersion null and banReasons empty, not holding the previous
					// server's data.
					appVersion = null;
					banReasons.clear();

					try {
						JSONObject info = new JSONObject(command.getArgs().get(0));
						String verString = info.getString("version");
						FirebaseCrashlytics.getInstance().setCustomKey("server_version", verString);
						try {
							// A version that fails to parse only leaves appVersion null; the
							// feature list is still read.
							appVersion = Version.g(verString);
						} catch (ParseException e) {
							Logger.error("skat", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0435\u0440\u0441\u0438\u044e \u0441\u0435\u0440\u0432\u0435\u0440\u0430 " + verString);
						}
						JSONArray features = info.getJSONArray("features");
						FirebaseCrashlytics.getInstance().setCustomKey("server_features", features.toString());
						for (int i = 0; i < features.length(); i++) {
							// banReasons receives the server's "features" array, one entry per
							// element.
							banReasons.add(features.getString(i));
						}
					} catch (JSONException e) {
						Logger.error("skat", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
					}
				}

				if (command.isCommand("PROFILESTATUS") || command.isCommand("GETPROFILESTATUS")) {
					String json = command.getArgs().get(0);
					try {
						JSONObject response = new JSONObject(json);
						// The "active" value is later used as a key into profilesById, so it must
						// match a profile id; -1 means no active profile.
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
						// A missing or unknown active id gives a null profile. The broadcast then
						// carries null for both the profile and its name.
						Profile active = (Profile) profilesById.get(activeProfileIndex);
						String activeName = activeProfileIndex != -1 && active != null ? active.getName() : null;
						// Profile switching is offered only when more than one profile is
						// available.
						boolean enabled = profiles.size() > 1;
						Bundle args = new Bundle();
						args.putString("profile", active != null ? active.toJson().toString() : null);
						args.putString("profileName", activeName);
						args.putBoolean("profileChangeEnabled", enabled);
						locationProvider.broadcast("SkatServiceState", 3, args, true);
						sendToServer("$RGNS");

					} catch (JSONException e) {
						Logger.error("skat", "Unable to retrieve profile data");
					}
				}
				if (command.isCommand("SID")) {
					connection2.markActivity();
					// State 3 is used on a secondary link and 2 otherwise.
					setState(connection2.isSecondary() ? 3 : 2);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sid", command.getArgs().get(0));
					editor.apply();
					synchronized (orderHolder) {
						// A driver-created order that the server has not registered yet is sent
						// again with the current tariff id, so each new session registers it.
						if (hasActiveOrder() && orderHolder.order.isDriverOrder() && !orderHolder.order.isRegistered()) {
							sendToServer(
									"$DORD;" +
											String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", taximeter.getTariffId())
							);
						}
					}

					hasUpdates = true;

					Bundle args = new Bundle();
					args.putString("sessionId", command.getArgs().get(0));
					locationProvider.broadcast("SkatServiceState", 8, args, true);
					SkatService.getGpsListener(SkatService.this).restart();

					Logger.info("skat", "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");

					if (smsTemplatesRequested) {
						sendToServer("$GETSMSTMPLTS");
					}
					sendWithLog("GETPROFILESTATUS", "");
					if (regionsRequested) {
						Logger.info("skat", "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
						sendToServer("$GETRGNS");
					}
					if (bound) {
						Logger.info("skat", "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
						sendToServer("$GETRTS");
					}
					// Order times and settings are requested only while their preference is still
					// empty, so a stored value suppresses the request on later sessions.
					if (StringUtils.isEmpty(prefs.getString("orderTimeChoose", ""))) {
						sendToServer("$GETORDERTIMES");
					}
					if (initialized) {
						sendToServer("$GETRATEREGIONS");
					}
					if (prefs.getString("ping_timeout", "").equals(""))
						sendToServer("$GETSETTINGS");

					sendToServer("$RGNS");
					sendToServer("$BLNC");
					sendToServer("$GETADS");
					sendToServer("$BONUSACCOUNT");
					sendToServer("$GETBUSYSTATE");
					sendToServer("$GETPREPAIDDATE");

					if (extrasDirty) {
						sendToServer("$GETEXTRAS");
					}

					if (polygonsRequested) {
						connection2.sendRaw("$GETPOLYGONS");
					}

					orderFlow.requestUpdates();
					Integer activeOrderId = orderHolder.getOrderId();
					if (activeOrderId != null) {
						sendToServer("$GETORDSTATUS;" + activeOrderId);
						// A rate change is reported only for a running, non-fixed-price rate with
						// standing enabled.
						if (taximeter.isRunning() && taximeter.getRate() != null && !taximeter.getRate().isFixedPrice() && taximeter.getRate().isStandingEnabled())
							sendToServer(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", activeOrderId, taximeter.getTariffId()));
					}

					// Chat history is requested for every attached order in the store.
					for (OrderRecord record : (List<OrderRecord>) dataStore.orderStore.getAttached()) {
						sendToServer(String.format("$CHATHISTORY;%s;%s", record.id, "order"));
					}

					List<OrderRecord> or = dataStore.orderStore.getUnregistered();
					Logger.info("skat", "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: " + or.size());
					if (or.size() > 0) {
						List s = new ArrayList();
						// The JSON form is used only when the server advertises "cmd.dordsjson";
						// otherwise the older pipe-separated form is sent.
						if (isSubscribed("cmd.dordsjson")) {
							try {
								JSONArray arr = new JSONArray();
								for (OrderRecord r : or) {
									JSONObject a = new JSONObject();
									a.put("fare", r.meter.fare);
									a.put("distance", r.distance);
									if(r.meter.tariffId != null) {
										JSONObject tariff = new JSONObject();
										tariff.put("id", r.meter.tariffId);
										a.put("tariff", tariff);
									}
									JSONObject time = new JSONObject();
									time.put("standing", r.standing);
									time.put("registered", StringUtils.formatDate(r.registeredAt));
									a.put("time", time);
									JSONObject order = new JSONObject();
									order.put("attributes", a);
									arr.put(order);
								}

								sendToServer("$DORDSJSON;" + arr.toString());
							} catch (JSONException e) {
								e.printStackTrace();
								Logger.info("skat", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON \u0441 \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u0437\u0430\u043a\u0430\u0437\u0430\u043c\u0438");
							}
						} else {
							for (OrderRecord record : or) {
								// Each entry is seconds|fare|distance|standing. For example,
								// registeredAt 5000 ms, fare 12.345, distance 800 and standing 60
								// give "5|12.35|800|60". No Locale is given, so the fare's decimal
								// separator follows the device default.
								s.add(String.format("%s|%.2f|%d|%d", record.registeredAt.getTime() / 1000, record.meter.fare, record.distance, record.standing));
							}
							sendToServer("$DORDS;" + Joiner.on(';').join(s));
						}
					}
					// Intents that arrived before the session existed are replayed only after
					// onSessionReady and then cleared, so each runs once.
					onSessionReady();
					if (pendingIntents != null && pendingIntents.size() > 0) {
						for (Intent intent : pendingIntents) {
							handleIntent(intent);
						}
						pendingIntents.clear();
					}

				}
				if (command.isCommand("KICK")) {
					Logger.info("skat", "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");
					// The old link is always dropped. A new connection is tried only while
					// connectionRequired is set, and a failed attempt is only printed.
					connection2.disconnect();
					if (connectionRequired.get()) {
						try {
							connection2.tryConnect();
						} catch (SkatException e) {
							e.printStackTrace();
						}
					} else {
						Logger.info("skat", "Connection is not required");
					}
				}
				if (command.isCommand("PREPAIDTIME")) {
					SkatService.setLocationGapFlagFor(SkatService.this, false);
					prepaidTime = Integer.parseInt(((String) command.getArgs().get(0)));
					List<StatusCallback> mClients = (ArrayList<StatusCallback>) orderListeners.begin();
					for (StatusCallback callback : mClients) {
						try {
							callback.onPrepaidTime(prepaidTime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					orderListeners.finish();
				}
				if (command.isCommand("REQUEST_SESSION_INIT")) {
					// The three values are reset first, so an argument-less request clears any
					// earlier state. A first argument without a second one makes get(1) throw.
					SkatService.setPendingStateFor(SkatService.this, "");
					SkatService.setSpeedAccuracyFor(SkatService.this, 0.0);
					SkatService.setLastResponseFor(SkatService.this, null);
					if (command.getArgs().size() > 0) {
						SkatService.setPendingStateFor(SkatService.this, (String) command.getArgs().get(0));
						SkatService.setSpeedAccuracyFor(SkatService.this, Double.valueOf((String) command.getArgs().get(1)));
					}
					if (command.getArgs().size() > 2) {
						String json = command.getArgs().get(2);
						try {
							SkatService.setLastResponseFor(SkatService.this, new JSONObject(json));
						} catch (JSONException e) {
							Logger.error("skat", "Unable to retrieve profile data");
						}
					}
					startSessionInit();
				}
				if (command.isCommand("EXTRAS")) {
					Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");
					SkatService.setStatusMessage(SkatService.this, command.getArgs().get(0));
					loadExtrasFromJson(SkatService.getStatusMessage(SkatService.this));
					OutputStream out = null;
					// The flag is cleared before the write, so a failed write does not cause the
					// extras to be requested again.
					extrasDirty = false;
					try {
						// MODE_PRIVATE replaces the whole file, so only the latest payload is
						// kept.
						out = new BufferedOutputStream(openFileOutput("extras", MODE_PRIVATE));
						out.write(SkatService.getStatusMessage(SkatService.this).getBytes("UTF-8"));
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
					// The polygons are reloaded from the file just written, then the orders are
					// refreshed against them.
					loadPolygons();
					refreshOrders(false);
				}
				if (command.isCommand("BINDOK")) {
					Logger.info("skat", "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
					final int id = Integer.parseInt(command.getArgs().get(0));
					Order order = dataStore.orderStore.findOrder(id);
					if (order != null) {
						order.setActual(true);
						order.setAccepted(true);
						order.setStatus(2);
						// The saved instance returned by the store is what gets passed on.
						order = (Order) dataStore.orderStore.save(order);
						updateOrder(order, false);
					}

				}
				if (command.isCommand("BUSYSTATE")) {
					// Any first argument other than "0" counts as busy.
					boolean busy = !command.getArgs().get(0).equals("0");
					boolean systemBusy = false;
					if (command.getArgs().size() > 1) {
						try {
							JSONArray orderArray = new JSONArray(command.getArgs().get(1));
							// The order array is compared with the driver's own share. When busy,
							// one entry is the driver's, so only a second entry marks the system
							// busy. When not busy, any entry does. For example, busy with 2
							// entries gives true; busy with 1 gives false; not busy with 1 gives
							// true.
							if (orderArray.length() > (busy ? 1 : 0))
								systemBusy = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					Bundle args = new Bundle();
					args.putBoolean("isBusy", busy);
					args.putBoolean("isSystemBusy", systemBusy);
					locationProvider.broadcast("SkatServiceState", 1, args, true);
				}

				if (command.isCommand("RGNSLST")) {
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(openFileOutput("regions", MODE_PRIVATE));
						for (int i = 0; i < command.getArgs().size(); i++) {
							String s;
							// A line without a comma gets its 1-based position as id. For example,
							// arguments ["A", "7,B"] are written as "1,A" and "7,B".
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
					// Regions are reloaded from the file just written, and then the taximeter's
					// copy is reloaded as well.
					SkatService.loadRegionsFor(SkatService.this);
					taximeter.regions.reload();
				}

				if (command.isCommand("ORDONRUNJSON")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
					try {
						final Order order = new Order(command.getArgs().get(0));
						order.setActual(true);
						registerOrder(order);
						boolean standing = false;
						if (command.getArgs().size() > 1) {
							// Only "1" marks the order as standing.
							standing = command.getArgs().get(1).equals("1");
						}
						Logger.info("SkatService", "\u041f\u0440\u0438\u0448\u0435\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
						// The record is saved before the offer is made, so the order exists in the
						// store when orderDispatcher handles it.
						dataStore.orderStore.saveRecord(order.record);
						orderDispatcher.offer(order, standing);
					} catch (Exception e) {
						Logger.error("skat", "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
					}
				}

				if (command.isCommand("ORDJSON")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");

					Order order;
					orderRequested = false;

					synchronized (orderHolder) {
						order = new Order(command.getArgs().get(0));
						order.setActual(true);
						// An incoming order is accepted only when no order is active, or when the
						// active order is pending and has the same id. Every other case is
						// rejected as busy.
						if (hasActiveOrder() && (!orderHolder.order.isPending() || !order.getId().equals(orderHolder.order.getId()))) {
							Logger.info("skat", "Order is active. Ignoring");
							if (lastLocation != null) {
								// Longitude precedes latitude. Locale.ENGLISH keeps '.' as the
								// decimal separator on every device.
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
							// The user is told and an exception is recorded only when the held
							// order was still pending, which here means it has a different id.
							if(orderHolder.order.isPending()) {
								notifyUser(102, String.format(getString(R.string.already_on_order), order.getId(), orderHolder.order.getId()));
								FirebaseCrashlytics.getInstance().recordException(
										new Exception(String.format(Locale.ENGLISH, "Bookings. Reject %d. Already on %d", order.getId(), orderHolder.order.getId()))
								);
							}


						} else {
							// The holder is reset before the new order is saved and accepted.
							orderHolder.reset();
							dataStore.orderStore.saveRecord(order.record);
							acceptOrder(order);
						}
					}
				}

				if (command.isCommand("ORDCH")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					Logger.info("SkatService", String.format(Locale.US, "\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435", id));
					Order executeOrder = dataStore.orderStore.findOrder(id);
					if (executeOrder != null) {
						Order updatedOrder = new Order(command.getArgs().get(1));
						// The paid flag comes from the server's copy, before any local field is
						// merged into it.
						boolean isPaid = updatedOrder.isPaid();
						updatedOrder.setActual(true);
						// The server's copy keeps the local accepted flag and the local timestamps
						// wherever its own are missing.
						updatedOrder.setAccepted(executeOrder.isAccepted());
						if (updatedOrder.getStatus() == null) {
							updatedOrder.setStatus(executeOrder.getStatus());
						} else if(executeOrder.getStatus() != null && (executeOrder.getStatus() == 4 || OrderStatusChecks.isLockedStatus(executeOrder.getStatus()))){
							updatedOrder.setStatus(executeOrder.getStatus());
						}
						if (updatedOrder.getAcceptedAt() == null) {
							updatedOrder.setAcceptedAt(executeOrder.getAcceptedAt());
						}
						if (updatedOrder.getArrivalNotifiedAt() == null) {
							updatedOrder.setArrivalNotifiedAt(executeOrder.getArrivalNotifiedAt());
						}
						if (updatedOrder.getArrivedAt() == null) {
							updatedOrder.setArrivedAt(executeOrder.getArrivedAt());
						}
						if(updatedOrder.hasRate() && updatedOrder.getRate().isStandingEnabled() && updatedOrder.getRate().isFixedPrice() ) {
							// For a fixed-price rate with standing enabled, the standing rate is
							// looked up by the rate's own tariff id.
							updatedOrder.getRate().setStandingRate(taximeter.getRateById(updatedOrder.getRate().getTariffId()));
						}
						synchronized (orderHolder) {
							// The taximeter and holder are changed only when the update is for the
							// held order. Other orders are only announced.
							if (orderHolder.order != null && updatedOrder.getId().equals(orderHolder.order.getId())) {
								taximeter.setOrder(updatedOrder);
								orderHolder.update(updatedOrder);
								if(updatedOrder.hasRate())
									taximeter.setFixedRate(updatedOrder.getRate());
								if(updatedOrder.hasExtras()){
									taximeter.setExtras(updatedOrder.getExtras());
								}
								if(isPaid)
									soundPlayer.play("sound:order:changed");

							}
						}
						notifyOrderUpdated(updatedOrder);
					}
				}

				if (command.isCommand("EXCHANGEORDERDETAILS")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");
					// Duplicate detection is keyed on the whole JSON argument.
					if(!orderFlow.isDuplicate(command.getArgs().get(0))){
						synchronized (orderHolder) {
							try {

								String info = command.getArgs().get(0);
								JSONObject json = new JSONObject(info);
								Order order;
								// A missing "orderId" throws JSONException, which is caught below,
								// so nothing is changed.
								if(hasActiveOrder() && orderHolder.order.getId().equals(json.getInt("orderId"))){
									order = orderHolder.order;
								} else {
									order = null;
								}

								if (order == null) {
									order = dataStore.orderStore.findOrder(json.getInt("orderId"));
								}
								if (order != null) {
									order.updateFrom(json);
									order.setActual(true);
									if(hasActiveOrder()) {
										// While another order is active, the details are stored
										// only. The return skips the notifications and the
										// forwarding to remote callbacks.
										if(!orderHolder.order.getId().equals(order.getId())){
											dataStore.orderStore.saveRecord(order.record);
											return;
										}

										// The status must be non-null here, because comparing an
										// Integer with an int unboxes it.
										if (order.getStatus() == 10) {
											orderHolder.startCountdown();
										}
										if (order.getStatus() == 3 || order.getStatus() == 11) {
											// The waiting time is in minutes and the countdown in
											// seconds. For example, 5 minutes restarts it at 300.
											orderHolder.restartCountdown(order.getRate().getWaitingMinutes() * 60, true);
											if(order.getStatus() == 11) {
												orderHolder.startCountdown();
											}
										}

									} else{

										handleOrder(order, true);
									}
									orderHolder.save();
									waitingMinutes = taximeter.getWaitingMinutes();
									if(!order.hasRate())
										order.setRate(taximeter.getRate());
									notifyOrderUpdated(order);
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

				if (command.isCommand("ORDDETAILS")) {
					Logger.info("skat", "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
					Integer id = Integer.valueOf(command.getArgs().get(0));
					// Duplicate detection is keyed only on the order id argument.
					if(!orderFlow.isDuplicate(command.getArgs().get(0))){
						synchronized (orderHolder) {
							Order order;
							if(hasActiveOrder() && orderHolder.order.getId().equals(id)){
								order = orderHolder.order;

							} else {
								order = null;
							}
							if (order == null) {
								order = dataStore.orderStore.findOrder(id);
							}
							if (order != null) {
								order.setActual(true);
								Logger.info("skat", "\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432: " + command.getArgs().size());
								String tarif = command.getArgs().get(1);
								String extra = "";
								String comment = "";
								// Argument positions are fixed: 1 tariff, 2 and 3 source address
								// and code, 4 and 5 destination address and code, 6 phone, 7
								// comment. Optional positions follow from 8 on.
								if (command.getArgs().size() > 6) {
									extra = command.getArgs().get(6);
								}
								if (command.getArgs().size() > 7) {
									comment = command.getArgs().get(7);
								}
								order.setComment(comment);
								Client client = order.getClient();
								if (client == null)
									client = new Client();
								client.setPhone(extra);
								order.setClient(client);
								String source = command.getArgs().get(2);
								String sourceCode = command.getArgs().get(3);
								Place src = order.getSource();
								if (src == null) {
									src = new Place();
								}
								src.setAddress(source);
								src.setCode(sourceCode);
								String destination = command.getArgs().get(4);
								String destinationCode = command.getArgs().get(5);
								Place dst = order.getDestination();
								if (dst == null) {
									dst = new Place();
								}
								dst.setAddress(destination);
								dst.setCode(destinationCode);
								if (command.getArgs().size() > 8) {
									// The count check guards only index 8; index 9 must be present
									// too, or get throws.
									src.setLat(Double.parseDouble(command.getArgs().get(8)));
									src.setLng(Double.parseDouble(command.getArgs().get(9)));
								} else {
									// Missing coordinates become 0.0 here, not null as in RESORD.
									src.setLat(0.0);
									src.setLng(0.0);
								}
								if (command.getArgs().size() > 10) {
									dst.setLat(Double.parseDouble(command.getArgs().get(10)));
									dst.setLng(Double.parseDouble(command.getArgs().get(11)));
								} else {
									dst.setLat(0.0);
									dst.setLng(0.0);
								}

								if (command.getArgs().size() > 12) {
									order.setPrepaid(Boolean.parseBoolean(command.getArgs().get(12)));
								}
								if (command.getArgs().size() > 13) {
									order.setDescription((String) command.getArgs().get(13));
								}
								if (command.getArgs().size() > 15) {
									src.setDetails((String) command.getArgs().get(15));
								}
								if (command.getArgs().size() > 16) {
									dst.setDetails((String) command.getArgs().get(16));
								}
								if (command.getArgs().size() > 17) {
									if (!StringUtils.isEmpty(command.getArgs().get(17))) {
										// A trailing '%' makes the value a percentage. For
										// example, "15%" sets markup percent 15, while "40" sets a
										// fixed markup of 40.
										if (command.getArgs().get(17).endsWith("%")) {
											src.setMarkupPercent(new BigDecimal(command.getArgs().get(17).substring(0, command.getArgs().get(17).length() - 1)));
										} else {
											src.setMarkup(new BigDecimal(command.getArgs().get(17)));
										}
									}
								}

								if (command.getArgs().size() > 18) {
									if (!StringUtils.isEmpty(command.getArgs().get(18))) {
										if (command.getArgs().get(18).endsWith("%")) {
											dst.setMarkupPercent(new BigDecimal(command.getArgs().get(18).substring(0, command.getArgs().get(18).length() - 1)));
										} else {
											dst.setMarkup(new BigDecimal(command.getArgs().get(18)));
										}
									}
								}

								if (command.getArgs().size() > 19) {
									if (!StringUtils.isEmpty(command.getArgs().get(19))) {
										if (command.getArgs().get(19).endsWith("%")) {
											order.setDiscountPercent(true);
											order.setDiscount(new BigDecimal(command.getArgs().get(19).substring(0, command.getArgs().get(19).length() - 1)));
										} else {
											order.setDiscountPercent(false);
											order.setDiscount(new BigDecimal(command.getArgs().get(19)));
										}
									}
								}

								if (command.getArgs().size() > 20) {
									if (!StringUtils.isEmpty(command.getArgs().get(20))) {
										try {
											// The extras are cleared before parsing, so an
											// unparsable array leaves the order with none.
											// UPDRESORD keeps the old ones in that case.
											order.clearExtras();
											JSONArray ja = new JSONArray(command.getArgs().get(20));
											for (int i = 0; i < ja.length(); i++) {
												JSONObject jo = ja.getJSONObject(i);
												final OrderExtra extra2 = new OrderExtra(jo);
												if(extra2.getTariffId() != null && extra2.getRate() == null){
													extra2.setRate(taximeter.getRateById(extra2.getTariffId()));
												}
												// Only a positive global id is linked to a global
												// extra.
												if(extra2.getGlobalId() > 0){
													extra2.setGlobal(getGlobalExtra(extra2.getGlobalId()));
												}
												order.addExtra(extra2);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								order.setSource(src);
								order.setDestination(dst);
								// The rate is resolved in this order: the order's own rate, then a
								// rate found by tariff name, then an empty Rate. It is never null
								// afterwards.
								Rate rate = order.getRate();
								if (rate == null)
									rate = taximeter.findRate(tarif);
								if (rate == null)
									rate = new Rate();
								order.setRate(rate);
								order.setTariffName(tarif);
								Logger.info("skat", "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");

								// The status is taken from argument 21 only when the order has
								// none yet. Statuses 1 and 5 leave the order unaccepted.
								if(order.getStatus() == null && command.getArgs().size() > 21){
									if (!StringUtils.isEmpty(command.getArgs().get(21))) {
										int status = Integer.parseInt(command.getArgs().get(21));
										order.setStatus(status);
										if(status != 1 && status != 5) {
											order.setAccepted(true);
										}
									}
								}


								// While a different order is active, the details are only stored.
								// The return skips the tariff handling, the notifications and the
								// forwarding.
								if(hasActiveOrder()) {
									if(!orderHolder.order.getId().equals(id)){
										dataStore.orderStore.saveRecord(order.record);
										return;
									}
								} else{
									// The status must be non-null here. An order that has none and
									// no argument 21 makes this comparison throw.
									if(order.getStatus() == 2 || order.getStatus() == 10) {
										if (command.getArgs().size() > 22) {
											if (!StringUtils.isEmpty(command.getArgs().get(22))) {
												// Argument 22 is in minutes; "15" sets a countdown
												// of 900 seconds. The countdown is started only for
												// status 10.
												orderHolder.setCountdown(Integer.parseInt(command.getArgs().get(22)) * 60);
												if(order.getStatus() == 10)	{
													orderHolder.startCountdown();
												}
											}
										}

									}
									if (order.getStatus() == 3 || order.getStatus() == 11) {
										orderHolder.setCountdown(order.getRate().getWaitingMinutes() * 60);
										if(order.getStatus() == 11) {
											orderHolder.startCountdown();
										}
									}

									handleOrder(order, true);
								}

								Logger.info("skat", "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
								if (rate.isFixedPrice()) {
									try {
										if (command.getArgs().size() > 14) {
											int tariff = Integer.parseInt(command.getArgs().get(14));
											Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0430\u0440\u0438\u0444 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
											// A running taximeter keeps its current standing rate.
											if (!taximeter.isRunning()) {
												rate.setStandingRate(taximeter.getRateById(tariff));
											}
										}
									} catch (Exception e) {
										Logger.error("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0442\u0430\u0440\u0438\u0444\u0430 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043a\u0438");
										e.printStackTrace();
									}
									Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0438 " + rate.getFixedPrice());


									taximeter.setFixedRate(rate);
								} else if (!taximeter.isRunning()) {
									taximeter.selectTariff(rate.getTariffId(), true);
								} else {
									Logger.info("skat", "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
								}

								orderHolder.save();
								waitingMinutes = taximeter.getWaitingMinutes();
								if(!order.hasRate())
									order.setRate(taximeter.getRate());
								notifyOrderUpdated(order);
							} else {
								FirebaseCrashlytics.getInstance().recordException(
										new Exception(String.format(Locale.ENGLISH, "Receiving invalid booking %d", id))
								);
							}
						}
					}
				}

				if (command.isCommand("ORDPAY")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					// The held order is preferred over the stored copy, so the status change
					// reaches the instance the UI uses.
					Order order = orderHolder.order != null && id.equals(orderHolder.order.getId())
							? orderHolder.order
							: dataStore.orderStore.findOrder(id);

					if (order != null) {
						order.setActual(true);
						// Status 100 is set in memory only; this block does not save it.
						order.setStatus(100);
						final Looper mainLooper = Looper.getMainLooper();
						// A Toast needs a thread with a Looper, so it is posted to the main one.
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

					if (command.getArgs().size() > 1) {
						// confirmMinutes keeps the last value received. If no value has ever
						// arrived, the multiplication below unboxes null and throws.
						confirmMinutes = Integer.valueOf(command.getArgs().get(1));
					}
					if (hasActiveOrder() && id.equals(orderHolder.order.getId())) {
						// Status 10 is kept, and any other status becomes 2.
						if (orderHolder.order.getStatus() != 10)
							orderHolder.setStatus(2);
						orderHolder.order.setActual(true);
						orderHolder.setConfirmed(true);
						// Minutes become seconds; 7 minutes gives 420.
						orderHolder.setCountdown(confirmMinutes * 60);
						orderHolder.timerExpired = false;
						if(orderHolder.order.getStatus() == 10)	{
							orderHolder.startCountdown();
						}
						orderHolder.save();
						notifyOrderUpdated(orderHolder.order);
					}
				}

				if (command.isCommand("ORDST")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					final Integer status = Integer.parseInt(command.getArgs().get(1));
					boolean isFromSameOrder = orderHolder.order != null && id.equals(orderHolder.order.getId());
					// The stored copy is looked up first, and the held order is used only when
					// none is stored.
					Order receivedOrder = dataStore.orderStore.findOrder(id);
					if (receivedOrder == null && isFromSameOrder) {
						receivedOrder = orderHolder.order;
					}
					if (receivedOrder != null && !receivedOrder.isClosed()) {
						boolean isPaid = receivedOrder.isPaid();
						// The current status comes from the order found above, not necessarily
						// from the holder.
						currentOrderStatus = receivedOrder.getStatus();
						receivedOrder.setActual(true);
						synchronized (orderHolder) {
							if (hasActiveOrder() && id.equals(orderHolder.order.getId())) {
								// A status equal to the current one is ignored. This return also
								// skips the remote forwarding.
								if (currentOrderStatus != null && currentOrderStatus.equals(status)) {
									Logger.info("skat", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
									return;
								}

								Logger.info("skat", "Updating order status");
								if (status == 10 || status == 11) {
									// Once the current status is 4, statuses 10 and 11 are
									// dropped.
									if(currentOrderStatus == 4) return;
									if (status == 11) {
										orderHolder.order.setArrivedAt(new Date());
										// waitingMinutes is in minutes; 5 restarts the countdown
										// at 300 seconds.
										orderHolder.restartCountdown(waitingMinutes * 60, true);
									}
									if (status == 10) {
										orderHolder.order.setArrivalNotifiedAt(new Date());
									}
									orderHolder.startCountdown();
									soundPlayer.play("sound:order:confirmed");
								}
								applyOrderStatus(status);
								// A closing status is handed to handleStatusChange, and the return
								// skips the notification below.
								if (OrderStatusChecks.isClosingStatus(status)) {
									handleStatusChange(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
									return;
								} else {
									orderHolder.save();
									if (status == 100) {
										if(orderHolder.order.isCardPayment()) {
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
										dataStore.orderStore.save(orderHolder.order);
									}
									// The held instance replaces the looked-up one, so the
									// notification below carries the updated object.
									receivedOrder = orderHolder.order;
								}
							} else {
								Logger.info("skat", "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
								Logger.info("skat", "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
								receivedOrder.setStatus(status);
								if (status == 10) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setArrivalNotifiedAt(new Date());
								}
								if (status == 11) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setArrivedAt(new Date());

								}
								dataStore.orderStore.save(receivedOrder);
								if (OrderStatusChecks.isClosingStatus(status)) {
									handleStatusChange(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
								}
							}
						}

						// Silent statuses change the stored state but send no update notification.
						if(!OrderStatusChecks.isSilentStatus(status)) {
							notifyOrderUpdated(receivedOrder);
						}

					} else {
						Logger.info("skat", String.format("Order with id = %s not found", id));
					}
				}

				if (command.isCommand("ORDSTATUS")) {
					final Integer id = Integer.parseInt(command.getArgs().get(0));
					final Integer status = Integer.parseInt(command.getArgs().get(1));
					boolean isFromSameOrder = orderHolder.order != null && id.equals(orderHolder.order.getId());
					Order receivedOrder = dataStore.orderStore.findOrder(id);
					if (receivedOrder == null && isFromSameOrder) {
						receivedOrder = orderHolder.order;
					}

					boolean isPaid = receivedOrder != null && receivedOrder.isPaid();
					if(receivedOrder != null)
						receivedOrder.setActual(true);
					synchronized (orderHolder) {
						if (hasActiveOrder() && orderHolder.order.getId().equals(id) && receivedOrder != null) {
							// Here the current status comes from the holder, unlike ORDST.
							currentOrderStatus = orderHolder.order.getStatus();
							Logger.info("skat", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 " + status + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 " + currentOrderStatus);
							// A closing status is handled before any comparison with the local
							// status, so it always takes effect.
							if(OrderStatusChecks.isClosingStatus(status)){
								handleStatusChange(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
								return;
							} else if(status == 100){
								notifyPaymentDone(receivedOrder.getId(), receivedOrder.isReserved(), status);
								return;
							}
							// In the branches that follow, the local status is ahead of the
							// server's. The local step is sent again and the server's value is not
							// adopted. For example, local 2 with server 1 or 5 resends the
							// confirmation, and local 3 with server 10 resends the arrival.
							if (currentOrderStatus == 7 && status == 11) {
								Logger.info("skat", "send 7 status to server");
								sendToServer("$ORDST;" + (orderHolder.order.getId()) + ";" + 7);
								return;
							} else if(currentOrderStatus == 2 && (status == 1 || status == 5)){
								Logger.info("skat", "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
								if (lastLocation != null) {
									sendToServer("$CFRM;" + (orderHolder.order.getId()) + ";" + confirmMinutes + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
								} else {
									sendToServer("$CFRM;" + (orderHolder.order.getId()) + ";" + confirmMinutes);
								}
								return;
							} else if(currentOrderStatus == 3 && status == 10){
								Logger.info("skat", "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");
								if (lastLocation != null) {
									sendToServer("$ONPLACE;" + (orderHolder.order.getId()) + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
								} else {
									sendToServer("$ONPLACE;" + (orderHolder.order.getId()));
								}
								return;
							}
							else if (currentOrderStatus == 4 && status != 4) {
								Logger.info("skat", "send 4 status to server");
								if (lastLocation != null) {
									sendToServer("$ORDST;" + (orderHolder.order.getId()) + ";" + 4 + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
								} else {
									sendToServer("$ORDST;" + (orderHolder.order.getId()) + ";" + 4);
								}
								return;
							} else if (currentOrderStatus == 7 && status == 11) {
								Logger.info("skat", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u043d\u0430 \u0431\u043e\u043b\u0435\u0435 \u0440\u0430\u043d\u043d\u0438\u0439. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
							} else if (!status.equals(currentOrderStatus) || status == 87) {
								Logger.info("skat", "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0437\u0430 \u0432\u0440\u0435\u043c\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f \u0441\u0432\u044f\u0437\u0438");
								// Closing statuses never reach applyOrderStatus here.
								if(!OrderStatusChecks.isClosingStatus(status))
									applyOrderStatus(status);
								notifyOrderUpdated(receivedOrder);
							}
						} else {
							Logger.info("skat", "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
							Logger.info("skat", "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
							if (receivedOrder == null) {
								Logger.info("skat", "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
								return;
							} else {
								receivedOrder.setStatus(status);
								if (status == 10) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setArrivalNotifiedAt(new Date());
								}
								if (status == 11) {
									Logger.info("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
									receivedOrder.setArrivedAt(new Date());

								}
								dataStore.orderStore.saveRecord(receivedOrder.record);
								if (OrderStatusChecks.isClosingStatus(status)) {
									handleStatusChange(receivedOrder.getId(), receivedOrder.isReserved(), status, isPaid);
								}

								// The user is told only if the record is still stored after
								// handleStatusChange.
								if (100 == status && dataStore.orderStore.getRecord(receivedOrder.getId()) != null) {
									notifyUser(102, String.format("%s: %s", receivedOrder.getSource().getTitle(SkatService.this), getString(R.string.order_completed_by_operator)));
									notifyPaymentDone(receivedOrder.getId(), receivedOrder.isReserved(), status);
								}
							}
						}
					}
				}
				if (command.isCommand("CMPLTOK")) {
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					Order order = dataStore.orderStore.findOrder(id);
					if (order == null) {
						// An unknown id gets a placeholder order, but only the id is passed to
						// completeOrder.
						order = new Order();
						order.setId(id);
						order.setReserved(id.equals(currentUserId));
						order.setStatus(100);
					}
					order.setActual(true);

					completeOrder(order.getId(), id.equals(currentUserId), 100, true);
				}
				if (command.isCommand("RGN")) {
					try {
						final int id = Integer.parseInt(command.getArgs().get(0));
						LabeledRange region;
						// The lock covers only the lookup. The counts below are changed on the
						// shared region object without it.
						synchronized (regionsById) {
							region = (LabeledRange) regionsById.get(id);
						}
						if (region == null) {
							Logger.info("skat", "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
							return;
						}
						// Argument 1 is the driver count and argument 2 the free order count.
						region.setDriverCount(Integer.parseInt(command.getArgs().get(1)));
						region.setFreeOrderCount(Integer.parseInt(command.getArgs().get(2)));

						List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionListeners.begin();
						for (RegionsCallback callback : mClients) {
							try {
								callback.onRegionChanged(id, region.getDriverCount(), region.getFreeOrderCount());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						regionListeners.finish();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (command.isCommand("POS")) {
					// POS and UNREG are the only places here that set confirmedOrderId and
					// lastPosY to a position or clear them; DORD also clears both.
					confirmedOrderId = Integer.parseInt(command.getArgs().get(0));
					lastPosY = Integer.parseInt(command.getArgs().get(1));
					SkatService.notifyPositionChangedFor(SkatService.this);
					List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionListeners.begin();
					for (RegionsCallback callback : mClients) {
						try {
							callback.onPosition(confirmedOrderId, lastPosY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					regionListeners.finish();
				}

				if (command.isCommand("UNREG")) {
					Logger.info("skat", "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
					confirmedOrderId = null;
					lastPosY = null;
					List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionListeners.begin();
					for (RegionsCallback callback : mClients) {
						try {
							callback.onUnregistered();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					regionListeners.finish();
				}

				if (command.isCommand("SMS")) {
					sendToServer("$SMSOK");
					ChatChannel channel = ChatChannel.operator();
					String height = command.getArgs().get(0);
					String body = command.getArgs().get(1);
					// An empty or "0" first argument marks the message as coming from the operator
					// with no id; any other value is used as the sender id.
					String type = StringUtils.isEmpty(height) || height.equals("0") == true ? "operator" : "driver";
					String id = StringUtils.isEmpty(height) || height.equals("0") ? null : height;
					// Operator messages may carry the sender in the form "(sender) text"
					if (id == null && body.startsWith("(")) {
						// For example, "(12) hello" gives id "12" and body "hello". Only the text
						// up to the next ") " is kept as the body. A body that starts with '(' but
						// has no ") " becomes the whole id, and the body is left empty.
						String[] array = body.split("\\) ");
						id = array[0].substring(1);
						try {
							body = array[1];
						} catch (ArrayIndexOutOfBoundsException e) {
							body = "";
						}
					}
					long unixtime = TimeUtils.toUnixSeconds(new Date().getTime());
					ChatMember sender = new ChatMember();
					sender.setId(id);
					sender.setRole(type);
					sender.setName(sender.getDisplayName());
					ChatMessage message = new ChatMessage();
					message.setTimestamp(unixtime);
					// The message id is the send time in whole seconds, so two messages in the
					// same second share an id.
					message.setId(String.valueOf(message.getTimestamp()));
					message.setChannelId((String) channel.getId());
					message.setSender(sender);
					message.setText(body);
					message.setStatus(1);
					chatNotifier.onMessage((String) message.getChannelId(), message);
					for (ChatMessageRecord r : (List<ChatMessageRecord>) dataStore.chats.getRecords()) {
						chatNotifier.onChannelUpdated((String) channel.getId(), r.getId());
					}
					// While the activity is visible, the text goes to notifyUser; otherwise a chat
					// notification shows the channel's messages.
					if (dataStore2.isActivityVisible()) {
						String text = StringUtils.isEmpty(sender.getDisplayName()) ? body : sender.getDisplayName() + ": " + body;
						notifyUser(100, text);
					} else {
						ChatNotifier.show(SkatService.this, channel, dataStore.chats.getMessages(channel));
					}
				}

				if (command.isCommand("SMSOK")) {
					ChatMessage message = dataStore.chats.getLastOutgoing(ChatChannel.operatorId());
					if (message != null) {
						message.setStatus(2);
						chatNotifier.onMessage((String) message.getChannelId(), message);
						for (ChatMessageRecord r : (List<ChatMessageRecord>) dataStore.chats.getRecords()) {
							chatNotifier.onChannelUpdated(ChatChannel.operatorId(), r.getId());
						}
					}
				}
				if (command.isCommand("ERR")) {
					locationProvider.broadcast("SkatServiceState", 12, null, true);
					// "badcommand" stops here without clearing free orders or forwarding the
					// command.
					if (command.getArgs().get(0).equals("badcommand"))
						return;
					if (command.getArgs().get(0).equals("needssl")) {
						Logger.info("skat", "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
						SharedPreferences.Editor editor = prefs.edit();
						// The SSL port is read from the third argument; the second is not used.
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
						acceptOrder(null);
						notifyUser(102, command.getArgs().get(1));
						return;
					}
					if (command.getArgs().get(0).equals("notlogin")) {
						Logger.warn("skat", "\u043d\u0435\u0442 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
						notifyUser(100, command.getArgs().get(1));
						return;
					}

					if (command.getArgs().get(0).equals("sessionerror")) {
						Logger.info("skat", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
						SharedPreferences.Editor editor = prefs.edit();
						// The stored sid is cleared before the relogin, so the old session id is
						// not sent again.
						editor.putString("sid", "");
						editor.apply();
						connection2.relogin();
						return;
					}

					if (command.getArgs().get(0).equals("nogps")) {
						Logger.info("SkatService", "\u041d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b");
						showError(StringUtils.getResString(R.string.gps_required), true);
						return;
					}
					if (command.getArgs().get(0).equals("outofregion")) {
						Logger.info("SkatService", "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
						showError(StringUtils.getResString(R.string.outside_region), true);
						return;
					}
					if (command.getArgs().get(0).equals("regionnotfound")) {
						Logger.info("SkatService", "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
						showError(StringUtils.getResString(R.string.region_not_detected), true);
						return;
					}
					if (command.getArgs().get(0).equals("failed")) {
						notifyUser(100, command.getArgs().get(1));
						return;
					}
					// Any other error clears the free orders list
					List<Order> temp1 = new ArrayList();
					List<OrdersCallback> mClients2 = (ArrayList<OrdersCallback>) freeOrderListeners.begin();
					for (OrdersCallback callback : mClients2) {
						try {
							callback.onFreeOrders(temp1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					freeOrderListeners.finish();

					// Ban and schedule errors still clear the free order list first.
					if (command.getArgs().get(0).equals("youban")) {

						String reason = command.getArgs().get(1);
						banned = true;
						if (command.getArgs().size() > 2) {
							try {
								final JSONObject json = new JSONObject(command.getArgs().get(2));
								applyExtraParams(reason, json);
							} catch (JSONException e) {
								// A ban payload that is not valid JSON clears the extra params and
								// only shows the reason.
								SkatService.getExtraParams(SkatService.this).clear();
								notifyUser(101, reason);
							}

						} else {
							SkatService.getExtraParams(SkatService.this).clear();
							notifyUser(101, reason);
						}
						return;

					} else if (command.getArgs().get(0).equals("schedule")) {
						notifyUser(100, command.getArgs().get(1));
						// In debug mode a schedule error asks the server for session init again.
						if (SkatService.getDebugModeOf(SkatService.this)) {
							SkatService.setLocationGapFlagFor(SkatService.this, false);
							sendToServer("$REQUEST_SESSION_INIT");
						}
						return;
					} else {
						notifyUser(100, command.getArgs().get(1));
					}

				}


				if (command.isCommand("PHOTOREPORT")) {
					String status = command.getArgs().get(0);
					String message = null;
					if (status.equals("noreport") || status.equals("reject")) {
						// A reject message is built only for "reject" with a second argument. A
						// plain "noreport" sends null.
						message = status.equals("reject") && command.getArgs().size() > 1
								? String.format(getString(R.string.photoreport_rejected), command.getArgs().get(1))
								: null;
						Bundle args = new Bundle();
						args.putBoolean("ask", true);
						args.putString("rejectMessage", message);
						locationProvider.broadcast("SkatServiceState", 13, args, true);
					}
					if (status.equals("inprocess")) {
						notifyUser(101, getString(R.string.photoreport_in_process));
						Bundle args = new Bundle();
						args.putBoolean("ask", false);
						locationProvider.broadcast("SkatServiceState", 13, args, true);
					}
					if (status.equals("waitcheck")) {
						notifyUser(101, getString(R.string.photoreport_wait_check));
						Bundle args = new Bundle();
						args.putBoolean("ask", false);
						locationProvider.broadcast("SkatServiceState", 13, args, true);
					}
					if (status.equals("accept")) {
						notifyUser(101, getString(R.string.photoreport_accepted));
						Bundle args = new Bundle();
						args.putBoolean("ask", false);
						locationProvider.broadcast("SkatServiceState", 13, args, true);
					}

				}

				if (command.isCommand("NFORDS")) {
					Logger.info("SkatService", "FORDS " + command.getArgs().toString());
					List<FreeOrder> temp = new ArrayList();
					if (command.getArgs().size() > 0) {
						for (String o : command.getArgs()) {
							// Empty arguments are skipped, so a bare command reports an empty
							// list.
							if (o != null && !o.equals("")) {
								FreeOrder order = new FreeOrder(o, true, getTariffs());
								order.setDriverLocation(lastLocation);
								temp.add(order);
							}
						}

					}
					for (OrdersCallback callback : (ArrayList<OrdersCallback>) freeOrderListeners.begin()) {
						try {
							callback.onFreeOrders(temp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					freeOrderListeners.finish();

				}

				if (command.isCommand("GETATTACHED")) {
					Logger.info("SkatService", "GETATTACHED " + command.getArgs().toString());
					List<OrderRecord> orders = dataStore.orderStore.getAttached();
					List<Order> temp = new ArrayList();

					if (command.getArgs().size() > 0) {
						for (String o : command.getArgs()) {
							if (o != null && !o.equals("")) {
								try {
									JSONArray jsonArray = new JSONArray(o);
									for (int i = 0; i < jsonArray.length(); i++) {
										final Order order = new Order(jsonArray.getJSONObject(i).toString());
										order.setActual(true);
										if (OrderStatusChecks.isAcceptedStatus(order.getStatus())) {
											order.setAccepted(true);
										}
										// An order is marked metered only when it is the held
										// order and the taximeter is running.
										if(taximeter.isRunning() && (orderHolder.order != null && orderHolder.order.getId().equals(order.getId()))){
											order.setMetered(true);
										}
										registerOrder(order);
										Order result = (Order) dataStore.orderStore.save(order);
										temp.add(result);
										notifyOrderUpdated(result);
									}
								} catch (JSONException e) {

								}

							}
						}

					}
					// Attached orders the server no longer reports are closed locally
					for (OrderRecord order : orders) {
						// Locally created orders are never closed here. The membership test
						// depends on Order equality between a record-built copy and a JSON-built
						// copy.
						if (!order.local && !temp.contains(new Order(order))) {
							dataStore.orderStore.delete(order.id);
							closeOrder(order.id, order.reserved, 95);
						}
					}
					refreshOrderList();
				}
				try {
					if (command.isCommand("NO")) {
						// A non-numeric region id is logged here, so the handlers after this block
						// still run.
						int regionId = Integer.parseInt(command.getArgs().get(0));
						for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionListeners.begin()) {
							try {
								callback.onNewOrder(regionId);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						regionListeners.finish();
					}
				} catch (NumberFormatException e) {
					Logger.exception("SkatService", e);
				}
				if (command.isCommand("CARS")) {

					int id;
					id = Integer.parseInt(command.getArgs().get(0));
					List<String> temp;
					if (command.getArgs().size() == 1) {
						temp = new ArrayList<>();
					} else {
						// The sublist is copied, so callbacks do not hold a view into the
						// command's arguments.
						temp = new ArrayList<>(command.getArgs().subList(1, command.getArgs().size()));
					}
					Logger.info("SkatService", "cars " + temp.toString());
					List<RegionCarsCallback> mClients = (ArrayList<RegionCarsCallback>) carListeners.begin();
					for (RegionCarsCallback callback : mClients) {
						try {
							callback.onCars(id, temp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					carListeners.finish();

				}
				if (command.isCommand("BLNC")) {
					double balance = Double.parseDouble(command.getArgs().get(0));
					JSONObject balanceJson = new JSONObject();
					try {
						balanceJson.put(User.BALANCE, balance);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					applyUser(balanceJson);
					// Only the first balance after bonusFlag is cleared sends the state 12
					// broadcast.
					if (!bonusFlag) {
						bonusFlag = true;
						locationProvider.broadcast("SkatServiceState", 12, null, true);
					}
				}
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
					// commit writes synchronously, so the value is stored before the next command
					// is handled.
					editor.commit();
				}
				if (command.isCommand("Q")) {
					final int id = Integer.parseInt(command.getArgs().get(0));
					final int quantity = Integer.parseInt(command.getArgs().get(1));
					try {
						LabeledRange region;
						synchronized (regionsById) {
							region = (LabeledRange) regionsById.get(id);
						}
						// An unknown region id makes region null. The exception is caught below,
						// so no callbacks run.
						Logger.info("skat", "Driver count change: " + quantity + " rgn: " + region.getDriverCount() + " isTaxometrActive: " + taximeter.isRunning());
						region.setDriverCount(quantity);
						List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionListeners.begin();
						for (RegionsCallback callback : mClients) {
							try {
								callback.onDriverCount(id, quantity);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						regionListeners.finish();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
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
						Logger.info("skat", "Free order change: " + quantity + " rgn: " + region.getFreeOrderCount() + " isTaxometrActive: " + taximeter.isRunning());

						// The sound plays only when the count grows and no order is active.
						if (quantity > region.getFreeOrderCount() && !hasActiveOrder()) {
							soundPlayer.play("foSound");
						}

						region.setFreeOrderCount(quantity);

						List<RegionsCallback> mClients = (ArrayList<RegionsCallback>) regionListeners.begin();
						for (RegionsCallback callback : mClients) {
							try {
								callback.onFreeOrderCount(id, quantity);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						regionListeners.finish();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(command.isCommand("RESORDS")){
					int id = Integer.parseInt(command.getArgs().get(0));
					SkatService.updatePreOrdersFor(SkatService.this, id);
				}
				if(command.isCommand("ADS")) {
					adsTotal = Integer.parseInt(command.getArgs().get(0));
					Logger.info("SkatService", "service new ads count " + adsTotal);
					Bundle args = new Bundle();
					args.putInt("adsCount", adsTotal);

					locationProvider.broadcast("SkatServiceState", 2, args, true);
				}
				if(command.isCommand("BONUSACCOUNT")) {
					double balance = Double.parseDouble(command.getArgs().get(0));
					JSONObject balanceJson = new JSONObject();
					try {
						balanceJson.put(User.BONUS, balance);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					applyUser(balanceJson);
				}

				if (command.isCommand("UPDRESORD")) {
					if(!hasActiveOrder()){
						return;
					}
					Logger.info("skat", "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 " + command.getArgs().get(0));
					orderActive = true;
					final Order order;
					synchronized (orderHolder) {
						order = orderHolder.order;
						order.setActual(true);

						// UPDRESORD uses its own argument positions: 4 source address, 5 phone, 6
						// comment, 7 and 8 source coordinates, 9 and 10 destination coordinates,
						// 11 description, 12 destination address.
						if (command.getArgs().size() > 5) {
							if (order.hasClient()) {
								order.getClient().setPhone(command.getArgs().get(5));
							}
						}
						if (command.getArgs().size() > 6) {
							order.setComment(command.getArgs().get(6));
						}

						if (order.hasSource()) {
							Place src = order.getSource();

							if (command.getArgs().size() > 7) {
								src.setLat(Double.parseDouble(command.getArgs().get(7)));
							}
							if (command.getArgs().size() > 8) {
								src.setLng(Double.parseDouble(command.getArgs().get(8)));
							}
							if (command.getArgs().size() > 4) {
								src.setAddress(command.getArgs().get(4));
							}
							if (command.getArgs().size() > 13) {
								src.setDetails((String) command.getArgs().get(13));
							}
							if (command.getArgs().size() > 15) {
								// There is no empty check here, so an empty markup argument throws
								// NumberFormatException.
								if (command.getArgs().get(15).endsWith("%")) {
									src.setMarkupPercent(new BigDecimal(command.getArgs().get(15).substring(0, command.getArgs().get(15).length() - 1)));
								} else {
									src.setMarkup(new BigDecimal(command.getArgs().get(15)));
								}
							}


						}
						if (order.hasDestination()) {
							Place dst = order.getDestination();
							try {
								if (command.getArgs().size() > 9) {
									dst.setLat(Double.parseDouble(command.getArgs().get(9)));
								}
								if (command.getArgs().size() > 10) {
									dst.setLng(Double.parseDouble(command.getArgs().get(10)));
								}
							} catch (NumberFormatException e) {
								Logger.exception("SkatService", e);
							}

							if (command.getArgs().size() > 12) {
								dst.setAddress(command.getArgs().get(12));
							}

							if (command.getArgs().size() > 14) {
								dst.setDetails(command.getArgs().get(14));
							}
							if (command.getArgs().size() > 16) {
								if (command.getArgs().get(16).endsWith("%")) {
									dst.setMarkupPercent(new BigDecimal(command.getArgs().get(16).substring(0, command.getArgs().get(16).length() - 1)));
								} else {
									dst.setMarkup(new BigDecimal(command.getArgs().get(16)));
								}
							}

						}
						if (command.getArgs().size() > 11) {
							order.setDescription(command.getArgs().get(11));
						}
						if (command.getArgs().size() > 17) {
							if (command.getArgs().get(17).endsWith("%")) {
								order.setDiscountPercent(true);
								order.setDiscount(new BigDecimal(command.getArgs().get(17).substring(0, command.getArgs().get(17).length() - 1)));
							} else {
								order.setDiscountPercent(false);
								order.setDiscount(new BigDecimal(command.getArgs().get(17)));
							}
						}

						if (command.getArgs().size() > 18) {
							try {
								JSONArray ja = new JSONArray(command.getArgs().get(18));
								// The extras are cleared only after the array parses, so invalid
								// JSON keeps the old ones.
								order.clearExtras();
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = ja.getJSONObject(i);

									final OrderExtra extra2 = new OrderExtra(jo);
									if(extra2.getTariffId() != null && extra2.getRate() == null){
										extra2.setRate(taximeter.getRateById(extra2.getTariffId()));
									}
									order.addExtra(extra2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}


					}
					notifyOrderUpdated(order);
				}

				if (command.isCommand("CFRMRESORD")) {
					final int id = Integer.parseInt(command.getArgs().get(0));
					Logger.info("skat", "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 " + id);
					Order order = dataStore.orderStore.findOrder(id);
					// The order must already be in the store; otherwise this call throws.
					order.setActual(true);
					soundPlayer.play("sound:preorder:confirm");
					order.setStatus(52);
					dataStore.orderStore.save(order);
					notifyOrderUpdated(order);
					notifyPreorder(order, 4);
				}

				if (command.isCommand("RO")) {
					final Order order = new Order();
					order.setActual(true);
					order.setReserved(true);
					order.setStatus(50);
					String phone = "";
					String comment = "";
					final Integer id = Integer.valueOf(command.getArgs().get(0));
					String profileId = command.getArgs().get(1);
					String tariffId = command.getArgs().get(3);
					final String from = command.getArgs().get(4);
					Place src = new Place();
					src.setAddress(from);
					order.setSource(src);
					if (command.getArgs().size() > 5) {
						final String to = command.getArgs().get(5);
						Place dst = new Place();
						dst.setAddress(to);
						order.setDestination(dst);
					}
					// Phone and comment are read only when both are present.
					if (command.getArgs().size() > 7) {
						phone = command.getArgs().get(6);
						comment = command.getArgs().get(7);
					}
					// A priority level is read only when exactly 11 arguments arrive.
					if(command.getArgs().size() == 11){
						PriorityLevel level = new PriorityLevel();
						level.setValue(Double.parseDouble(command.getArgs().get(8)));
						level.setName(command.getArgs().get(9));
						level.setColor(command.getArgs().get(10));
						order.setPriorityLevel(level);
					}
					order.setId(id);
					order.setComment(comment);
					order.setRate(new Rate());
					order.setTariffName(tariffId);
					Client client = new Client();
					client.setPhone(phone);
					order.setClient(client);
					order.setProfileId(profileId);
					// This order is only announced, not saved or registered.
					notifyOrderUpdated(order);
					clearPending();
				}

				if (command.isCommand("RESORD")) {
					String paramText = command.getArgs() != null ? command.getArgs().get(0) : null;
					// A missing, empty or literal "null" id ends the dispatch.
					if (StringUtils.isEmpty(paramText) || "null".equals(paramText)) {
						return;
					}
					final Integer id = Integer.valueOf(paramText);
					final Order savedOrder = new Order((OrderRecord) dataStore.orderStore.getRecord(id));
					if (!savedOrder.isClosed()) {
						savedOrder.isAccepted();
					}
					Order order = new Order();
					order.setActual(true);
					order.setAccepted(true);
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
					// Coordinates stay null when they are absent or fail to parse. A latitude
					// parsed before a failing longitude is kept.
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
					order.setComment(comment);
					Rate rate = taximeter.findRate(tariffId);
					order.setRate(rate == null ? new Rate() : rate);
					order.setTariffName(tariffId);
					client.setPhone(phone);
					src.setAddress(from);
					src.setLat(sourceLat);
					src.setLng(sourceLng);

					if (command.getArgs().size() > 13) {
						src.setDetails((String) command.getArgs().get(13));
					}
					if (command.getArgs().size() > 15) {
						if (!StringUtils.isEmpty(command.getArgs().get(15))) {
							if (command.getArgs().get(15).endsWith("%")) {
								src.setMarkupPercent(new BigDecimal(command.getArgs().get(15).substring(0, command.getArgs().get(15).length() - 1)));
							} else {
								src.setMarkup(new BigDecimal(command.getArgs().get(15)));
							}
						}
					}

					order.setClient(client);
					order.setSource(src);

					if (command.getArgs().size() > 11) {
						order.setDescription(command.getArgs().get(11));
					}
					if (command.getArgs().size() > 12) {
						dst.setAddress(command.getArgs().get(12));
					}
					if (command.getArgs().size() > 14) {
						dst.setDetails(command.getArgs().get(14));
					}
					if (command.getArgs().size() > 16) {
						if (!StringUtils.isEmpty(command.getArgs().get(16))) {
							if (command.getArgs().get(16).endsWith("%")) {
								dst.setMarkupPercent(new BigDecimal(command.getArgs().get(16).substring(0, command.getArgs().get(16).length() - 1)));
							} else {
								dst.setMarkup(new BigDecimal(command.getArgs().get(16)));
							}
						}
					}
					dst.setLat(destLat);
					dst.setLng(destLng);

					order.setDestination(dst);

					if (command.getArgs().size() > 17) {
						if (!StringUtils.isEmpty(command.getArgs().get(17))) {
							if (command.getArgs().get(17).endsWith("%")) {
								order.setDiscountPercent(true);
								order.setDiscount(new BigDecimal(command.getArgs().get(17).substring(0, command.getArgs().get(17).length() - 1)));
							} else {
								order.setDiscountPercent(false);
								order.setDiscount(new BigDecimal(command.getArgs().get(17)));
							}
						}
					}

					if (command.getArgs().size() > 18) {
						try {
							JSONArray ja = new JSONArray(command.getArgs().get(18));

							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);

								final OrderExtra extra2 = new OrderExtra(jo);
								if(extra2.getTariffId() != null && extra2.getRate() == null){
									extra2.setRate(taximeter.getRateById(extra2.getTariffId()));
								}
								order.addExtra(extra2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					order.setProfileId(profileId);
					Logger.info("skat", "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 " + id);
					soundPlayer.play("newRoSound");
					registerOrder(order);
					notifyOrderUpdated(order);
					refreshOrderList();
				}
				if (command.isCommand("RTS")) {
					try {
						// The first argument is kept as ratesKey and is also written as the first
						// line of the file.
						ratesKey = command.getArgs().get(0);
					} catch (Exception e) {
						// Do nothing
					}
					OutputStream out = null;
					try {
						// Rates are stored encrypted
						CredentialUtil.prepare();
						// CipherOutputStream writes its final block only on close, so the close in
						// finally is what completes the file.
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
					// The taximeter reads the rates file first; the service's own reload then runs
					// on the handler's thread.
					taximeter.loadRates();
					handler.post(new Runnable() {
						@Override
						public void run() {
							SkatService.reloadRates(SkatService.this);
						}
					});

				}

				if (command.isCommand("RATEREGIONS")) {
					Logger.info("skat","recive rateregions^ " +  command.getArgs().size());
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(openFileOutput("rateregions", MODE_PRIVATE));
						// Size 0 writes just "none". A single empty argument writes "none" and
						// then an empty line, giving "none\n".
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
					applyExtraParams(null, null);
					banned = false;
					notifyUser(101, getString(R.string.unblocked_success));
				}
				if (command.isCommand("SETTINGS")) {
					// The key is taken before the edit and compared after commit, so
					// connectionBuilder learns whether it changed.
					String key = SettingsReader.getCacheKey(prefs);
					SharedPreferences.Editor editor = prefs.edit();
					// These keys revert when the server omits them. A later put for the same key
					// in this editor replaces its removal.
					editor.remove("cabinet_enabled");
					editor.remove("home_mode");
					editor.remove("home_daily_limit");
					editor.remove("home_max_radius");
					editor.remove("home_radius_step");

					try {
						for (String set : command.getArgs()) {
							try {
								// "key=" splits into one element, so line[1] throws and the entry
								// is skipped. For "a=b=c", only "b" is stored.
								String[] line = set.split("=");
								Logger.info("SkatService", String.format("Setting update: %s (%s,%s)", set, line[0], line[1]));
								if (Arrays.asList(SkatService.getTokens(SkatService.this)).contains(line[0])) {
									// For keys listed by getTokens, only "1" is true.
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
					// This is read after commit, so it sees the new value.
					newRecordProtocol = prefs.getString("new_resord_protocol", "0").equals("1");
					// The old timer is cancelled first, so only one GpsTimerTask schedule stays
					// active.
					if (SkatService.getTimer(SkatService.this) != null) {
						SkatService.getTimer(SkatService.this).cancel();
						SkatService.getTimer(SkatService.this).purge();
					}
					// gps_interval is in seconds, so "30" gives 30000 ms, used as both the first
					// delay and the period. A non-numeric value throws here after the old timer
					// has been cancelled.
					final int interval = Integer.parseInt(prefs.getString("gps_interval", "30")) * 1000;
					SkatService.setTimerFor(SkatService.this, new Timer());
					SkatService.getTimer(SkatService.this).schedule(new GpsTimerTask(), interval, interval);
					taximeter.applySettings();
					connectionBuilder.onSettingsChanged(!key.equals(SettingsReader.getCacheKey(prefs)));
					List<StatusCallback> clients = (ArrayList<StatusCallback>) orderListeners.begin();
					for (StatusCallback callback : clients) {
						try {
							callback.onSettingsChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					orderListeners.finish();

				}
				if (command.isCommand("DORD")) {
					lastPosY = null;
					confirmedOrderId = null;
					synchronized (orderHolder) {
						if (hasActiveOrder()) {
							// The local id is replaced by the server's. Listeners get both ids,
							// and the stored order for the old id must exist.
							Integer id = orderHolder.order.getId();
							final Integer result = Integer.parseInt(command.getArgs().get(0));
							Order myOrder = dataStore.orderStore.findOrder(id);
							myOrder.setId(result);
							myOrder.setActual(true);
							orderHolder.setOrderId(result);
							orderHolder.setRegistered(true);
							orderHolder.save();
							dataStore.orderStore.save(myOrder);
							List<OrderCallback> mClients = (ArrayList<OrderCallback>) dispatchListeners.begin();
							for (OrderCallback callback : mClients) {
								try {
									callback.onOrderIdChanged(id, result);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							dispatchListeners.finish();
						}
					}
				}
				if (command.isCommand("DORDSOK")) {
					Logger.info("skat", "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
					dataStore.orderStore.markRegistered();
				}
				if (command.isCommand("USR_JSON")) {
					String json = command.getArgs().get(0);
					try {
						applyUser(new JSONObject(json));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (command.isCommand("USR_CODE")) {
					String userCode = command.getArgs().get(0);
					Integer region = null;
					Integer city = null;
					Integer service = null;
					try {
						// A parse failure leaves the later fields null. City is optional.
						region = Integer.parseInt(command.getArgs().get(1));
						service = Integer.parseInt(command.getArgs().get(2));
						if (command.getArgs().size() > 3) {
							city = Integer.parseInt(command.getArgs().get(3));
						}
					} catch (NumberFormatException e) {
						Logger.exception("SkatService", e);
					}

					User user = new User(userCode, region, service, city);
					applyUser(user.toJson());
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					// Crashlytics gets the raw arguments, even when parsing failed.
					crashlytics.setUserId(command.getArgs().get(0));
					crashlytics.setCustomKey("code", command.getArgs().get(0));
					crashlytics.setCustomKey("city_id", command.getArgs().get(1));
					crashlytics.setCustomKey("service_id", command.getArgs().get(2));
				}

				if (command.isCommand("ORDERCHECK")) {
					final Integer id = Integer.parseInt(command.getArgs().get(0));
					String result = command.getArgs().get(1);
					for (FiscalCallback callback : (ArrayList<FiscalCallback>) orderCheckListeners.begin()) {
						try {
							if(result.equals("OK")){
								String url = null;
								String template = command.getArgs().get(2);
								// Without a fourth argument, the check URL falls back to the
								// taximeter's.
								if(command.getArgs().size() > 3){
									url = command.getArgs().get(3);
								}
								if(StringUtils.isEmpty(url)){
									url = taximeter.getCheckUrl(true);
								}
								callback.onCheckRegistered(id, template, url);
								if (clientConfig != null) {
									clientConfig.onCheckResult(true);
								}
							} else {
								callback.onCheckFailed(id, command.getArgs().get(2), taximeter.getCheckUrl(true));
								// This Toast is made on the calling thread, once for each
								// registered listener.
								Toast.makeText(getBaseContext(), getString(R.string.check_register_fail), Toast.LENGTH_LONG).show();
								if (clientConfig != null) {
									clientConfig.onCheckResult(false);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					orderCheckListeners.finish();
				}

				if(command.isCommand("ADSLIST")){
					List<Article> list = new ArrayList<>();
					try {
						// The arguments are joined with ';' so that a payload split at that
						// character parses as a whole again.
						String ss = StringUtils.join(command.getArgs(), ";");
						JSONArray ja = new JSONArray(ss);
						for(int i = 0; i < ja.length(); i++){
							JSONObject jo = ja.getJSONObject(i);
							// A non-null create_date gets "000" appended, which turns seconds into
							// milliseconds; "12" becomes "12000". A null date gives "0".
							String date = jo.isNull("create_date") ? "0" : jo.getString("create_date") + "000";
							int priority = jo.isNull("priority") ? 0 : jo.getInt("priority");
							list.add(new Article(jo.getInt("id"), jo.getString("title"), date, priority));
						}
					} catch (JSONException e){
						e.printStackTrace();
					}
					setArticles(list);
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
						showArticle(article);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if(command.isCommand("PROMISEDPAYMENT")){
					String result = command.getArgs().get(0);
					if("FAIL".equals(result)){
						String reason = command.getArgs().get(1);
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.begin()) {
							try {
								callback.onPromisedPaymentFailed(reason);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						promisedPaymentListeners.finish();
					} else if("OK".equals(result)){
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.begin()) {
							try {
								callback.onPromisedPaymentSucceeded();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						promisedPaymentListeners.finish();
					}
				}

				if(command.isCommand("PROMISEDPAYMENTALLOWED")){
					String result = command.getArgs().get(0);
					if(!"OK".equals(result)){
						String message = command.getArgs().get(1);
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.begin()) {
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
						// Without an eighth argument, the balance falls back to the debt value.
						double balance = hasBalance ? Double.parseDouble(command.getArgs().get(7)) : debt;
						boolean negative = command.getArgs().size() > 3 && "True".equals(command.getArgs().get(3));
						// The fifth argument is read only when the fourth is "True"; argument
						// indexes 5 and 6 are always required.
						double hash = negative ? Double.parseDouble(command.getArgs().get(4)) : 0.0;
						boolean unpaid = "True".equals(command.getArgs().get(5));
						boolean allowed = "True".equals(command.getArgs().get(6));
						for (PromisedPaymentsCallback callback: (ArrayList<PromisedPaymentsCallback>) promisedPaymentListeners.begin()) {
							try {
								callback.onPromisedPaymentAllowed(limit, balance, hasBalance, negative, hash, unpaid, allowed);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// One finish closes whichever branch began the broadcast.
					promisedPaymentListeners.finish();
				}

				// Forward the command to all registered remote callbacks
				try {
					// If an earlier pass failed midway, its broadcast may still be open, and
					// beginBroadcast would then throw IllegalStateException. Any open broadcast is
					// therefore closed first. When none is open, finishBroadcast throws, and that
					// exception is ignored.
					callbacks.finishBroadcast();
				} catch (Exception e) {

				}
				// Forwarding to remote callbacks happens only when dispatch gets this far. Any
				// handler above that returns early keeps the command from the remote callbacks. So
				// does any exception caught in handle, even though the local side may already have
				// acted on the command.
				int count;
				try {
					// beginBroadcast takes a snapshot of the registered callbacks. A callback
					// registered while the loop runs first sees the next command.
					count = callbacks.beginBroadcast();
				} catch (Exception e) {
					e.printStackTrace();
					// If the broadcast cannot begin, the command skips the remote callbacks only.
					// The local handlers above have already run.
					return;
				}
				for (int i = 0; i < count; i++) {
					try {
						((CommandCallback) callbacks.getBroadcastItem(i)).onCommand(command);
					} catch (NullPointerException npe) {
						SkatService.logSkatInfoFor(SkatService.this, "mCommandCallbacks RemoteException: " + npe.getMessage());
					} catch (RemoteException re) {
						SkatService.logSkatInfoFor(SkatService.this, "mCommandCallbacks RemoteException: " + re.getMessage());
					}
				}
				// This must follow every beginBroadcast, or the next command's beginBroadcast
				// fails. The guard before beginBroadcast recovers from a pass that never got here.
				try {
					callbacks.finishBroadcast();
				} catch (Exception e) { }
			}

			// Entry point for each command; it only guards dispatch.
			@Override
			public void handle(SkatCommand command) {

				// Every exception from the handlers is logged here and nothing else happens. This
				// includes a missing argument index, an unparsable number and an unboxed null. One
				// bad command therefore never stops later commands from being handled.
				try {
					dispatch(command);
				} catch (Exception e) {
					Logger.exception("SkatService", e);
				}
			}
		};

		connection2.setListener(commandHandler);
	}

}
