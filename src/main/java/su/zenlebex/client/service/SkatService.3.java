package su.zenlebex.client.service;

import alarm.AlarmController;
import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import broadcast.StateBroadcaster;
import data.DataStore;
import gps.GpsController;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import link.ConnectionCallback;
import skat.link.SkatClient;
import skat.link.SkatSession;
import location.CommandChannel;
import location.Connection;
import location.ConnectionFactory;
import notification.StatusNotification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import sound.SoundPlayer;
import storage.LocationStore;
import su.zenlebex.client.model.GlobalExtra;
import app.support.LocaleUtil;
import app.support.Logger;
import app.support.SocketClient;
import support.StringUtils;
import fare.TaximeterController;

public class SkatService extends Service
        implements Connection.Listener, CommandChannel.Listener, SocketClient.Listener {
    public AlarmController alarmController;
    private String statusMessage;
    public HomeModeManager connectionBuilder;
    private Timer timer;
    protected boolean extrasDirty;
    public SkatSession connection2;
    protected boolean smsTemplatesRequested;
    private final Map cache;
    public List smsTemplates;
    private AtomicBoolean connected;
    private SequenceCounter sessionState;
    public Location lastLocation;
    private Location previousLocation;
    public int state = 1;
    /**
     * In seconds; connectionFailed doubles it and caps it at 600.
     */
    private int reconnectDelay; // Пауза между попытками.
    private boolean gpsEnabled;
    private String[] alertTones;
    public DataStore dataStore;
    public SoundPlayer soundPlayer;
    private Connection connection;
    private CommandChannel commandChannel;
    /**
     * Immutable until it is replaced, so adding to it throws UnsupportedOperationException.
     */
    private List extras = Collections.EMPTY_LIST;
    public SharedPreferences preferences;
    private SkatServiceInterface.Stub lis;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    private Map params;
    public StateBroadcaster stateBroadcaster;
    public Integer confirmedOrderId;
    public boolean hasOrderAlert;
    /**
     * Created with the service, so posted tasks run on the looper of the thread that constructs
     * it.
     */
    public Handler handler = new Handler();
    public List banReasons;
    public boolean bonusFlag;
    public boolean hasPendingStart;
    private Thread parser;
    public TaximeterNotStartedNotificator notStartedNotificator;
    public int adsTotal;
    public boolean hasUpdates;
    public long updateInterval;
    public AtomicBoolean connectionRequired;
    private long startTime;
    public GpsController gpsController;
    private Integer gpsInterval;
    private boolean debugMode;
    private PowerManager.WakeLock wakeLock;
    public Integer lastPosY;
    public TaximeterController taximeter;
    private boolean active = false;
    private int parkingId = -1;
    private int queuePosition = -1;
    public final ListenerList orderListeners = new ListenerList();
    public final ListenerList messageListeners = new ListenerList();
    public final ListenerList locationListeners = new ListenerList();
    public final ListenerList taximeterListeners = new ListenerList();
    public final ListenerList parkingListeners = new ListenerList();
    public final ListenerList balanceListeners = new ListenerList();
    public final ListenerList chatListeners = new ListenerList();
    public final ListenerList settingsListeners = new ListenerList();
    public final ListenerList connectionListeners = new ListenerList();
    public Integer pendingOrderId;

    private void connectionFailed(String status) {
        logSkatMessage("connectionFailed: " + status);
        this.connected.set(false);
        this.setState(1);
        if (this.connectionRequired.get()) {
            StatusNotification.update(this);
            if (this.connectionRequired.get())
                logSkatMessage("connectionFailed(): registering reconnect in " + this.reconnectDelay + "s");
            else
                logSkatMessage("connectionFailed(): reconnection is not needed");
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both flags are read again when the task runs, because the link may have been
                    // dropped on purpose or restored during the wait.
                    if (SkatService.this.connectionRequired.get()) {
                        if (SkatService.this.connected.get()) {
                            logSkatMessage("Reconnect attempt aborted: we are connected again!");
                        }
                        else {
                            try {
                                reconnectNow();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, this.reconnectDelay * 1000);
            // The delay doubles only after the retry is posted, so each retry waits the old value:
            // 10s, then 20, 40 and so on up to 320, then 640 is capped to 600.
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
        ConnectionCallback callback = new ConnectionCallback() {
            @Override
            public void onError(final Exception e) {
                Logger.error("SkatService", "Ошибка при подключении: " + e.toString());
                // Connection callbacks are moved onto the service handler so that state, sound and
                // listeners change on the thread that owns them.
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("skat", "Соединение закрыто с ошибкой");
                        lastPosY = null;
                        confirmedOrderId = null;
                        soundPlayer.play("disconnectSound");
                        setState(0);
                        // State 12 is broadcast only while bonusFlag is false, so repeated errors
                        // send it once.
                        if (!bonusFlag) {
                            bonusFlag = true;
                            stateBroadcaster.broadcast("SkatServiceState", 12, null, true);
                        }
                        Logger.info("skat", "Переподключаемся через " + reconnectDelay + " сек");
                        // The delay is read when this task is posted and is not doubled here,
                        // unlike in connectionFailed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SkatService.this.reconnectNow();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, reconnectDelay * 1000);
                    }
                });
            }

            @Override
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
                // The state reset above is only posted, so this check runs before it on the
                // callback thread.
                if (connectionRequired.get() == false) {
                    Logger.info("skat", "No reconnection required");
                    return;
                }
                Logger.info("skat", "Планируем переподключение");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            reconnectNow();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, reconnectDelay * 1000);
            }

            @Override public void onReconnected() {
                Logger.info("skat", "Переподключение выполнено успешно");
                SkatService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        connection2.addListener(callback);
    }

    private void createConnection() {
        try {
            // If the constructor throws NullPointerException, connection2 keeps its previous
            // value; registerConnectionCallback uses it without a null check.
            connection2 = new SkatClient(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void registerPreferenceListener() {
        prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Logger.info("SkatService", "Изменена настройка " + key);
                if (key.equals("mainServer") || key.equals("mainPort")
                        || key.equals("reservServer") || key.equals("reservPort") || key.equals("login")
                        || key.equals("password")) {
                    // перезапуск откладывается, чтобы несколько изменений подряд дали один вызов
                    handler.removeCallbacks(locationRetryTask);
                    handler.postDelayed(locationRetryTask, 300L);
                }
                if (key.equals("locale")) {
                    LocaleUtil.apply(SkatService.this);
                }
                if (key.equals("location_address")) {
                    String address = preferences.getString("location_address", null);
                    // A missing address is not saved, so the last stored one stays.
                    if (address != null) LocationStore.save("location", address);
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    private void createStateListener() {
        lis = new SkatServiceBinder(this);
    }

    private void restartLocationUpdates() {
        Logger.info("SkatService", "Restart location updates");
        // The channel is stopped before it starts again, and the old connection is dropped before
        // a new one replaces it, so two never run at once.
        commandChannel.stop();
        commandChannel.start();
        connection.disconnect();
        connection = ConnectionFactory.create(this, this);
        connection.connect(1000L);
    }

    private final Runnable locationRetryTask;

    // Тройной интервал GPS, но не меньше минуты
    private long locationTimeout() {
        // Example: 5000 ms gives 60000; 30000 gives 90000. The 3L keeps the product in long
        // arithmetic, and a null gpsInterval throws on unboxing.
        return Math.max(gpsInterval.intValue() * 3L, 60000L);
    }

    public boolean hasActiveSessions() {
        return !cache.isEmpty();
    }

    // =============================================================================================
    // =============================================================================================
    // ================================ СТАТУСЫ И РЕАКЦИЯ ПРИЛОЖЕНИЯ
    // =============================================================================================
    // =============================================================================================

    public void applyExtraParams(String status, JSONObject json) {
        // Cleared first, so keys missing from the new JSON do not survive.
        params.clear();
        // With no parameters only the notification is refreshed and no status message is sent.
        if (json == null || json.length() == 0) {
            StatusNotification.update(this);
            return;
        }
        try {
            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String key = i.next();
                // JSON null is kept as a Java null rather than turned into text.
                params.put(key, json.isNull(key) ? null : json.getString(key));
            }
        } catch (JSONException e) {}
        StatusNotification.update(this);
        // Добавить сообщение
        notifyStatus(101, status + "\n" + StringUtils.join(buildBanList(true), "\n"));
    }
// =============================================================================================
    // =============================================================================================

    public boolean isSubscribed(String tag) {
        // Matches by equals against banReasons.
        return banReasons.contains(tag);
    }

    public void setState(int aState) {
        this.state = aState;
        // State 0 also drops whatever connectionBuilder holds.
        if (aState == 0) {
            if (connectionBuilder != null)
                connectionBuilder.clearState();
        }
        StatusNotification.update(this);
        // Each listener's exception is caught so one failure neither skips the rest nor skips
        // finishBroadcast.
        for (StatusCallback listener : (ArrayList<StatusCallback>) orderListeners.beginBroadcast()) {
            try {
                listener.onStatusChanged(aState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderListeners.finishBroadcast();
    }

    public synchronized void loadExtrasFromJson(String json) {
        // Cleared before parsing, so bad JSON leaves the list empty or holding only the entries
        // parsed before the error.
        dataStore.globalExtras.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                GlobalExtra extra = new GlobalExtra(array.getJSONObject(i));
                // A rate is looked up only when the extra names one.
                if (extra.getRateId() != null) {
                    extra.setRate(taximeter.getRateById(extra.getRateId()));
                }
                dataStore.globalExtras.add(extra.entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Загружает доборы
     */
    protected void loadExtras() {
        Logger.debug("skat", "Загружаем допы");
        BufferedReader inputReader = null;
        String data;
        try {
            inputReader = new BufferedReader(new InputStreamReader(openFileInput("extras"), "UTF-8"));
            data = "";
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                // Lines are joined without separators; JSON needs no line breaks between tokens.
                data += inputString;
            }
        } catch (FileNotFoundException e) {
            // A missing file leaves the current extras and extrasDirty as they are.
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
                    // This return skips loading, so a failed close discards data already read and
                    // keeps extrasDirty set.
                    return;
                }
            }
        }
        loadExtrasFromJson(data);
        // Cleared only after the file was read and parsed.
        extrasDirty = false;
    }

    public void setActive(boolean value) {
        // GPS status listeners are told on every call, even when the value does not change.
        this.active = value;
        notifyGpsStatusChanged();
    }

    /**
     * Подгружает шаблоны смс сообщений
     */
    protected void loadSmsTemplates() {
        Logger.debug("skat", "Загружаем шаблоны сообщений");
        // Cleared before the file opens, so a missing or unreadable file leaves no templates.
        smsTemplates.clear();
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new InputStreamReader(openFileInput("smstemplates"), "UTF-8"));
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                // One template per line; on a read error the lines read so far stay.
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
        // Stays set whenever loading fails, so a failed load leaves it as it was.
        smsTemplatesRequested = false;
    }


}
