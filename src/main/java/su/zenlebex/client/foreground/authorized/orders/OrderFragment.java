/*
 * Shows the order being carried out by hosting, in R.id.orderContainer, a child screen chosen from
 * the order's status, and keeps that screen up to date. After the service connects, loadOrder
 * fetches the order by id, or the current order for id -1. showOrder then passes it to
 * bindOrderFragment, which swaps the child when the status needs another screen class and
 * otherwise hands the order to the existing child. Service callbacks are posted to the main
 * thread: order updates go through onOrderUpdated, and reassignments switch orderId and reload.
 */
package su.zenlebex.client.foreground.authorized.orders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;

import order.screen.OrderInProcessFragment;
import order.screen.OrderLoadingFragment;
import order.screen.OrderWaitingClientFragment;
import order.screen.OrderWaitingPaymentFragment;
import order.screen.OrderStatusFragment;
import order.screen.OrderDefaultFragment;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.OrderCallback;

import app.orders.OrderStatusChecks;

/**
 * Показ информации по выполняющемуся заказу
 */
public class OrderFragment extends BaseFragment {

    Order order = null; // Используемый заказ
    Integer orderId;
    View rootView;

    Handler handler;

    /**
     * Статичный метод для получения класса для отображения заказа
     * @param forOrder Заказ, для которого нужно получить фрагмент
     * @return Фрагмент, который нужно использовать, если заказ в данном статусе
     */
    public static Class getFragmentClass(Order forOrder) {

        // A null status is treated as 0, which selects the loading screen.
        int status = (forOrder.getStatus() != null ? forOrder.getStatus() : 0);
        switch (status) {
            case 0:
                return OrderLoadingFragment.class;
            case 3:
            case 11:
            case 7:
                return OrderWaitingClientFragment.class;
            case 87:
                return OrderWaitingPaymentFragment.class;
            case 10:
            case 60:
            case 2:
                return OrderStatusFragment.class;
            case 4:
                // Status 4 picks the in-process screen only for an active order, and the status
                // screen otherwise.
                if (forOrder.isActive())
                    return OrderInProcessFragment.class;
                return OrderStatusFragment.class;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                return OrderStatusFragment.class;
        }

        // Any status not listed above falls back to the default screen.
        return OrderDefaultFragment.class;
    }

    /**
     * Listener для событий обновления заказов
     */
    OrderCallback.Stub orderUpdateListener;

    /**
     * Создание слушателя событий заказа
     */
    public void createOrderListener() {
        orderUpdateListener = new OrderCallback.Stub() {
            @Override
            public void onOrderUpdate(Order order) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderUpdated(order);
                    }
                });
            }

            // This callback carries a new order id, not a status, so it is treated as a
            // reassignment.
            @Override
            public void onOrderStatus(int orderId, int newOrderId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderReassigned(orderId, newOrderId);
                    }
                });
            }
        };
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.addChatListener(orderUpdateListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The order is fetched only once the service is bound, since every lookup goes through it.
        loadOrder();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.removeChatListener(orderUpdateListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler(requireContext().getMainLooper());
        createOrderListener();
        // A missing argument gives 0, which is looked up like any other id; only -1 selects the
        // current order.
        orderId = getArguments().getInt("orderId", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_order, container, false);

        // The view is bound here only if an order arrived before it was created; otherwise
        // showOrder binds it later.
        if (order != null)
            bindOrderFragment();

        return rootView;
    }

    /** Загрузка заказа из сервиса **/
    protected void loadOrder() {
        if (service != null) {
            Logger.debug("OrderFragment", "Fetching order #" + orderId);
            try {
                // An id of -1 asks the service for the current order instead of a specific one.
                showOrder(orderId == -1 ? service.getCurrentOrder() : service.getOrderById(orderId));
            } catch (RemoteException ignored) { }
        }
    }

    /** Обновление данных заказа **/
    protected void onOrderUpdated(Order order) {
        // Updates for other orders are ignored; a cancelled or finished one leaves the screen.
        if (order == null || !order.getId().equals(orderId)) {
            return;
        }

        if (OrderStatusChecks.isArchivedStatus(order.getStatus())) {
            navController.popBackStack();
            try {
                Toast.makeText(getContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            } catch (NullPointerException ignored) { }
        } else {
            showOrder(order);
        }
    }

    /** Переподключение заказа к новому ID **/
    protected void onOrderReassigned(int oldOrderId, int newOrderId) {
        // The Integer field is compared with the boxed int, so only the order on screen is
        // switched.
        if (!orderId.equals(oldOrderId)) {
            return;
        }
        changeOrderId(newOrderId);
    }

    /**
     * Смена ID заказа и его повторная загрузка
     * @param newId Новый ID заказа
     */
    protected void changeOrderId(Integer newId) {
        Logger.debug("OrderFragment", "Order ID " + orderId + " -> " + newId);
        orderId = newId;
        loadOrder();
    }

    /**
     * Передача данных заказа на "текущий" фрагмент. Если фрагмент отличается, то происходит
     * подключение нового фрагмента.
     * @param orderInfo Данные заказа
     */
    protected void showOrder(Order orderInfo) {
        order = orderInfo;
        // orderId is filled from the loaded order only when it was null.
        if (orderId == null) {
            orderId = orderInfo != null ? orderInfo.getId() : null;
        }
        // A missing order and an archived status both end the screen with a "cancelled" toast.
        if (orderInfo == null
                || (orderInfo.getStatus() != null && OrderStatusChecks.isArchivedStatus(orderInfo.getStatus()))) {

            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            navController.popBackStack();
        } else {
            bindOrderFragment();
        }
    }

    /**
     * Определение нужного фрагмента для показа информации о заказе
     */
    protected void bindOrderFragment() {
        if (rootView == null) return;

        Logger.debug("OrderFragment", "Setting order #" + order.getId());

        try {
            LinearLayout priority = rootView.findViewById(R.id.priorityLevel);
            Integer color = null;
            if (order.getPriority() != null)
                color = order.getPriority().getBgColorValue();
            if (color != null) {
                priority.setBackgroundColor(color);
                priority.setVisibility(View.VISIBLE);
            } else {
                priority.setVisibility(View.GONE);
            }

            // The primary navigation fragment marks the current child screen; if it already has
            // the right class it is updated in place, avoiding a rebuild.
            OrderActionFragment active = (OrderActionFragment) getChildFragmentManager().getPrimaryNavigationFragment();
            Class targetFragmentClass = getFragmentClass(order);

            if (active == null || !targetFragmentClass.isInstance(active)) {

                Logger.debug("OrderFragment", "Creating new order fragment");

                OrderActionFragment frag = OrderActionFragment.newInstance(targetFragmentClass, order);

                if (frag != null) {

                    FragmentTransaction t = getChildFragmentManager().beginTransaction();
                    t.replace(R.id.orderContainer, frag);
                    t.setPrimaryNavigationFragment(frag);
                    // Allows the swap even after state has been saved, since updates can arrive at
                    // any time.
                    t.commitAllowingStateLoss();

                }

            } else {
                Logger.debug("OrderFragment", "Updating current order fragment");
                active.setOrder(order);
            }

        } catch (IllegalStateException ignored) { }
    }
}
