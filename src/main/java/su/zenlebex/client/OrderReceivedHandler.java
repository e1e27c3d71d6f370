package su.zenlebex.client;

import android.util.Log;

import su.zenlebex.client.model.Order;

class OrderReceivedHandler implements Runnable {
    private final ServiceCallback callback;
    private final Order order;

    OrderReceivedHandler(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    @Override
    public void run() {
        // currentOrder is copied from currentOrder2 after setCurrentOrder, and the checks below
        // read currentOrder2.
        callback.activity.setCurrentOrder(order);
        callback.activity.currentOrder = callback.activity.currentOrder2;
        Log.d("skat", "Получен заказ " + order.getPlace().toString());
        // Nothing happens without a current order. Otherwise the handler continues only if the ids
        // match and both orders are preorders or both are not.
        if (callback.activity.currentOrder2 == null)
            return;
        // ничего не делаем, если заказы/предзаказы не совпадают
        if (!((callback.activity.currentOrder2.isPreorder() == order.isPreorder()) &&
                callback.activity.currentOrder2.getId().equals(order.getId()))) {
            Log.d("skat", "Order is not current anymore. Ignore");
            return;
        }

        callback.activity.dismissDialogs();
        // 11 is the incoming order page of the flipper
        callback.activity.goToPage(11);

        callback.activity.stopTimer();
        callback.activity.locationTracker.startTracking();

        // Таймаут подтверждения заказа (определяемый в настройках)
        Integer orderTimeout =
                Integer.parseInt(callback.activity.prefs.getString("timeselect_timeout", "15"));

        // The timeout preference defaults to "15" when unset. Both flags are on only for the
        // string "1".
        boolean call_enable = callback.activity.prefs.getString("call_enable", "0").equals("1");
        boolean hide_price = callback.activity.prefs.getString("hide_price", "0").equals("1");

        callback.activity.flipperHelper.bindOrder(callback.activity.currentOrder2);
        // Both branches clear the arrival info and start the same countdown. A confirmed order
        // gets inactive buttons and auto-confirm.
        if (order.isConfirmed()) {
            // заказ был подтвержден заранее, мы видим информацию, но не можем взаимодействовать
            callback.activity.flipperHelper.configureOrderButtons(false, hide_price, call_enable);
            Log.d("skat", "Заказ уже подтвержден, не показываем выбор времени");
            callback.activity.arrivalInfo.clear();
            callback.activity.arrivalInfo.setAutoConfirm(true);
            callback.activity.arrivalInfo.startCountdown(orderTimeout);
        } else {
            callback.activity.flipperHelper.configureOrderButtons(true, hide_price, call_enable);
            Log.d("skat", "Запускаем таймер " + orderTimeout);
            callback.activity.arrivalInfo.clear();
            callback.activity.arrivalInfo.setAutoConfirm(false);
            callback.activity.arrivalInfo.startCountdown(orderTimeout);
        }
    }
}
