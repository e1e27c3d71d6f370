/*
 * Holds the order currently in progress together with a waiting countdown, and keeps both on disk
 * so they survive a restart. The constructor starts a background write thread and restores state
 * from the private file currentorder. setOrder, clearOrder and the status setters change the
 * order; most of them persist it through orderStorage or saveStateToFile and announce it through
 * broadcastState. startTimerWith loads a value in seconds, and startCountdown makes OrderTimer
 * decrement it on each tick. The tick handler reports each value to SkatService, saves the file on
 * even values and handles the moment the count reaches zero.
 */
package su.zenlebex.client.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.Logger;
import data.DataStore;
import su.zenlebex.client.model.Order;
import timers.CountdownTimer;

public class OrderStateController {
    /**
     * Timer whose ticks drive the order countdown; each tick reads and changes the enclosing
     * controller's fields.
     */
    class OrderTimer extends CountdownTimer {
        OrderTimer() {
            super(1000L);
            setRepeating(false);
        }

        @Override
        public void onTick() {
            // Ticks only count while timerActive is set; otherwise the tick resets timerSeconds to
            // 0 below.
            if (OrderStateController.this.timerActive) {
                OrderStateController orderStateController = OrderStateController.this;
                // The count keeps going below zero, so zero is met once while counting down.
                // Example: after startTimerWith(3, true) and startCountdown, three ticks give 2, 1
                // and 0, the third runs the zero branch, and a fourth gives -1.
                orderStateController.timerSeconds = orderStateController.timerSeconds - 1;
                // At zero, and only when onPlace is set: if preference wait_autostart equals "1",
                // control passes to SkatService.checkClientExit; any other value, including the
                // default "0", marks timerExpired and saves the state.
                if (orderStateController.timerSeconds == 0 && orderStateController.onPlace) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Таймер ожидания истек. wait_autostart");
                    stringBuilder.append(OrderStateController.this.skatService.prefs.getString("wait_autostart", "0"));
                    Logger.d("skatService", stringBuilder.toString());
                    if (OrderStateController.this.skatService.prefs.getString("wait_autostart", "0").equals("1")) {
                        Logger.d("skatService", "Сработал автоматический таймер платного ожидания");
                        OrderStateController.this.skatService.checkClientExit();
                    } else {
                        OrderStateController.this.timerExpired = true;
                        OrderStateController.this.saveStateToFile();
                    }
                }
                // This check only logs.
                if (OrderStateController.this.timerSeconds == 0 && OrderStateController.this.currentOrder != null && !OrderStateController.this.currentOrder.isAssigned()) {
                    Logger.d("skatService", "Таймаут установки времени");
                }
                // Saves on every even value, negative ones included, since -2 % 2 is 0 in Java; a
                // save already made in the zero branch above can repeat here.
                if (OrderStateController.this.timerSeconds % 2 == 0) {
                    OrderStateController.this.saveStateToFile();
                }
                // The service gets the new value on every counting tick, including negative values
                // after zero.
                OrderStateController.this.skatService.sendTaximeterData(OrderStateController.this.timerSeconds);
                return;
            }
            OrderStateController.this.timerSeconds = 0;
        }
    }

    private SkatService skatService;

    private DataStore orderStorage;

    /**
     * Order being worked on, or null; it is written to orderStorage by setOrder, clearOrder and
     * each saveStateToFile.
     */
    public Order currentOrder;

    /**
     * Set by clearOrder to the order just cleared; resetOrder leaves it unchanged.
     */
    public Order previousOrder;

    /**
     * Persisted and restored under currentPage; nothing else in this class changes it.
     */
    public int currentPage = 0;

    /**
     * Seconds left; while counting, it keeps falling past zero into negative values.
     */
    public int timerSeconds = 0;

    /**
     * Value passed to the last startTimerWith, reported by getTimerValue while not counting; it is
     * not written to the file.
     */
    public int savedTimerValue;

    public boolean timerActive = false;

    /**
     * Set when the wait reaches zero in on-place mode without autostart; it is never cleared here
     * and is not persisted.
     */
    public boolean timerExpired;

    /**
     * Enables the zero-point handling in OrderTimer; persisted under onplace.
     */
    private boolean onPlace;

    private CountdownTimer timer;

    /**
     * Single thread for file writes, so saves run off the caller's thread and in the order they
     * were posted.
     */
    public HandlerThread writeHandlerThread = new HandlerThread("StateController Write Handler");

    public Handler writeHandler;

    public OrderStateController(SkatService skatService, DataStore orderStorage) {
        Logger.d("skatService", "Создаем контроллер заказа");
        this.skatService = skatService;
        this.orderStorage = orderStorage;
        // The thread is started before its looper is taken. The timer and writeHandler are set up
        // before loadState, which may call startCountdown.
        this.writeHandlerThread.start();
        this.writeHandler = new Handler(this.writeHandlerThread.getLooper());
        this.timer = new OrderTimer();
        if (loadState()) {
            Logger.d("skatService", "Состояние заказа успешно загружено из файла");
        } else {
            Logger.d("skatService", "Загрузить состояние заказа не удалось");
        }
    }

    /**
     * Null is ignored. The order is marked active and stored before it becomes current; then the
     * state file is rewritten and listeners are told.
     */
    public synchronized void setOrder(Order order) {
        if (order == null) {
            return;
        }
        order.setActive(Boolean.valueOf(true));
        this.orderStorage.orders.save(order);
        this.currentOrder = order;
        saveStateToFile();
        broadcastState();
    }

    public synchronized void broadcastState() {
        Bundle bundle = new Bundle();
        // Key activeOrder holds null when there is no current order, so listeners can tell that
        // the order was cleared.
        bundle.putParcelable("activeOrder", this.currentOrder);
        this.skatService.stateBroadcaster.broadcast("SkatServiceState", 4, bundle, true);
    }

    public synchronized void replaceOrderId(int newOrderId) {
        // Needs a current order; with none, getId is called on null. If replaceOrder returns null,
        // setOrder ignores it and the old order stays current.
        Integer oldOrderId = this.currentOrder.getId();
        Logger.d("skat", String.format("Замена идентификатора заказа %s -> %s", new Object[]{oldOrderId, Integer.valueOf(newOrderId)}));
        setOrder(this.orderStorage.orders.replaceOrder(oldOrderId, newOrderId));
    }

    public synchronized void clearOrder() {
        if (this.currentOrder == null) {
            return;
        }
        // The order is kept in previousOrder and written back as inactive before being dropped,
        // unlike resetOrder, which neither stores the record nor rewrites the file.
        this.previousOrder = this.currentOrder;
        this.currentOrder.setActive(Boolean.valueOf(false));
        this.orderStorage.orders.saveRecord(this.currentOrder.entity);
        this.currentOrder = null;
        saveStateToFile();
        broadcastState();
    }

    public synchronized Integer getOrderId() {
        // Returns null both when there is no order and when the order has no id yet.
        if (this.currentOrder != null && this.currentOrder.hasId())
            return this.currentOrder.getId();
        return null;
    }

    public synchronized Integer getTimerValue() {
        // The sign shows the phase. When not counting, the loaded value is returned as given; when
        // counting, minus the remaining seconds is returned. Example: startTimerWith(120, false)
        // gives 120; after startCountdown and 5 ticks, timerSeconds is 115 and this returns -115;
        // 5 ticks past zero it returns 5.
        if (!this.timerActive)
            return Integer.valueOf(this.savedTimerValue);
        return -this.timerSeconds;
    }

    public synchronized boolean loadState() {
        Logger.d("skatService", "Читаем состояние заказа из файла");
        String result = "";
        try {
            InputStream inputStream = this.skatService.openFileInput("currentorder");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(inputStreamReader);
                // saveStateToFile writes the JSON as one line, so joining lines without separators
                // loses nothing. An empty file leaves an empty string that fails to parse, and the
                // method returns false.
                StringBuilder sb = new StringBuilder();
                String receiveString;
                while ((receiveString = br.readLine()) != null) {
                    sb.append(receiveString);
                }
                inputStream.close();
                result = sb.toString();
            }
        } catch (FileNotFoundException e) {
            // A missing file, as on a first run, returns false without reporting to Crashlytics;
            // other read errors are reported.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Файл заказа не найден: ");
            stringBuilder.append(e.toString());
            Logger.w("skatService", stringBuilder.toString());
            return false;
        } catch (IOException e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Ошибка чтения файла заказа: ");
            stringBuilder.append(e.toString());
            Logger.e("skatService", stringBuilder.toString());
            FirebaseCrashlytics.getInstance().log("Ошибка чтения файла заказа: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        try {
            Logger.d("skatService", result);
            JSONObject obj = new JSONObject(result);
            // currentPage, timer_active and timer_sec are required. A missing one throws
            // JSONException and returns false, leaving currentOrder unloaded, though fields
            // already read keep their new values.
            this.currentPage = obj.getInt("currentPage");
            this.timerActive = obj.getBoolean("timer_active");
            this.timerSeconds = obj.getInt("timer_sec");
            if (this.timerActive)
                startCountdown();
            try {
                // onplace is optional; if it is absent, onPlace keeps its current value.
                this.onPlace = obj.getBoolean("onplace");
            } catch (Exception e) {
                Logger.d("skatService", "onplace не сохранен");
            }
        } catch (JSONException e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Ошибка загрузки json состояния: ");
            stringBuilder.append(e.toString());
            Logger.e("skatService", stringBuilder.toString());
            return false;
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Ошибка парсинга файла состояния: ");
            stringBuilder.append(e.toString());
            Logger.e("skatService", stringBuilder.toString());
            return false;
        }
        // The order itself comes from orderStorage, not from this file, and is loaded only after
        // the file has parsed.
        this.currentOrder = this.orderStorage.orders.loadOrder();
        broadcastState();
        return true;
    }

    public synchronized void resetOrder() {
        // Marks the order inactive in memory only and stops counting. timer.stop is not called; if
        // the timer ticks again, timerSeconds is reset to 0.
        if (this.currentOrder != null)
            this.currentOrder.setActive(Boolean.valueOf(false));
        this.currentOrder = null;
        this.timerActive = false;
        broadcastState();
    }

    public synchronized void disableOnPlace() {
        Logger.d("skatService", "Выключаем режим на месте");
        this.onPlace = false;
    }

    public void saveStateToFile() {
        // The fields are copied into json under the lock, so the posted write uses a consistent
        // snapshot even if they change before it runs; the file write itself runs on
        // writeHandlerThread without holding the lock.
        final JSONObject json = new JSONObject();
        synchronized (this) {
            Logger.i("skatService", "Сохраняем состояние заказа в файл");
            if (this.currentOrder != null)
                this.orderStorage.orders.saveRecord(this.currentOrder.entity);
            try {
                json.put("currentPage", this.currentPage);
                json.put("timer_sec", this.timerSeconds);
                json.put("timer_active", this.timerActive);
                json.put("onplace", this.onPlace);
                Logger.i("skatService", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.writeHandler.post(new Runnable() {
            public void run() {
                try {
                    // Mode 0 replaces the previous contents; force pushes the data to the storage
                    // device before the stream is closed.
                    FileOutputStream fos = OrderStateController.this.skatService.openFileOutput("currentorder", 0);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                    outputStreamWriter.write(json.toString());
                    outputStreamWriter.flush();
                    fos.getChannel().force(false);
                    outputStreamWriter.close();
                } catch (IOException e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Ошибка записи файла заказа: ");
                    stringBuilder.append(e.toString());
                    Logger.e("skatService", stringBuilder.toString());
                    FirebaseCrashlytics.getInstance().log("Ошибка записи файла заказа: " + e.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                Logger.i("skatService", "Состояние заказа сохранено в файл");
            }
        });
    }

    /**
     * Changes the order in memory only; the change is stored with the next saveStateToFile or
     * saveOrder.
     */
    public void setOrderFlag(boolean assigned) {
        if (this.currentOrder != null)
            this.currentOrder.setAssigned(assigned);
    }

    public synchronized void setOrderParam(int tariffId) {
        if (this.currentOrder != null)
            this.currentOrder.setTariffId(tariffId);
    }

    public synchronized void setOrderBoolean(boolean fixed) {
        if (this.currentOrder != null)
            this.currentOrder.setPaid(fixed);
    }

    public synchronized void setOrderStatus(int status) {
        if (this.currentOrder == null)
            return;
        this.currentOrder.setStatus(status);
        // Status 4 also re-marks an inactive order as active before SkatService.saveOrder stores
        // it.
        if (!this.currentOrder.isActive() && status == 4)
            this.currentOrder.setActive(Boolean.valueOf(true));
        this.skatService.saveOrder(this.currentOrder);
    }

    public synchronized void enableOnPlace() {
        Logger.d("skatService", "Включаем режим на месте");
        this.onPlace = true;
    }

    public synchronized void startTimer(int timerSec) {
        // Loads the value without starting the countdown, and with onPlace off.
        startTimerWith(timerSec, false);
    }

    public synchronized void startTimerWith(int timerSec, boolean onPlace) {
        Logger.d("skatService", "устанавливаем таймер заказа" + timerSec);
        // Stopping first sets timerActive to false, so the new value is not decremented until
        // startCountdown is called.
        stopTimer();
        this.timerSeconds = timerSec;
        this.savedTimerValue = this.timerSeconds;
        this.onPlace = onPlace;
        this.skatService.sendTaximeterData(timerSec);
    }

    public synchronized void startCountdown() {
        try {
            // Any exception from stopping the old timer is ignored, so the restart goes ahead; a
            // fresh OrderTimer then replaces the old one.
            this.timer.stop();
        } catch (Exception e) {
        }
        this.timer = new OrderTimer();
        this.timerActive = true;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("запускаем таймер заказа");
        stringBuilder.append(this.timerSeconds);
        Logger.d("skatService", stringBuilder.toString());
    }

    public synchronized void stopTimer() {
        // Unlike in startCountdown, this call is unguarded, so an exception from stop leaves
        // timerActive unchanged.
        this.timer.stop();
        this.timerActive = false;
    }
}
