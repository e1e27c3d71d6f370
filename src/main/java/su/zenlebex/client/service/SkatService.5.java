package su.zenlebex.client.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;

import broadcast.StateBroadcaster;
import fare.TaximeterController;
import gps.GpsController;
import skat.link.SkatSession;
import location.LocationProvider;
import location.LocationProviderFactory;
import location.SatelliteSource;
import notifications.ErrorMessages;
import notifications.NetworkNotification;
import notifications.OrderNotifications;
import notifications.StatusNotification;
import records.OrderRecord;
import storage.DataStore;
import app.support.CommandCallback;
import support.GpsUtils;
import app.support.Logger;
import support.Networking;
import support.StringUtils;
import tags.TagRegistry;

import j$.util.DesugarCollections;
import j$.util.Objects;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;
import su.zenlebex.client.model.BonusAccount;
import su.zenlebex.client.model.GpsSatellite;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.PendingOrder;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.model.TaximeterData;
import su.zenlebex.client.model.User;
import su.zenlebex.client.push.FCMessagingService;
import su.zenlebex.client.service.connection.SkatException;

public class SkatService extends Service implements LocationProvider.Listener, SatelliteSource.Listener, Networking.Listener {
    public static String ratesKey;

    public DataStore dataStore;

    public SharedPreferences prefs;

    public OrderStateController orderHolder;

    protected Integer currentOrderStatus;

    private String pendingState;

    private Double balance;
    private JSONObject lastResponse;

    private LocationAddressTask fixTask;

    private LocationProvider connection;

    public ChatManager chatNotifier;

    private SatelliteSource commandChannel;

    public HomeModeManager connectionBuilder;

    private Thread connectionThread;

    public SkatSession connection2;

    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;

    public Location lastLocation;

    private long lastTrackTime;

    public GpsController notifier;

    public StateBroadcaster locationProvider;

    public com.github.zafarkhaja.semver.c_2 ver;

    public TaximeterController taximeter;

    public int state = 1;

    private boolean active = false;

    private long lastFixOffset = 0L;

    private int activeProfileId = -1;
    private int lastCode = -1;

    private List extras = Collections.EMPTY_LIST;

    public final SkatBroadcaster orderListeners = new SkatBroadcaster();
    public final SkatBroadcaster dispatchListeners = new SkatBroadcaster();
    public final SkatBroadcaster messageListeners = new SkatBroadcaster();
    public final SkatBroadcaster paymentListeners = new SkatBroadcaster();

    public Handler handler = new Handler();

    protected boolean smsTemplatesRequested;
    protected boolean bound;

    public List pendingIntents;

    private final Map<Integer, PendingOrder> cache;

    public boolean bonusFlag;

    protected int activeOrderIndex;

    public AtomicBoolean connectionRequired;

    private int adsCount;
    public int adsTotal;

    public String lastServerMessage;

    public RemoteCallbackList callbacks;

    public int prepaidTime;

    public boolean debugMode;

    public int activeOrderFlag;

    private BonusAccount bonusAccount;

    public boolean ordersLoaded;
    public boolean regionsLoaded;

    public Integer currentUserId;
    public Integer confirmedOrderId;

    private final List<RegionPolygon> pendingCallbacks;
    private Date lastOrderDate;
    private int retryCount;

    public User currentUser;

    public List pendingRequests;

    public int activeProfileIndex;
    public List profiles;
    public SparseArray profilesById;

    private boolean orderActive;
    private boolean initialized;
    boolean started;

    public void updateUser(JSONObject json)
    {
        User user = this.getUser();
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
            if (this.connectionBuilder != null)
            {
               this.connectionBuilder.clearState();
            }
        }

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

        Bundle bundle = new Bundle();
        bundle.putParcelable("user", this.currentUser);
        this.locationProvider.post("SkatServiceState", 9, bundle, true);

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
        String payload = (100 == code) ? "1002" : "1000";
        int errId = ErrorMessages.getId(payload, code);
        String errorMessage = ErrorMessages.getText(this, errId, message);
        this.notifier.showError(errId, errorMessage);
    }

    public void updateOrder(Order order, boolean sharedPrefs)
    {
        this.prepareExtras(order);

        if (sharedPrefs)
            this.dataStore.orders.save(order);

        Order oldOrder = this.getActiveOrder();
        Order calcOrder = this.taximeter.getState().fare.order;

        if (this.taximeter.isRunning() && oldOrder != null && oldOrder.getId().equals(order.getId()) && calcOrder != null)
        {
            order.setTotalFare(order.applyDiscount(calcOrder.calculate(this.taximeter.getState().fare.params)));
        }

        for (OrderCallback orderCallback : (ArrayList<OrderCallback>) this.dispatchListeners.getBroadcastItems())
            try {
                orderCallback.onOrderUpdate(order);
            } catch (Exception e) {
                e.printStackTrace();
            }

        this.dispatchListeners.finishBroadcast();

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", order.getId());
        bundle.putParcelable("order", order);
        this.locationProvider.send("SkatServiceState", 10, bundle);
        this.notifyDataChanged();
    }

    public void queueOrder(Order order, int mode, long timeout) {
        synchronized (this.cache) {
            this.cache.put(order.getId(), new PendingOrder(order, mode, timeout));
        }

        if (mode == 2) {
            if (!this.notifyOrderNext(order, timeout)) {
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

    public void sendTaximeterData(int change)
    {
        if (!this.taximeter.isRunning() && !this.taximeter.getState().flags.disabled)
        {
            TaximeterData data = new TaximeterData(this.orderHolder.currentOrder.getId(), false, false, false, 0.0f, 0L, 0.0f, 0, 0, -(change), 0, "0", "0", "");
            for (TaximeterCallback t : (ArrayList<TaximeterCallback>) this.messageListeners.getBroadcastItems())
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

            this.messageListeners.finishBroadcast();
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", this.orderHolder.currentOrder.getId());
            bundle.putParcelable("data", data);
            this.locationProvider.post("SkatServiceState", 5, bundle, true);
        }
    }

    public void syncOrders(List latestOrders)
    {
        List<OrderRecord> records = new ArrayList<>();
        examine: for (OrderRecord record : (List<OrderRecord>) this.dataStore.orders.getRecords())
        {
            for (Order newOrder : (List<Order>) latestOrders)
            {
                if (newOrder.getId().equals(record.orderId))
                    continue examine;
            }

            // order is no longer listed: remove its record
            this.dataStore.orders.delete(record.getId());
        }

        for (Order order : (List<Order>) latestOrders)
        {
            records.add(this.dataStore.orders.save(order));
        }

        this.updateOrderRecords(records);
    }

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
                    notifyOrderNext(null, 0L);
                }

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

    public boolean checkGpsEnabled()
    {
        if (Objects.equals(this.prefs.getString("allow_no_gps", "0"), "1"))
            return true;

        if (GpsUtils.isGpsEnabled(this))
            return true;

        Logger.warn("SkatService", "GPS is not available, operation is blocked");
        this.showAlert(StringUtils.getString(su.zenlebex.client.R.string.gps_required), true);
        return false;
    }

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
                    for (StatusCallback callback : (ArrayList<StatusCallback>) this.orderListeners.getBroadcastItems()) {
                        try {
                            this.orderActive = true;
                            callback.onEvent(profile.getName(), profile.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.orderListeners.finishBroadcast();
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
        Logger.debug("SkatService", String.format("location error: %d", code));
        if (this.isActive()) {
            this.setActive(false);
            this.taximeter.setActive(false);
        }

        // error 1: recreate the location provider
        if (code == 1) {
            this.connection.stop();
            this.connection = LocationProviderFactory.create(this.getApplicationContext(), this);
            this.connection.start(1000L);
        }

    }

    public void checkAutoRegistration(boolean forceRegister)
    {
        if (this.connection2 == null || this.orderHolder.currentOrder != null)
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

        if (!forceRegister && this.lastOrderDate != null && TimeUnit.MILLISECONDS.toSeconds(diffTime) <= this.retryCount)
            return;

        Logger.debug("skat", "Проверка координат на вхождение в районы");
        synchronized (this.pendingCallbacks)
        {
            if (this.pendingCallbacks != null)
            {
                for (RegionPolygon region : this.pendingCallbacks)
                {
                    if (!region.contains(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()))
                        continue;

                    Logger.debug("skat", String.format("Есть вхождение в регион %s", region.getId()));
                    if (this.confirmedOrderId != null && this.confirmedOrderId.equals(region.getId()))
                        continue;

                    this.connection2.sendRaw(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f",
                            this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
                }
            }
        }

        this.lastOrderDate = n;
    }

    public void broadcastStatus()
    {
        StatusNotification.update(this);

        String cacheText = null;

        int activeOrders = getActiveOrderFlag();
        int pendingOrders = getPendingCount();

        int settings = this.dataStore.orders.getQueue().size();

        if (this.hasOrder())
        {
            Order o = this.dataStore.orders.getNextOrder();
            if (o != null && !o.getId().equals(this.orderHolder.getOrderId()))
            {
                Place address = o.getFrom();
                if (address != null)
                    cacheText = address.formatAddress(this);
            }
        }

        for (StatusCallback j : (ArrayList<StatusCallback>) this.orderListeners.getBroadcastItems())
        {
            boolean b = activeOrders > 0;
            b &= pendingOrders > 0;
            try {
                j.onDetailsReceived(pendingOrders, settings, b, cacheText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.orderListeners.finishBroadcast();
    }

    /**
     * Called when GNSS starts.
     */
    @Override
    public void onGnssStarted()
    {
        this.clearSatelliteStatus("GNSS started; waiting for satellite status");
    }

    public void clearPendingState()
    {
        this.pendingState = null;
        this.balance = null;
        this.lastResponse = null;
    }

    public void broadcastRate(int chargeScheme, Rate rate)
    {
        for (TaximeterCallback t : (ArrayList<TaximeterCallback>) this.messageListeners.getBroadcastItems())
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

        this.messageListeners.finishBroadcast();
    }

    @Override
    public void onNetworkChanged()
    {
        if (Networking.isAvailable(this))
            NetworkNotification.onAvailable(this);
        else
            NetworkNotification.onUnavailable(this);
    }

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

                    String request = String.format(Locale.ENGLISH, "$ORDST;%s;%s", this.orderHolder.currentOrder.getId(), this.currentOrderStatus);
                    this.sendToServer(request);
                    this.orderHolder.saveStateToFile();
                    this.taximeter.start(this.orderHolder.currentOrder, true, true);
                    try
                    {
                        this.sendOrderState(this.orderHolder.currentOrder);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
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

    public void unbindOrder(int orderId)
    {
        if (orderId >= 0)
        {
            this.dataStore.orders.delete(orderId);
            try
            {
                this.requestServer("UNBINDORD", String.valueOf(orderId), new CommandCallback()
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
        int cnt = 0;
        for (GpsSatellite status : (List<GpsSatellite>) statusitems)
        {
            if (status.isUsedInFix())
                cnt++;
        }

        this.extras = DesugarCollections.unmodifiableList(new ArrayList<>(statusitems));
        this.activeProfileId = statusitems.size();
        this.lastCode = cnt;
        this.lastTrackTime = SystemClock.elapsedRealtime();

        this.handler.removeCallbacks(this.satelliteTimeoutTask);
        this.handler.postDelayed(this.satelliteTimeoutTask, 15000L);

        this.notifyGpsStatusChanged();
        this.notifySatellitesChanged();
    }

    public void applyGpsMode(int mode)
    {
        this.notifier.applyMode(mode);
    }

    public void startConnection()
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
                    if (!connection2.tryConnect())
                        SkatService.postToHandlerFor(SkatService.this, "Inconsistency in Skatable.doConnect()");
                }
                catch (SkatException e)
                {
                    // disable SSL and report the error
                    SharedPreferences.Editor config = prefs.edit();
                    config.putBoolean("useSsl", false);
                    config.apply();

                    String message = e.getLocalizedMessage();
                    if (e.getCause() != null)
                        message += "\n" + e.getCause().getLocalizedMessage();
                    SkatService.postToHandlerFor(SkatService.this, message);

                    SkatService.logSkatInfoFor(SkatService.this, "SkatException in doConnect():");
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    // disable SSL in preferences
                    SharedPreferences.Editor config = prefs.edit();
                    config.putBoolean("useSsl", false);
                    config.apply();

                    SkatService.logSkatInfoFor(SkatService.this, "SkatException in doConnect(): " + e.getLocalizedMessage());
                    SkatService.postToHandlerFor(SkatService.this, e.getLocalizedMessage());
                }
                finally
                {
                    SkatService.setWorker(SkatService.this, null);
                }
            }
        };

        this.connectionThread.start();
        this.setState(1);
    }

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
                this.notifyOrderNext(null, 0L);
            }

            return o;
        }
    }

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

        if (this.connection2 != null) {
            this.connection2.reset();
        }

        Logger.debug("skat", "skat disconnect success");
        this.connection2 = null;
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

    public void fillExtras(Order order)
    {
        if (order.hasExtras())
        {
            for (OrderExtra extra : (List<OrderExtra>) order.getExtras())
            {
                if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null)
                    extra.setGlobalExtra(getGlobalExtra(extra.getExtraId()));
            }
        }
    }
}
