package su.zenlebex.client.service;

import alarm.AlarmController;
import support.OverlayUtils;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;
import broadcast.StateBroadcaster;
import comm.ConnectionManager;
import comm.LinkMonitor;
import data.DataStore;
import entity.ArticleRecord;
import entity.OrderRecord;
import fare.TaximeterController;
import gps.GpsController;
import j$.util.Objects;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import sound.SoundPlayer;
import app.orders.OrderStatusChecks;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.PendingOrder;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.model.TaximeterData;
import su.zenlebex.client.model.User;
import su.zenlebex.client.taxometr.TaxometrResult;
import app.support.Logger;
import app.support.SocketClient;
import util.ServiceLauncher;

/**
 * Keeps orders, articles, profile data and taximeter state, and fans changes out to the four
 * listener lists.
 */
public class SkatService extends Service implements ConnectionManager.Listener, LinkMonitor.Listener, SocketClient.Listener {
    public DataStore dataStore;
    public SharedPreferences prefs;
    public OrderHolder orderHolder;
    public ServiceMonitor serviceMonitor;
    protected boolean online;
    protected Integer currentOrderStatus;
    private String pendingState;
    private Double balance;
    private JSONObject lastResponse;
    private LocationAddressTask fixTask;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    public AlarmController alarmController;
    private RemoteCallback.Stub remoteCallback;
    public GpsController gpsController;
    public StateBroadcaster stateBroadcaster;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public TaximeterController taximeter;
    public SoundPlayer soundPlayer;
    public OrderLog orderLog;
    public final CallbackList profileListeners = new CallbackList();
    public final CallbackList orderListeners = new CallbackList();
    public final CallbackList taximeterListeners = new CallbackList();
    public final CallbackList articleListeners = new CallbackList();
    public Handler handler = new Handler();
    protected boolean polygonsLoaded;
    private final Map pendingOrders;
    public boolean started;
    protected int connectionState;
    public int orderCount;
    public Integer currentUserId;
    private String[] tokens;
    private final List regionPolygons;
    private Date lastOrderDate;
    private int retryCount;
    private Integer lastRegionId;
    public User user;
    private Map extraSettings;
    public boolean paused;
    public List orderQueue;
    public int activeOrderIndex;
    public List tariffs;
    public SparseArray orderTimers;
    boolean destroyed;

    public void showToast(final String message, final boolean longDuration) {
        // Toast needs a Looper thread. Posting through handler, which is created when the service
        // object is built, lets callers on any thread use this method.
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

            // Line breaks are dropped, and JSON text does not depend on them.
            while (null != (nextLine = reader.readLine())) {
                builder.append(nextLine);
            }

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
                // A close failure returns before parsing, even when the whole file was read.
                return;
            }
        }

        // A missing or unreadable file leaves the current polygons untouched.
        if (!read) {
            return;
        }

        // The clear and refill both happen under the list's own lock.
        synchronized (regionPolygons) {
            if (builder == null) {
                return;
            }

            try {
                // The text is parsed before the list is cleared, so malformed JSON keeps the
                // polygons already loaded. An error inside the loop comes after the clear and
                // leaves only the polygons added so far.
                JSONArray polygons = new JSONArray(builder.toString());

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

    public void notifyOrdersUpdated() {
        List items = dataStore.orders.getActive();
        List list = new ArrayList();
        Iterator it = items.iterator();

        while (it.hasNext()) {
            OrderRecord record = (OrderRecord) it.next();

            list.add(new Order(record));
        }

        // Each beginBroadcast is paired with finishBroadcast. The per-callback catch keeps one
        // failing listener from skipping the rest or the finishBroadcast call.
        Iterator it2 = orderListeners.beginBroadcast().iterator();

        while (it2.hasNext()) {
            OrdersCallback callback = (OrdersCallback) it2.next();

            try {
                callback.onOrdersUpdated(list);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        orderListeners.finishBroadcast();
        clearFixTask();
    }

    public void notifyAllOrdersClosed() {
        List list = new ArrayList();

        List records = dataStore.orders.getClosed();
        Iterator it = records.iterator();

        while (it.hasNext()) {
            OrderRecord record = (OrderRecord) it.next();

            list.add(new Order(record));
        }

        notifyOrdersClosed(list);
    }

    /**
     * Uses type 1, with the timeout taken from preferences.
     */
    public void requestOrder(Order order) {
        requestOrder(order, 1);
    }

    public void notifyOrdersClosed(List token) {

        Iterator it = orderListeners.beginBroadcast().iterator();

        while (it.hasNext()) {
            OrdersCallback callback = (OrdersCallback) it.next();

            try {
                callback.onOrdersClosed(token);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        orderListeners.finishBroadcast();
    }

    public void requestOrder(Order order, int status) {
        requestOrder(order, status, null);
    }

    public void requestOrder(Order order, int type, Integer timeout) {
        if (timeout == null) {
            // The preference is stored as a string, with "15" seconds as the default. A
            // non-numeric value makes parseInt throw NumberFormatException.
            String t = prefs.getString("timeselect_timeout", "15");
            Objects.requireNonNull(t);

            timeout = Integer.parseInt(t);
        }

        // The deadline is absolute epoch milliseconds, so a 15-second timeout gives now + 15000.
        long time = System.currentTimeMillis() + (timeout * 1000);

        Logger.info("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + time);

        // Type 2 always goes straight to the server request. For other types, a true result from
        // notifyOrderStatus ends the method here, so no request is sent and no activity is
        // launched.
        if (type != 2 && notifyOrderStatus(order, type, time)) {
            return;
        }

        sendOrderRequest(order, type, time);

        if (type != 2 && OverlayUtils.isAutoLaunchEnabled(this)) {
            Intent intent = new Intent(this, MainActivity.class);

            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setAction("android.intent.action.MAIN");
            // 272629760 is 0x10400000, which includes FLAG_ACTIVITY_NEW_TASK (0x10000000). Android
            // requires that flag to start an activity from a Service context.
            intent.setFlags(272629760);

            startActivity(intent);
        }
    }

    public void dismissOrder(Integer orderId, boolean force, Integer statusCode) {
        dismissOrder(orderId, force, statusCode, false);
    }

    public void shutdown() {
        // $EXIT is sent before GPS, the alarm, the reminder and the service itself are stopped.
        sendCommand("$EXIT");
        gpsController.setEnabled(false);
        alarmController.enableAlarm(false);
        alarmController.enableReminder(false);
        notStartedNotificator.cancel();
        ServiceLauncher.stop(this);
    }

    public void dismissOrder(Integer orderId, boolean force, Integer statusCode, boolean alreadyNotified) {
        PendingOrder pending = findPendingOrder(orderId);

        // The cancel notification and sound play only when alreadyNotified is true and no pending
        // order matches the id. The removal below happens in every case.
        if (alreadyNotified && (pending == null)) {
            String message = this.getString(su.zenlebex.client.R.string.order_cancelled);
            Order order = dataStore.orders.findById(orderId);

            if (order != null) {
                message += ("\n" + order.toString());
            }

            showNotification(102, message);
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

        // Nothing is broadcast while pendingState is null.
        if (pendingState != null) {
            if (lastResponse != null) {
                JSONArray groups = lastResponse.optJSONArray("groups");

                // A non-empty "groups" array sends the raw response to onMessage and skips all
                // balance callbacks.
                if ((groups != null) && (groups.length() > 0)) {
                    it = profileListeners.beginBroadcast().iterator();

                    while (it.hasNext()) {
                        StatusCallback callback = (StatusCallback) it.next();

                        try {
                            callback.onMessage(lastResponse.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    profileListeners.finishBroadcast();

                    return;
                }

                try {
                    String balanceType = lastResponse.getString("type");

                    switch (balanceType) {
                        case "prepay": {
                            // A missing "duration", like a missing "type" above, throws
                            // JSONException before any callback. Listeners then hear nothing and
                            // only an error is logged.
                            int duration = lastResponse.getInt("duration");

                            it = profileListeners.beginBroadcast().iterator();

                            while (it.hasNext()) {
                                StatusCallback callback2 = (StatusCallback) it.next();

                                try {
                                    callback2.onPriceChanged(pendingState, balance, duration);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }

                            profileListeners.finishBroadcast();

                            return;
                        }

                        case "postpay": {
                            it = profileListeners.beginBroadcast().iterator();

                            while (it.hasNext()) {
                                StatusCallback callback3 = (StatusCallback) it.next();

                                try {
                                    // billing_time is read per callback inside that callback's own
                                    // try. A missing key is therefore caught for each listener
                                    // instead of ending the method.
                                    callback3.onTransactionDone(pendingState, balance, lastResponse.getString("billing_time"));
                                } catch (Exception ex3) {
                                    ex3.printStackTrace();
                                }
                            }

                            profileListeners.finishBroadcast();

                            return;
                        }
                    }

                    // Any type other than prepay or postpay falls through to a plain balance
                    // update.
                    it = profileListeners.beginBroadcast().iterator();

                    while (it.hasNext()) {
                        StatusCallback callback4 = (StatusCallback) it.next();

                        try {
                            callback4.onBalanceChanged(pendingState, balance);
                        } catch (Exception ex4) {
                            ex4.printStackTrace();
                        }
                    }

                    profileListeners.finishBroadcast();

                } catch (JSONException ex) {
                    Logger.error("skat", "Unable to retrieve profile data");
                }
            } else {
                it = profileListeners.beginBroadcast().iterator();

                while (it.hasNext()) {
                    StatusCallback callback = (StatusCallback) it.next();

                    try {
                        callback.onBalanceChanged(pendingState, balance);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                profileListeners.finishBroadcast();
            }
        }
    }

    /**
     * Holds both this service's monitor and orderHolder's. A null id returns before anything
     * changes.
     */
    public synchronized void removeOrderState(Integer orderId, boolean isOneTime, Integer orderStatus, boolean isBusinessOrder) {
        if (orderId == null) {
            return;
        }

        synchronized (orderHolder) {
            orderLog.remove(orderId.toString());

            Order currentOrder = orderHolder.currentOrder;
            boolean isCurrent = (currentOrder != null) && orderId.equals(currentOrder.getId());

            if (isCurrent) {
                orderHolder.clearOrder();
                orderHolder.clearRoute();
                orderHolder.clearTimers();
                taximeter.reset();
            }

            // The record is read before the possible delete below, so an archived order can still
            // reach updateOrder with its new status.
            Order o = this.dataStore.orders.findById(orderId);

            if (OrderStatusChecks.isArchivedStatus(orderStatus)) {
                this.dataStore.orders.delete(orderId);
            }

            TaximeterController tc = this.taximeter;

            // The taximeter is detached only when it is active and bound to this order.
            if (tc.isActive() && (tc.getOrder() != null) && orderId.equals(tc.getOrder().getId())) {
                tc.setOrder(null);
            }

            if (isOneTime && (this.currentUserId != null) && this.currentUserId.equals(orderId)) {
                this.currentUserId = null;
            }

            boolean isPreliminary = false;

            // A known order takes the new status. The second argument to updateOrder is true only
            // for non-archived statuses.
            if (o != null) {
                o.setStatus(orderStatus);

                boolean updateRequired = !OrderStatusChecks.isArchivedStatus(orderStatus);

                isPreliminary = updateRequired;
                updateOrder(o, isPreliminary);
            } else {
                // With no stored record, a bare order carrying only the id and status is still
                // passed to updateOrder.
                Order ghostOrder = new Order();
                ghostOrder.setId(orderId);
                ghostOrder.setStatus(orderStatus);

                updateOrder(ghostOrder, false);
            }

            // Only removing the current order moves the flow on. The next stored order is handled,
            // or the service goes idle when none is left. Business removals skip this step.
            if (isCurrent && !isBusinessOrder) {
                Order nextOrder = this.dataStore.orders.findNext();

                if (nextOrder != null) {
                    handleOrder(nextOrder, true);
                } else {
                    setIdleState(true);
                }
            }
        }
    }

    public void applyOrderStatus(Integer nextStatus) {
        applyOrderStatus(nextStatus, false);
    }

    public void notifyOrderCancelled(Order data) {
        Iterator it = taximeterListeners.beginBroadcast().iterator();
        while (it.hasNext()) {
            try {
                ((TaximeterCallback) it.next()).cancelOrder(data);
            } catch (RemoteException unused) {
            }
        }
        taximeterListeners.finishBroadcast();
    }

    public void applyOrderStatus(Integer status, boolean isChanged) {
        boolean isChanged2 = false;

        // Activation fires only when isChanged is false, the new status is 4 and the previous
        // status was different. currentOrderStatus is compared before it is overwritten below.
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
                ((RemoteCallbackImpl) remoteCallback).activateOrder(orderHolder.currentOrder.getId());
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void notifyOrderFinished(Order data, TaxometrResult taxometrResultParcelable, int reason) {
        Iterator it = taximeterListeners.beginBroadcast().iterator();

        while (it.hasNext()) {
            try {
                ((TaximeterCallback) it.next()).finishOrder(data, taxometrResultParcelable);
            } catch (RemoteException unused) {
            }
        }

        taximeterListeners.finishBroadcast();
    }

    public void updateArticle(Article data) {
        // Lookup and save share the DataStore.class lock with updateArticles. Listeners are
        // notified after the lock is released.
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

        Iterator it = articleListeners.beginBroadcast().iterator();

        while (it.hasNext()) {
            ArticlesCallback callback = (ArticlesCallback) it.next();

            try {
                callback.onArticle(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        articleListeners.finishBroadcast();
    }

    public void setPreOrderById(int id) {
        Order order = dataStore.orders.findById(id);

        // An unknown id is only logged, and no order is handled.
        if (order == null) {
            Logger.debug("skat", "Предварительный заказ не найден в списке");

            return;
        }

        setPreOrder(order);
    }

    public void notifyTaximeterData(boolean engineRunning, boolean waiting, float movingDistanceKm, BigDecimal totalCost, int movingTime, int waitingTime, String tariffName, float currentSpeed, int stops, int extras, boolean finished, String pos1, String pos2, String text) {
        Order currentOrder = orderHolder.currentOrder;
        if ((currentOrder == null) || (currentOrder.getId() != null)) {
            // Cost is sent as a whole number of hundredths: 123.456 becomes 123.46, then 12346.
            // HALF_DOWN rounds an exact half toward zero, so 12.345 becomes 12.34 and then 1234.
            long longValue = totalCost.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();

            TaximeterData taximeterData = new TaximeterData(orderHolder.currentOrder.getId(), finished, waiting, engineRunning, currentSpeed, longValue, movingDistanceKm, movingTime, waitingTime, stops, extras, pos2, text, tariffName);

            Iterator it = taximeterListeners.beginBroadcast().iterator();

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

    public void updateArticles(List out0) {
        List out = new ArrayList();

        synchronized (DataStore.class) {
            List ids = new ArrayList();

            // Starts from every stored id. Ids still left after the loop are absent from the
            // incoming list and get deleted, so an empty list clears all stored articles.
            for (ArticleRecord record : (List<ArticleRecord>) dataStore.articles.getAll()) {
                ids.add(record.getId());
            }

            Iterator it = out0.iterator();
            while (it.hasNext()) {
                Article article = (Article) it.next();
                ids.remove(article.getId());

                ArticleRecord record = (ArticleRecord) dataStore.articles.findById(article.getId());

                // An existing record keeps its stored fields and takes only the new data.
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

        // Listeners receive the saved articles sorted by Article.COMPARATOR, not in arrival order.
        Collections.sort(out, Article.COMPARATOR);
        Iterator it3 = articleListeners.beginBroadcast().iterator();

        while (it3.hasNext()) {
            ArticlesCallback callback = (ArticlesCallback) it3.next();

            try {
                callback.onArticles(out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        articleListeners.finishBroadcast();
    }

    public void setPreOrder(Order order) {
        Logger.debug("skat", "Устанавливаем текущий предварительный заказ из активити: " + order.getId());

        handleOrder(order, true);
    }

    public void updateOrder(Order order) {
        updateOrder(order, true);
    }
}
