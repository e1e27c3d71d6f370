/*
 * Abstract base for screens that act on a single order. Subclasses supply a layout through
 * getLayoutResId. This class inflates that layout, embeds an OrderDetailsFragment when the layout
 * has a details container, and wires whichever action buttons the layout contains. Clicks can pass
 * through confirmation dialogs, switched by three preferences read in onCreate, before the bound
 * service is called to reject, start or stop. The order arrives through the arguments or saved
 * state and can be replaced with setOrder; bindViews then pushes it to the details child and the
 * views, and while resumed, event bus location results update the route widget.
 */
package su.zenlebex.client.foreground.authorized.orders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import support.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import details.OrderDetailsFragment;

import billing.BillingDialogFragment;

import navigation.NavigationDialog;
import navigation.NavigatorLauncher;

import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.ui.widgets.route.RouteToggleView;

import dialogs.ConfirmDialog;

public abstract class OrderActionFragment extends BaseFragment {

    /**
     * Child fragment that shows the order's details; stays null when the layout has no
     * orderDetails container.
     */
    protected OrderDetailsFragment detailsFragment;
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
    /**
     * Inflated layout. It is null until onCreateView, and both bindViews and the location listener
     * check it before touching views.
     */
    protected View rootView;

    /**
     * Confirmation flags loaded in onCreate; when one is true, the matching click handler builds a
     * ConfirmDialog instead of acting at once.
     */
    protected boolean confirmReject;
    protected boolean confirmStartStop;
    protected boolean confirmOnPlace;
    protected Order order;

    /**
     * Builds a subclass instance by reflection, so cls must name an OrderActionFragment subclass
     * with an accessible no-argument constructor. The order goes into the "order" argument that
     * onCreate reads. If instantiation fails, the exception is printed and recorded with
     * Crashlytics and null is returned, so callers need a null check.
     */
    public static OrderActionFragment newInstance(Class cls, Order order) {
        OrderActionFragment fragment = null;
        try {
            fragment = (OrderActionFragment) cls.newInstance();
            Bundle arguments = new Bundle();
            arguments.putParcelable("order", order);
            fragment.setArguments(arguments);
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return fragment;
    }

    public abstract int getLayoutResId();

    /**
     * Asks the service to reject the current order by its id; a RemoteException is printed and
     * shown to the user as a short toast with the exception text.
     */
    void rejectOrder() {
        try {
            service.rejectOrder(this.order.getId());

        } catch (RemoteException e) {
            e.printStackTrace();

            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a BillingDialogFragment, built for the service's user name, as a child fragment under a
     * fixed tag. A RemoteException while fetching the name is only printed, and no dialog appears.
     */
    public void showBillingDialog() {
        try {
            BillingDialogFragment dialog = BillingDialogFragment.newInstance(this.service.getUserName());
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialog, "OrderBillingDialogFragment");
            ft.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigates to the order chat channel, passing only the order id under "orderId".
     */
    public void openChat() {
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", this.order.getId());
        navigateTo(R.id.action_orderFragment_to_orderChatChannelFragment, bundle);
    }

    public void onRejectClick() {
        if (!isServiceAvailable()) {
            return;
        }

        // With confirmation on, rejectOrder runs only from the dialog's click listener; otherwise
        // it runs at once.
        if (this.confirmReject) {
            new ConfirmDialog(getContext(), R.string.confirm_cancel_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejectOrder();
                }
            });
        } else {
            this.rejectOrder();
        }
    }

    /**
     * There is no service check here; startOrder makes its own check, so a confirmed start while
     * the service is unavailable just returns.
     */
    public void onStartClick() {
        if (this.confirmStartStop) {
            new ConfirmDialog(this.getContext(), this.getString(R.string.start_taximeter_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startOrder();
                    dialog.dismiss();
                }
            });
        } else {
            this.startOrder();
        }
    }

    /** Tells the dispatcher the driver is at the pickup place; the paid waiting starts. */
    public void onPlaceClick() {
        if (!isServiceAvailable()) {
            return;
        }
        // Both branches end in service.stop(); the preference only decides whether a confirmation
        // dialog comes first.
        if (this.confirmOnPlace) {
            new ConfirmDialog(getContext(), R.string.confirm_on_place, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    service.stop();
                }
            });
        } else {
            service.stop();
        }
    }

    /**
     * Does nothing without a service or an order. Status 4 opens NavigationDialog for the order.
     * Any other status hands the service's last location and the order's from place to
     * NavigatorLauncher, and a RemoteException shows the service-not-running toast.
     */
    public void startNavigator() {
        if (isServiceAvailable() && order != null) {
            if (this.order.getStatus().intValue() == 4) {
                NavigationDialog.show(getChildFragmentManager(), this.order);
            } else {
                try {
                    NavigatorLauncher.launch(requireActivity(), service.getLastLocation(), this.order.getFrom());
                } catch (RemoteException e) {
                    Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Calls service.setTariff with the order id; a failure is printed and shown as a toast with
     * the exception text.
     */
    public void startOrder() {
        if (!isServiceAvailable()) {
            return;
        }

        try {
            service.setTariff(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();

            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments take precedence; the "order" saved by onSaveInstanceState is read only
        // when the arguments carry none.
        if (getArguments() != null) {
            order = getArguments().getParcelable("order");
        }
        // This fallback reads savedInstanceState directly, so a first creation must supply the
        // order through the arguments.
        if (order == null) {
            order = savedInstanceState.getParcelable("order");
        }

        // A missing preference counts as true, so every confirmation stays on until the user turns
        // it off.
        confirmStartStop = this.preferences.getBoolean("cfrmStartStop", true);
        confirmReject = this.preferences.getBoolean("cfrmReject", true);
        confirmOnPlace = this.preferences.getBoolean("cfrmOnplace", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);

        View orderDetails = rootView.findViewById(R.id.orderDetails);
        if (orderDetails != null) {
            // After recreation the child fragment manager already holds the tagged child, so it is
            // reused rather than a second copy being added.
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
            if (detailsFragment == null) {
                detailsFragment = OrderDetailsFragment.newInstance(order);
                FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
                ft.replace(R.id.orderDetails, detailsFragment, "OrderDetailsFragment");
                ft.commit();
            }
        }

        // Binding here, once rootView is set, shows an order that arrived before the view existed.
        bindViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for results under "SkatServiceState" with code 7. Each result's latitude,
        // longitude and bearing are passed to the route widget, if the layout has one.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                OrderActionFragment.this.eventBus.register("SkatServiceState", 7, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle data) {
                        // A result can arrive after the view is gone, so rootView is checked
                        // before any lookup.
                        if (OrderActionFragment.this.rootView == null) {
                            return;
                        }

                        RouteToggleView routeToggleView = OrderActionFragment.this.rootView.findViewById(R.id.orderRoute);
                        if (routeToggleView != null) {
                            routeToggleView.setPosition(
                                    data.getDouble("latitude"),
                                    data.getDouble("longitude"),
                                    data.getDouble("bearing")
                            );
                        }
                    }
                });
            }
        });
    }

    /**
     * Can be called before onCreateView; bindViews then updates only the details child.
     */
    public void setOrder(Order order) {
        this.order = order;
        bindViews();
    }

    /**
     * Runs on every order change. Each widget lookup is null-checked, so a subclass layout can
     * leave out any of them.
     */
    public void bindViews() {
        // Bind details
        if (detailsFragment != null) {
            detailsFragment.setOrder(order);
        }

        // Before onCreateView there are no views to bind, but the details child above has already
        // received the order.
        if (rootView == null) {
            return;
        }

        // Bind buttons and fields
        try {
            // Listeners are reassigned on every bind. Each reads the order field when clicked, so
            // it acts on the latest order.
            Button button = rootView.findViewById(R.id.startNavigatorButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        startNavigator();
                    }
                });
            }

            button = rootView.findViewById(R.id.orderStartButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartClick();
                    }
                });
            }

            button = rootView.findViewById(R.id.onplaceButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPlaceClick();
                    }
                });
            }

            button = rootView.findViewById(R.id.orderRejectButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrderActionFragment.this.onRejectClick();
                    }
                });
            }

            button = rootView.findViewById(R.id.orderChatButton);
            if (button != null) {
                // The chat button is hidden when order.hasChat() is false, but it still gets its
                // listener.
                button.setVisibility(order.hasChat() ? View.VISIBLE : View.GONE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openChat();
                    }
                });
            }

            TextView textView = rootView.findViewById(R.id.orderStatusText);
            if (textView != null) {
                textView.setText(order.getStatusText(getContext()));
                // An empty status text hides the view, so the layout collapses instead of leaving
                // a blank line.
                textView.setVisibility(StringUtils.isEmpty(textView.getText()) ? View.GONE : View.VISIBLE);
            }

            // If any earlier step threw IllegalStateException, the catch below skips the rest of
            // the block, including this route update.
            RouteToggleView routeView = rootView.findViewById(R.id.orderRoute);
            if (routeView != null) {
                routeView.setOrder(order);
            }
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the order when the arguments carry none.
        outState.putParcelable("order", order);

        super.onSaveInstanceState(outState);
    }

}
