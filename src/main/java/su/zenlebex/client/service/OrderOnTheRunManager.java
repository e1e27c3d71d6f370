/*
 * Drives a single order offered "on the run": it shows the offer, waits for a reply, and times out
 * if none comes. startOnTheRun remembers the order, schedules a timeout task on a Handler and asks
 * the service to show the offer. After that, exactly one of three paths ends the offer.
 * confirmOrder binds the order and sends "$BINDORD". rejectCurrent sends "$RJCT" and deletes the
 * order. The timeout task rejects by timeout, sets status 95 and pushes the update. Every path
 * clears onTheRun and cancels the pending timeout first.
 */
package su.zenlebex.client.service;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import data.DataStore;
import app.support.Logger;
import su.zenlebex.client.App;
import su.zenlebex.client.model.Order;
import util.OrderLog;

public class OrderOnTheRunManager {
    private Handler handler;
    private Runnable timeoutTask;

    private Date deadline;
    private final int interval = 1000;
    private int timeoutSeconds = 30;
    private boolean onTheRun = false;

    private DataStore repository;
    private Order currentOrder = null;
    private SkatService service;
    /**
     * Used inside the anonymous timeout Runnable to reach the manager's rejectOrder.
     */
    private OrderOnTheRunManager self = this;

    /**
     * Создает менеджер для управления заказами в доге
     *
     * @param skatService Сервис, к которому привязан менеджер
     * @param repository репозиторий для хранения заказов
     */
    public OrderOnTheRunManager(SkatService skatService, DataStore repository) {
        service = skatService;
        this.repository = repository;
        // A Handler built with no arguments binds to the Looper of the constructing thread, so the
        // timeout task runs on that thread.
        handler = new Handler();
        SharedPreferences preferences = App.getPreferencesFor(
                service.getApplicationContext()
        );

        // The timeout is stored as a string, and "0" means not set. For example, if this key holds
        // "0" and "timeselect_timeout" holds "45", the timeout is 45 s. A non-numeric value makes
        // parseInt throw NumberFormatException.
        String order_timeout = preferences.getString("order_on_the_run_wait_timeout","0");
        Objects.requireNonNull(order_timeout);
        int timeout = Integer.parseInt(order_timeout);
        if(timeout==0) {
            String default_timeout = preferences.getString("timeselect_timeout","30");
            Objects.requireNonNull(default_timeout);
            timeout = Integer.parseInt(default_timeout);
        }

        timeoutSeconds = timeout;
    }

    public void confirmOrder(Integer bindMinutes) {
        Logger.debug("OrderOnTheRunManager", "Подтвержден заказ вдогонку");

        onTheRun = false;
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        // This requires a prior startOnTheRun, because a null currentOrder throws here. The order
        // is re-read from the repository so that the saved record carries the latest stored
        // fields.
        currentOrder = repository.orders.findOrder(currentOrder.getId());
        if(currentOrder != null) {
            currentOrder.setSynchronized(false);
            currentOrder.setConfirmedDate(new Date());

            currentOrder.setBindMinutes(bindMinutes);
            repository.orders.saveRecord(currentOrder.entity);

            service.sendToServer(
                    String.format("$BINDORD;%s;%s", currentOrder.getId(), bindMinutes));
        } else {
            Logger.severe("OrderOnTheRunManager", "Подтвержденный заказ не найден в базе");
        }
    }

    public Order getOrder() {
        return currentOrder;
    }

    public void startOnTheRun(final Order order, boolean notify) {
        // Only one timeout may be pending, so a new offer cancels the timer of the previous one.
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.debug("OrderOnTheRunManager", "Заказ вдогонку отклоняем по времени");
                // rejectOrder(true) sends the timeout rejection and deletes the stored order
                // before the status is changed on the captured order.
                self.rejectOrder(true);

                try {
                    OrderLog.logTimeout(service, order.getId());
                    Logger.debug("OrderOnTheRunManager", "Оповещаем activity об отмене заказа в догонку");
                    order.setStatus(95);
                    service
                            .updateOrder(order, false);
                } catch (NullPointerException npe) {

                }
            }
        };

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, timeoutSeconds);
        deadline = calendar.getTime();

        // Converted to milliseconds, so 30 s gives a delay of 30000.
        handler.postDelayed(timeoutTask, timeoutSeconds * 1000);

        onTheRun = true;
        currentOrder = order;
        Logger.debug("OrderOnTheRunManager", "Оповещаем activity о заказе в догонку");
        service.requestOrder(order, 2, timeoutSeconds);
    }

    public boolean isOnTheRun() {
        return onTheRun;
    }

    public void rejectCurrent() {
        rejectOrder(false);
    }

    public void rejectOrder(boolean byTimeout) {
        Logger.debug("OrderOnTheRunManager", "Заказ вдогонку отклонен");
        onTheRun = false;

        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        // If no order was started, only the flag and the timer are cleared.
        if(currentOrder == null) return;

        currentOrder.setSynchronized(false);

        // Longitude is written before latitude. Locale.ENGLISH keeps a dot as the decimal
        // separator, and %f prints six decimals, for example
        // "$RJCT;123;ON_RUN;37.617600;55.755800".
        if (service.lastLocation != null) {
            if (byTimeout) {
                service.sendToServer(
                        String.format(
                                Locale.ENGLISH,
                                "$RJCT;%s;ON_RUN_TIMEOUT;%f;%f",
                            currentOrder.getId(),
                            service.lastLocation.getLongitude(),
                            service.lastLocation.getLatitude()
                        ));
            } else {
                service
                        .sendToServer(
                                String.format(
                                        Locale.ENGLISH,
                                        "$RJCT;%s;ON_RUN;%f;%f",
                            currentOrder.getId(),
                            service.lastLocation.getLongitude(),
                            service.lastLocation.getLatitude()
                        ));
            }
        } else {
            if (byTimeout) {
                service
                        .sendToServer(
                                String.format(
                                        Locale.ENGLISH,
                                        "$RJCT;%s;ON_RUN_TIMEOUT",
                            currentOrder.getId()
                        ));
            } else {
                service
                        .sendToServer(
                                String.format(
                                        Locale.ENGLISH,
                                        "$RJCT;%s;ON_RUN",
                            currentOrder.getId()
                        ));
            }
        }

        // удаляем заказ из репозитория
        repository.orders.delete(currentOrder.getId());
    }
}
