package su.zenlebex.client.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import broadcast.StateBroadcaster;
import data.DataStore;
import extra.ExtraData;
import fare.TaximeterController;
import gps.GpsController;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import skat.link.SkatSession;
import net.CommandChannel;
import net.Connection;
import notification.OrderNotifier;
import app.orders.OrderStatusChecks;
import sound.SoundPlayer;
import app.support.CommandCallback;
import support.GpsUtils;
import app.support.Logger;
import app.support.MessageSound;
import app.support.SocketClient;
import support.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.push.FCMessagingService;

public class SkatService extends Service implements Connection.Listener, CommandChannel.Listener, SocketClient.CommandListener {
  public DataStore dataStore;
  public SharedPreferences prefs;
  private boolean gpsEnabled;
  public OrderStateController orderHolder;
  public String deviceUuid;
  protected boolean initialized;
  private Connection connection;
  public ChatManager chatNotifier;
  private CommandChannel commandChannel;
  public HomeModeManager connectionBuilder;
  public SkatSession connection2;
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
  public Location lastLocation;
  private Location previousLocation;
  private PowerManager.WakeLock wakeLock;
  private long lastTimestamp;
  private SkatServiceApi.Stub binder;
  public GpsController notifier;
  public StateBroadcaster locationProvider;
  public TaximeterController taximeter;
  public SoundPlayer soundPlayer;
  public MessageSound messageSound;
  public CompletedOrderStore orderFlow;
  public int state = 1;
  private boolean active = false;
  private long lastFixOffset = 0L;
  private int code = -1;
  private List extras = Collections.EMPTY_LIST;
  public final ListenerSet orderListeners = new ListenerSet();
  public final ListenerSet connectionListeners = new ListenerSet();
  public final ListenerSet chatListeners = new ListenerSet();
  public final ListenerSet statusListeners = new ListenerSet();
  public final ListenerSet alertListeners = new ListenerSet();
  public Handler handler = new Handler();
  protected boolean bound;
  public List profiles;
  public boolean debugMode;
  public RemoteCallbackList callbacks;
  public boolean orderHandled;
  public SkatServiceBinder serviceBinder;
  private String sessionToken;
  public List banReasons;
  public boolean hasUpdates;
  public Integer pendingOrderId;
  public final Map activeItems;
  public Integer requestedOrderId;
  public Integer checkedOrderId;
  public int freeTimeoutMinutes;
  private String[] alertTones;
  private final List regionPolygons;
  public int activeProfileIndex;
  public List pendingOrders;
  private boolean sessionInitSent;
  boolean commandListenerRegistered;
  private final Runnable locationRetryTask;

  public synchronized GlobalExtra getGlobalExtra(int id) {
    ExtraData data = dataStore.extraStore.getItem(id);
    return data != null ? new GlobalExtra(data) : null;
  }

  public void sendCommand(String command, JSONObject params, CommandCallback callback) {
    connection2.sendJson(command, params, callback);
  }

  public synchronized List<GlobalExtra> getGlobalExtras() {
    List<GlobalExtra> extras = new ArrayList<>();
    List<ExtraData> items = dataStore.extraStore.getAll();
    // Never returns null. A missing store list gives an empty list, and each call builds a new
    // list.
    if(items == null) {
      return extras;
    }
    for (ExtraData data : items) {
      extras.add(new GlobalExtra(data));
    }
    return extras;
  }

  public void sendCurrentTrack() {
    sendTrack(orderHolder.currentOrder);
  }

  public boolean isActive() {
    return this.active;
  }

  public void sendTrack(Order order) {
    if (order == null) {
      return;
    }
    // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale, so the server
    // can split fields on ';'.
    sendToServer(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s", order.getId(),
        Double.valueOf(lastLocation.getLongitude()), Double.valueOf(lastLocation.getLatitude()),
        Integer.valueOf(taximeter.getDistance()), Float.valueOf(lastLocation.getSpeed()),
        Float.valueOf(lastLocation.getBearing()), taximeter.getCost(), Integer.valueOf(taximeter.getTravelTime()),
        Integer.valueOf(taximeter.getWaitingTime()), Integer.valueOf(taximeter.getIdleTime()),
        Integer.valueOf(taximeter.getTariffZone())));
  }

  public void sendSessionInit(int i) {
    // The flag is set before sending. It records the attempt, not a server reply.
    sessionInitSent = true;
    sendToServer(String.format(Locale.ENGLISH, "$SESSION_INIT;;%d", Integer.valueOf(i)));
  }

  public SharedPreferences getPreferences() {
    return prefs;
  }

  public void acceptOrder(Order order) {
    handleOrder(order, false);
  }

  public RegionPolygon findRegionPolygon(final int id) {
    synchronized(regionPolygons)
    {
      // Polygons without an id never match. The first match wins, under the list's own lock.
      for (RegionPolygon p : (List<RegionPolygon>) regionPolygons)
        if (p.getId() != null && p.getId() == id)
          return p;
      return null;
    }
  }

  public void handleOrder(Order order, boolean received) {
    Logger.info("skat", "Установка активного заказа");
    if (order == null) {
      orderHolder.clearOrder();
      return;
    }
    int timeout = Integer.parseInt(prefs.getString("timeselect_timeout", "15"));
    // Unconfirmed orders are stored with status 5 before the busy check, so even orders rejected
    // below are saved with that status.
    if (!order.isConfirmed()) {
      order.setStatus(5);
      saveOrder(order);
    }
    Integer orderId = order.getId();
    Integer status = order.getStatus();
    Rate rate = order.getRate();
    orderHandled = false;
    // While the taximeter runs, the incoming order never replaces the current one. A different
    // order is acknowledged and rejected as busy; the same order is ignored silently.
    if (taximeter.isRunning()) {
      Logger.info("skat", "Запущен таксометр, игнорируем заказ");
      if (!orderId.equals(orderHolder.getOrderId())) {
        Logger.info("skat", "Отклоняем заказ [C]");
        // $RCV is sent only when the server has not already seen delivery of this order. The same
        // rule applies in the normal path below.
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
          sendAlert(102, String.format(getString(su.zenlebex.client.R.string.already_on_order), order.getId(),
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
      orderHolder.reset();
      orderHolder.setOrder(order);
      if (order.isConfirmed()) {
        Logger.info("skat", "Заказ уже подтвержден, таймер не запускаем");
        Integer currentStatus = orderHolder.currentOrder.getStatus();
        // A confirmed order with no status or with status 5 or 1 is moved to status 2 before
        // waiting mode is decided.
        if (currentStatus == null || currentStatus.intValue() == 5 || currentStatus.intValue() == 1) {
          updateOrderStatus(2);
        }
        currentStatus = orderHolder.currentOrder.getStatus();
        if (currentStatus != null && (currentStatus.intValue() == 3 || currentStatus.intValue() == 11)) {
          orderHolder.enableWaiting();
        }
      } else {
        OrderStateController holder = orderHolder;
        // Unconfirmed orders get a fresh response timer from the "timeselect_timeout" preference.
        // A non-numeric value makes parseInt throw.
        holder.expired = false;
        holder.setTimeout(timeout);
        orderHolder.startTimer();
        orderHolder.markPending();
      }
      orderHolder.notifyChanged();
      if (!received) {
        sendToServer("$RCV;" + orderId);
      }
      if (order.getPlaces() != null) {
        JSONArray array = new JSONArray();
        for (Place place : (List<Place>) order.getPlaces()) {
          array.put(place.toJson());
        }
      }
      // A null rate leaves the taximeter and freeTimeoutMinutes untouched. The free-waiting
      // calculation below then uses the previous value.
      applyRate(rate);
      // The taximeter state is copied into the order before saving, so the stored order matches
      // the running meter.
      order.setTaximeterState(taximeter.getState());
      saveOrder(order);
      broadcastOrder(order);
      // Silent statuses skip the notification and sounds. Otherwise the spoken text is prepared
      // first and spoken only after the order sound finishes.
      if (!OrderStatusChecks.isSilent(status)) {
        notifyOrder(order);
        String text = order.getSpeechText(this);
        messageSound.prepare(text);
        soundPlayer.playThen("orderSound", () -> messageSound.speak(text));
      }
      Integer currentStatus = orderHolder.currentOrder.getStatus();
      if (currentStatus != null) {
        if (currentStatus.intValue() == 10 || currentStatus.intValue() == 11) {
          DateTime now = DateTime.now();
          if (currentStatus.intValue() == 11) {
            // Remaining free waiting in seconds. With 5 free minutes and waiting started 120 s
            // ago, the timeout is 300 - 120 = 180; it turns negative once the free time has run
            // out.
            int seconds = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getWaitingStartedAt()), now).getSeconds();
            orderHolder.setTimeout(freeTimeoutMinutes * 60 - seconds);
            orderHolder.enableWaiting();
          }
          if (currentStatus.intValue() == 10) {
            // With 10 arrival minutes and confirmation 200 s ago, the timeout is 600 - 200 = 400.
            // Without arrival minutes it is minus the elapsed seconds.
            int seconds = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getConfirmedAt()), now).getSeconds();
            if (orderHolder.currentOrder.getArrivalMinutes() != null) {
              orderHolder.setTimeout(orderHolder.currentOrder.getArrivalMinutes().intValue() * 60 - seconds);
            } else {
              orderHolder.setTimeout(-seconds);
            }
          }
          orderHolder.startTimer();
          soundPlayer.play("sound:order:confirmed");
        }
        // Accepted orders restart the arrival countdown from acceptedAt. This needs both
        // acceptedAt and arrival minutes; otherwise no timer is started here.
        if ((currentStatus.intValue() == 60 || currentStatus.intValue() == 2)
            && orderHolder.currentOrder.getAcceptedAt() != null && orderHolder.currentOrder.getArrivalMinutes() != null) {
          int seconds = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getAcceptedAt()), DateTime.now()).getSeconds();
          orderHolder.setTimeout(orderHolder.currentOrder.getArrivalMinutes().intValue() * 60 - seconds);
          orderHolder.startTimer();
          soundPlayer.play("sound:order:confirmed");
        }
      }
    }
  }

  public String getSessionToken() {
    return this.sessionToken;
  }

  public void sendProfileChange(final int profileIndex) {
    connection2.sendNumber("SETPROFILE", profileIndex, new CommandCallback() {
      @Override
      public void onResult(String command, String e, List params) {
        // A null error means success. The active profile index changes only after the server
        // confirms.
        if(e == null) {
          activeProfileIndex = profileIndex;
          broadcastState();
          connectionBuilder.refreshHome();
          return;
        }
        Logger.debug("skat", String.format("%s %s", e, params));
        String errorCode = getString(su.zenlebex.client.R.string.profile_change_error);
        // For ProfileException the first reply parameter replaces the generic message text. Any
        // other error shows the generic text.
        if (e.equals("ProfileException")) {
          if (params.size() > 0) {
            errorCode = (String)params.get(0);
          }
        }
        showMessage(errorCode, false);
      }
    });
  }

  public void handleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      if(action != null) {
        // The actions are checked independently. An unknown action or a null intent does nothing.
        if(action.equals("chat.reply")) {
          this.chatNotifier.handleReply(intent);
        }

        if(action.equals("notify.hide")) {
          int id = intent.getIntExtra("notify.id", -1);
          this.notifier.hideNotification(id);
        }
        if(action.equals("order.dismiss")) {
          // A missing extra yields id -1. A RemoteException from marking the order done is
          // ignored.
          int id = intent.getIntExtra("order.order_id", -1);
          OrderNotifier.dismiss(this, id);
          findPendingOrder(id);
          try {
            binder.markOrderDone(id);
          } catch (RemoteException ex) {

          }
        }
      }
    }
  }

  public void applyRate(Rate rate) {
    if (rate == null) {
      Logger.debug("skat", "Тариф отсутсвует");
      return;
    }
    // The taximeter is cleared before the new rate is set, so no distance or cost carries over
    // between orders.
    taximeter.clear();
    taximeter.setRate(rate);
    freeTimeoutMinutes = taximeter.getFreeMinutes();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  // Resolves the country and region of a location and stores it, at most once a day.
  private static class LocationAddressTask extends AsyncTask {
    /**
     * English locale so stored country, region and city names do not depend on the device
     * language.
     */
    private final Geocoder geocoder = new Geocoder(App.getAppContext(), Locale.ENGLISH);

    public LocationAddressTask() {}

    protected String resolveAddress(Location... locations) {
      Location location = locations[0];
      int lastLocationDate = App.getDefaultPreferences().getInt("last_location_date", 0);
      Date lastDateObj = null;
      if(lastLocationDate != 0) {
        lastDateObj = new Date();
        lastDateObj.setTime((long)lastLocationDate);
      }

      Calendar today = Calendar.getInstance();
      // Lookups run only when the stored date is older than 24 hours before now, or when no date
      // is stored (0).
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
            if(region != null) {
              // The result takes the form "<country code>, <region>, <city>", with the region part
              // dropped when the geocoder gives none.
              city = region + "" + ", " + city;
            }

            String countryCity = address.getCountryCode() + "" + ", " + city;
            Date now = new Date();
            String lastKnown = App.getDefaultPreferences().getString("location_address", "");
            // A changed address is committed synchronously before the push token is refreshed. An
            // unchanged one only moves the date forward, written asynchronously.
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

  // Periodically reports the current position and, while an order is active, its track.
  private class GpsTimerTask extends TimerTask {
    @Override
    public void run() {
      final SkatService ctx = SkatService.this;
      Order order = ctx.orderHolder.currentOrder;
      // The inactivity mark is posted to the handler's thread rather than run on the timer thread.
      ctx.handler.post(() -> markGpsInactiveFor(ctx));
      // A position is sent only for a present, non-stale fix while the service is active.
      if(ctx.lastLocation != null && ctx.isActive() && !isFixStaleFor(ctx)) {
        ctx.sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", ctx.lastLocation.getLongitude(), ctx.lastLocation.getLatitude(), ctx.lastLocation.getSpeed(), ctx.lastLocation.getBearing()));
        if (order != null && (ctx.taximeter.isRunning() || ctx.banReasons.contains("tracks.by_type"))) {
            ctx.sendTrack(order);
        }
      } else {
        Logger.info("skat", "нет координаты GPS");
        // The previous fix is used only while its age is within the last-fix limit. Otherwise the
        // two-field "$GPS;0;0" marks no position.
        if(getPreviousLocation(ctx) != null && GpsUtils.getAge(getPreviousLocation(ctx)) <= getLastFixTimeFor(ctx)) {
          ctx.sendToServer(String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f", getPreviousLocation(ctx).getLongitude(), getPreviousLocation(ctx).getLatitude(), getPreviousLocation(ctx).getSpeed(), getPreviousLocation(ctx).getBearing()));
        } else {
          ctx.sendToServer("$GPS;0;0");
        }
        // Tracks still go out without a fresh fix, as long as some location exists and the
        // taximeter runs or "tracks.by_type" is listed.
        if (ctx.lastLocation != null && (ctx.taximeter.isRunning() || ctx.banReasons.contains("tracks.by_type"))) {
          if (order != null) {
            ctx.sendTrack(order);
          }
        }
      }
    }
  }
}
