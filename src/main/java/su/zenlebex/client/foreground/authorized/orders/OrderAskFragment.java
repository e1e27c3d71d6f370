/*
 * Shows an offered order and lets the user answer it: pick an arrival time, accept or confirm a
 * pre-order, reject it, or open a navigator, with each answer sent as a call to the bound service.
 * onCreate reads the mode, the order and the timeout deadline from the arguments and preferences.
 * onCreateView builds the buttons and embeds an OrderDetailsFragment. onResume starts the
 * countdown and registers a navigation listener that rejects the order when the user leaves the
 * order screens. Service updates arrive through an OrderCallback stub and are posted to the main
 * thread, where handleOrderUpdate redirects, closes or re-enables the buttons; the busy flag set
 * through setButtonsEnabled blocks further answers until then.
 */
package su.zenlebex.client.foreground.authorized.orders;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.support.Logger;
import app.support.NavOptionsHelper;
import support.StringUtils;
import timers.CountdownTimer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import details.OrderDetailsFragment;

import navigation.NavigatorLauncher;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.OrderCallback;

import navigation.BackPressHandler;
import dialogs.ConfirmDialog;

import app.orders.OrderStatusChecks;

/**
 * Диалог с заказом
 */
public class OrderAskFragment extends BaseFragment implements BackPressHandler, CountdownTimer.TimeoutListener {

    static final String TAG = "OrderAskFragment";
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    /**
     * Picks the visible buttons and the service call behind each answer. In mode 3 the accept
     * button shows and back press is not intercepted. In mode 4 the confirm button shows. Any
     * other value shows the time buttons. Rejection calls markOrderDone in modes 1 and 2 and
     * rejectOrder in mode 4.
     */
    int mode = 0; // Режим работы окна
    Order order; // Текущий проверяемый заказ

    List<TextView> timeButtons;

    /**
     * Counter that invalidates pending route results. updateDistance captures a new value, and
     * onPause and onServiceDisconnected bump it, so a result whose captured value no longer
     * matches is dropped.
     */
    private int updateGeneration = 0;

    OrderDetailsFragment detailsFragment;

    View rootView;

    boolean confirmTimeChoice = false; // Требовать подтверждения выбора времени
    boolean confirmReject = true; // Требовать подтверждения отмены заказа
    boolean busy; // Есть незавершенные операции
    boolean redirected = false; // На экран заказа было произведено перенаправление

    /**
     * Absolute deadline in epoch milliseconds, compared against System.currentTimeMillis on each
     * timer tick.
     */
    long timeoutAt; // Время истечения таймаута заказа
    CountdownTimer timeoutTimer = new CountdownTimer(this); // Таймер для обновления времени заказа

    /**
     * Listener для событий обновления заказов
     */
    OrderCallback.Stub orderUpdateListener;
    Handler mainHandler; // Объект для постинга в UI поток

    /**
     * Слушатель смены экрана: при уходе с экранов заказа заказ отклоняется
     */
    NavController.OnDestinationChangedListener backStackListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            // Any destination outside the four order screens counts as leaving, so the order is
            // rejected; the rejectOrder guards make a repeated call after an answer do nothing.
            if (destination.getId() != R.id.orderAskFragment && destination.getId() != R.id.orderFragment
                    && destination.getId() != R.id.acceptOrderActionFragment
                    && destination.getId() != R.id.rejectOrderActionFragment) {
                rejectOrder();
            }
        }
    };

    /**
     * Создание слушателя событий обновления заказа
     */
    public void createOrderCallback() {
        // Callbacks are not on the UI thread, so the update is posted to mainHandler before it
        // touches views or fields.
        orderUpdateListener = new OrderCallback.Stub() {
            @Override
            public void onOrderUpdate(Order updatedOrder) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleOrderUpdate(updatedOrder);
                    }
                });
            }
            @Override
            public void onOrderStatus(int orderId, int status) {
                // Пока не используется
            }
        };
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            // The listener is registered first, so the response to the pending-order request below
            // can reach handleOrderUpdate.
            service.addChatListener(orderUpdateListener);

            if (order != null && order.getId() != null)
                service.getPendingOrderById(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs after connecting because the distance needs the service's last known location.
        updateDistance();
    }

    @Override
    protected void onServiceDisconnected() {
        // Bumped before the base class tears down, so a route result still in flight is ignored.
        updateGeneration++;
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
    public boolean handleBackPressed() {
        // Only mode 3 lets back press through to default handling; in every other mode it asks for
        // confirmation instead.
        if (mode != 3) {
            confirmCancel();
            return true;
        }
        return false;
    }

    /**
     * Проверка таймера
     */
    @Override
    public void onTimerTick() {
        long now = System.currentTimeMillis();
        // Remaining milliseconds; for example, a deadline 15000 ms away shows as 15 seconds, and
        // zero or less triggers the timeout.
        long abs = timeoutAt - now;
        // Before the view exists only the deadline check runs, because rootView is still null.
        if (rootView != null)
            ((TextView)rootView.findViewById(R.id.orderAskTimer)).setText(StringUtils.formatInterval(abs, false, true, true));

        if (abs <= 0) {
            Logger.debug(TAG, "Timeout order #" + order.getId() + " reached: " + (abs/1000) + " sec = " + timeoutAt + " vs " + now);
            onTimeout();
        }
    }

    /**
     * Таймаут заказа, закрываем диалог
     */
    protected void onTimeout() {
        timeoutTimer.stop();
        closeFragment();
    }

    /**
     * При нажатии на стрелочку "назад" или системную кнопку перехода вернуться, спросить
     * подтверждение
     */
    public void confirmCancel() {
        // Skipped while an answer is pending, so a confirmation cannot be stacked on an unfinished
        // call.
        if (order != null && !busy) {
            new ConfirmDialog(getContext(), R.string.confirm_cancel_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejectOrder();
                    onTimeout();
                }
            });
        }
    }

    /**
     * Пользователь отклоняет заказ
     */
    public void rejectOrder() {
        // Returns early while busy, so a second trigger, such as the navigation listener firing
        // after refreshAndClose, sends nothing.
        if (busy || service == null || order == null) return;
        try {
            // Passing true marks the fragment busy and disables the buttons before the call; on
            // RemoteException they are re-enabled. In modes other than 1, 2 and 4 no call is made,
            // but the buttons still end up disabled.
            setButtonsEnabled(true);
            if (mode == 1 || mode == 2) {
                service.markOrderDone(order.getId());
            } else if (mode == 4) {
                service.rejectOrder(order.getId());
            }
        } catch (RemoteException e) {
            setButtonsEnabled(false);
            e.printStackTrace();
        }
    }

    /**
     * Обработчик нажатия на кнопку подтверждения предпочтительного времени прибытия/подтверждения заказа
     */
    public void onTimeButtonClick(View v) {
        if (order != null && !busy && isServiceAvailable()) {
            // The minutes come from the button label, which bindOrder may have replaced with
            // values from preferences.
            int minutes = Integer.parseInt(((Button) v).getText().toString());
            if (confirmTimeChoice) {
                new ConfirmDialog(getContext(), getString(R.string.arrival_confirmation) + minutes + getString(R.string.minutes_with_question_mark), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again because the service can disconnect while the dialog is
                        // open.
                        if (isServiceAvailable()) {
                            setButtonsEnabled(true);
                            try {
                                // Mode 2 sends the chosen minutes with the order id through
                                // setOrderStatus; every other mode calls cancelOrder with the
                                // minutes only.
                                if (mode == 2)
                                    service.setOrderStatus(order.getId(), minutes);
                                else
                                    service.cancelOrder(minutes);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else
                try {
                    setButtonsEnabled(true);
                    if (mode == 2)
                        service.setOrderStatus(order.getId(), minutes);
                    else
                        service.cancelOrder(minutes);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Подтверждение доступности предзаказа
     */
    public void acceptPreOrder() {
        if (order != null && !busy && isServiceAvailable()) {
            if (confirmTimeChoice) {
                new ConfirmDialog(getContext(), getString(R.string.take_order_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isServiceAvailable()) try {
                            // busy is set only after unsubscribe returns, so a RemoteException
                            // leaves the buttons enabled for a retry.
                            service.unsubscribe(order.getId());
                            setButtonsEnabled(true);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    service.unsubscribe(order.getId());
                    setButtonsEnabled(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Подтверждение старта выполнения заказа
     */
    public void confirmPreOrder() {
        if (order != null && !busy && isServiceAvailable()) {
            try {
                // Same ordering as acceptPreOrder: buttons are disabled only once selectOrder
                // succeeds.
                service.selectOrder(order.getId());
                setButtonsEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Обработчик нажатия отказа принятия заказа
     */
    public void onRejectClicked() {
        if (confirmReject) {
            new ConfirmDialog(getContext(), R.string.confirm_cancel_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshAndClose();
                }
            });
        } else {
            refreshAndClose();
        }
    }

    /**
     * Отклонение заказа и закрытие окна
     */
    void refreshAndClose() {
        // Rejects first, so the navigateUp in closeFragment finds busy already set and the
        // navigation listener's rejectOrder call does nothing.
        rejectOrder();
        closeFragment();
    }

    /**
     * Создание и запуск навигатора
     */
    public void startNavigator() {
        if (order == null || !isServiceAvailable()) return;
        try {
            // Routes from the service's last known location to the order's pickup point; a
            // RemoteException is shown as a "service not running" toast.
            NavigatorLauncher.launch(requireActivity(), service.getLastLocation(), order.getFrom());
        } catch (RemoteException e) {
            Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        }
    }

    /** Закрытие фрагмента **/
    void closeFragment() {
        try {
            // navigateUp can throw IllegalStateException when the controller is not in a usable
            // state; it is only logged.
            navController.navigateUp();
        } catch (IllegalStateException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /** Обновление данных заказа **/
    protected void handleOrderUpdate(Order updatedOrder) {

        // Updates for other orders are ignored, since the listener receives every order the
        // service reports.
        if (order == null || updatedOrder == null || !updatedOrder.getId().equals(order.getId())) {
            return;
        }

        // A status-less update re-enables the buttons, because setButtonsEnabled(false) clears
        // busy.
        if (updatedOrder.getStatus() == null) {
            setButtonsEnabled(false);
            return;
        }

        // The redirected flag makes the jump to the order screen happen once, even if several
        // accepted-status updates arrive.
        if (mode != 2 && OrderStatusChecks.isAcceptedStatus(updatedOrder.getStatus()) && !redirected) {
            redirected = true;

            Bundle arg = new Bundle();
            arg.putInt("orderId", updatedOrder.getId());
            try {
                navController.navigate(R.id.orderFragment, arg, NavOptionsHelper.forDestination(navController));
            } catch (IllegalStateException e) { }

        } else if (mode == 2 && OrderStatusChecks.isOpenStatus(updatedOrder.getStatus())) {

            // In mode 2 an order that is open again no longer needs this answer, so the dialog
            // closes.
            closeFragment();

        } else if (OrderStatusChecks.isArchivedStatus(updatedOrder.getStatus())) {

            // requireContext throws IllegalStateException once the fragment is detached, so the
            // toast is skipped but the close still runs.
            try {
                Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            closeFragment();

        } else {

            // Any other status ends the wait: busy is cleared and the buttons can be used again.
            setButtonsEnabled(false);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and callback are built before super.onCreate, ahead of the base class setup.
        mainHandler = new Handler(requireContext().getMainLooper());
        createOrderCallback();
        super.onCreate(savedInstanceState);

        confirmTimeChoice = preferences.getBoolean("cfrmTime", false);
        confirmReject = preferences.getBoolean("cfrmReject", true);

        String timeoutString = preferences.getString("timeselect_timeout", "15");
        Objects.requireNonNull(timeoutString);
        // The preference holds seconds as a string, so "15" gives a deadline 15000 ms from now.
        // onTimerTick then draws the initial value.
        timeoutAt = System.currentTimeMillis() + Math.round(Integer.parseInt(timeoutString) * 1000);
        onTimerTick();

        mode = getArguments().getInt("mode");

        // Если передан момент таймаута, используем его
        long optionTimestamp = getArguments().getLong("timeoutTimestamp", -1);
        // A positive timeoutTimestamp argument replaces the preference-based deadline; the default
        // of -1 keeps it.
        if (optionTimestamp > 0) {
            timeoutAt = optionTimestamp;
        }

        order = getArguments().getParcelable("order");

        // Without an order there is nothing to show, so the user is told and the fragment
        // navigates up.
        if (order == null) {
            Toast.makeText(requireContext(), "Order to show is not specified", Toast.LENGTH_SHORT).show();
            closeFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_order_ask, container, false);

        // Only layouts with R.id.orderDetails embed this child. An instance already attached under
        // the tag is reused after recreation instead of being added twice.
        if (rootView.findViewById(R.id.orderDetails) != null) {
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");

            if (detailsFragment == null) {
                detailsFragment = OrderDetailsFragment.newInstance(order);
                FragmentTransaction t = getChildFragmentManager().beginTransaction();
                t.replace(R.id.orderDetails, detailsFragment, "OrderDetailsFragment");
                t.commit();
            }
        }

        // Exactly six buttons are collected; bindOrder labels them in this order and
        // setButtonsEnabled toggles them together.
        timeButtons = new ArrayList<TextView>() {{
            add((Button) rootView.findViewById(R.id.timeButton1));
            add((Button) rootView.findViewById(R.id.timeButton2));
            add((Button) rootView.findViewById(R.id.timeButton3));
            add((Button) rootView.findViewById(R.id.timeButton4));
            add((Button) rootView.findViewById(R.id.timeButton5));
            add((Button) rootView.findViewById(R.id.timeButton6));
        }};

        for (TextView timeButton : timeButtons) {
            Button b = (Button) timeButton;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeButtonClick(v);
                }
            });
        }

        // Starts enabled with busy cleared; answers disable the buttons until a service update
        // arrives.
        setButtonsEnabled(false);

        Button startNavigator = (Button) rootView.findViewById(R.id.startNavigatorButton);
        startNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNavigator();
            }
        });

        View acceptPreOrderButton = rootView.findViewById(R.id.acceptPreOrderButton);
        if (acceptPreOrderButton != null)
            acceptPreOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptPreOrder();
                }
            });

        View reject = rootView.findViewById(R.id.rejectButton);
        if (reject != null)
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRejectClicked();
                }
            });

        View acceptPreOrderConfirmButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (acceptPreOrderConfirmButton != null)
            acceptPreOrderConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPreOrder();
                }
            });

        if (rootView.findViewById(R.id.orderAskDetails) != null) {
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-waiting");
            if (detailsFragment == null) {
                // В альбомной ориентации используется другой вид деталей заказа
                int orientation = getResources().getConfiguration().orientation;
                // Landscape passes variant 2 and every other orientation passes 0. The replace
                // below runs even when a tagged instance was found.
                detailsFragment = OrderDetailsFragment.newInstance(order, orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
            }
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.replace(R.id.orderAskDetails, detailsFragment, "OrderDetailsFragment-waiting");
            t.commit();
        }

        // Visibility depends on mode, which onCreate has already read, and the buttons must exist
        // first.
        updateButtonVisibility();
        bindOrder(order);

        return rootView;
    }

    @Override
    public void onPause() {
        // Invalidates pending route results and pauses the countdown; onResume restarts both the
        // timer and the listener registration.
        updateGeneration++;
        timeoutTimer.stop();
        // Removed while paused, so navigation that happens while the fragment is in the background
        // does not reject the order.
        navController.removeOnDestinationChangedListener(backStackListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume: " + (order != null ? order.toString() : "null"));
        navController.addOnDestinationChangedListener(backStackListener);

        if (order == null) {
            closeFragment();
            return;
        } else if (OrderStatusChecks.isCancelStatus(order.getStatus())) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_SHORT).show();
            closeFragment();
            return;
        } else if (order != null && !order.isReserved() && timeoutAt > 0) {
            timeoutTimer.start(true);
        }

        OrderAskFragment self = this;
        // Refetches the order so a status change missed while paused goes through
        // handleOrderUpdate.
        runOnActivity(() -> {
            try {
                if (order != null && self.service != null) {
                    self.handleOrderUpdate(self.service.getOrderById(order.getId()));
                }
            } catch (RemoteException ignored) { }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the values under the same keys that onCreate reads from the arguments.
        outState.putInt("mode", mode);
        outState.putLong("timeoutTimestamp", timeoutAt);
        outState.putParcelable("order", order);
        super.onSaveInstanceState(outState);
    }

    /**
     * Настройка видимости кнопок в зависимости от режима
     */
    public void updateButtonVisibility() {
        if (rootView == null) return;

        View acceptPreOrderButton = rootView.findViewById(R.id.acceptPreOrderButton);
        View confirmPreOrderButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        View timeButtons = rootView.findViewById(R.id.orderAskTimeButtonsContainer);

        // Mode 3 shows only the accept button, mode 4 only the confirm button, and every other
        // mode only the time button container.
        if (mode == 3) {
            confirmPreOrderButton.setVisibility(View.GONE);
            acceptPreOrderButton.setVisibility(View.VISIBLE);
            timeButtons.setVisibility(View.GONE);
        } else if (mode == 4) {
            confirmPreOrderButton.setVisibility(View.VISIBLE);
            acceptPreOrderButton.setVisibility(View.GONE);
            timeButtons.setVisibility(View.GONE);
        } else {
            confirmPreOrderButton.setVisibility(View.GONE);
            acceptPreOrderButton.setVisibility(View.GONE);
            timeButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag means "disabled": true sets busy and disables every answer button, false clears
     * busy and enables them. busy is updated even when no view exists yet.
     */
    protected void setButtonsEnabled(boolean disabled) {
        busy = disabled;

        if (rootView == null) return;

        for (int i = 0; i < timeButtons.size(); i++)
            if (timeButtons.get(i) != null)
                timeButtons.get(i).setEnabled(!disabled);

        Button reject = rootView.findViewById(R.id.rejectButton);
        if (reject != null)
            reject.setEnabled(!disabled);

        Button acceptPreOrder = rootView.findViewById(R.id.acceptPreOrderButton);
        if (acceptPreOrder != null)
            acceptPreOrder.setEnabled(!disabled);

        Button confirmPreOrder = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (confirmPreOrder != null)
            confirmPreOrder.setEnabled(!disabled);
    }

    protected void bindOrder(Order order) {
        if (rootView == null || order == null) return;

        // Time button labels come from the app preferences, not from the fragment's preferences
        // field.
        SharedPreferences prefs = App.getPreferencesFor(requireContext());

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

        TextView offerInfo = rootView.findViewById(R.id.orderAskOfferInfo);
        CharSequence offer = null;

        // Offer details are shown only in modes 1 and 2; in other modes the offer view stays
        // hidden.
        if (mode == 2 || mode == 1) {
            if (order.hasOffer())
                offer = order.getOffer().buildSummary(requireContext());
        }

        if (!StringUtils.isEmpty(offer)) {
            offerInfo.setText(offer);
            offerInfo.setVisibility(View.VISIBLE);
        } else {
            offerInfo.setVisibility(View.GONE);
        }

        // A comma-separated list relabels the buttons in order; for example "5,10,15" gives the
        // first three buttons 5, 10 and 15, and the rest keep their layout text.
        String times = prefs.getString("orderTimeChoose", "");
        if (!StringUtils.isEmpty(times)) {
            String[] choicesArr = times.split(",");
            for (int i = 0; i < timeButtons.size(); i++) {
                if (timeButtons.get(i) != null) {
                    if (choicesArr.length > i)
                        timeButtons.get(i).setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(choicesArr[i])));
                    else
                        break;
                }
            }
        }

        // For a reserved order the timer view holds the reservation text instead, and onResume
        // does not start a countdown that would overwrite it.
        if (order.isReserved()) {
            TextView reservation = rootView.findViewById(R.id.orderAskTimer);
            reservation.setText(order.getReservationText());
        }
    }

    protected void updateDistance() {
        if (rootView == null) return;

        // Captured so that only the latest request updates the views.
        final int generation = ++updateGeneration;

        final TextView distanceView = (TextView) rootView.findViewById(R.id.orderAskDistance);
        final View progress = rootView.findViewById(R.id.orderAskDistanceProgress);

        progress.setVisibility(View.GONE);
        distanceView.setVisibility(View.GONE);

        // Without pickup coordinates there is nothing to measure, so the distance stays hidden.
        if (order == null || !order.hasFrom() || !order.getFrom().hasCoordinates()) {
            distanceView.setVisibility(View.GONE);
            return;
        }

        try {
            if (service == null) return;

            Location from = service.getLastLocation();
            if (from == null) return;

            final Location to = new Location("");
            to.setLatitude(order.getFrom().getLatitude());
            to.setLongitude(order.getFrom().getLongitude());

            // When the service reports not authorized, the straight-line distance is shown at
            // once; for example, 2500 m is shown as 2.5 km.
            if (!service.isAuthorized()) {
                distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(getString(R.string.order_distance_km, from.distanceTo(to) / 1000.0));
                return;
            }

            progress.setVisibility(View.VISIBLE);
            // When authorized, the distance comes from a route calculated by the service; the
            // result is delivered on mainHandler, and a progress view shows meanwhile.
            service.calculateRoute(from, to, new ResultReceiver(mainHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Stale results are ignored, as is a result that arrives after the view is
                    // gone.
                    if (generation == updateGeneration) {
                        if (getView() == null)
                            // Уничтожено, нет необходимости в дальнейшем выполнении
                            return;

                        progress.setVisibility(View.GONE);
                        distanceView.setVisibility(View.VISIBLE);

                        // Result code 0 with data carries metres under "d", converted to
                        // kilometres; anything else shows "unavailable".
                        if (resultCode == 0 && resultData != null) {
                            double distance = resultData.getDouble("d");
                            distanceView.setText(getString(R.string.order_distance_km, distance / 1000D));
                        } else {
                            distanceView.setText(R.string.order_distance_unavailable);
                        }
                    }
                }
            });
        } catch (NullPointerException | RemoteException e) {
            // Failures hide both the progress and the distance views rather than leaving the
            // spinner running.
            progress.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
        }
    }

}
