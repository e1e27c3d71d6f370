/*
 * Shows the service's free orders in a child OrderListFragment tagged "pre_orders". The
 * OrdersCallback stub is created in onCreate, registered on connect and removed on disconnect.
 * Free-order updates are posted to the main thread and passed to the child's setOrders.
 * showRefreshing clears the service's filters and turns on the loading indicators. It runs on
 * refresh and on a service event subscribed in onResume. A button opens the assigned-orders screen
 * with its pager at index 1.
 */
package su.zenlebex.client.foreground.authorized.mainMenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.OrderListHost;

import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.foreground.authorized.orders.OrderListFragment;
import su.zenlebex.client.service.OrdersCallback;
import su.zenlebex.client.ui.widgets.LoadingListView;

public class PreOrdersFragment extends BaseFragment implements OrderListHost {

    View rootView;
    OrderListFragment ordersFragment;
    OrdersCallback.Stub ordersListener;
    Handler handler;

    /**
     * ordersListener must already exist here, and onCreate creates it before super.onCreate.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.addOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service != null) {
            try {
                service.removeOrdersListener(ordersListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void createOrdersListener() {
        ordersListener = new OrdersCallback.Stub() {

            @Override
            public void onFreeOrdersUpdated(final List orders) {
                // The update is moved to the main thread before it touches the child list
                // fragment. If the child is missing, the update is dropped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ordersFragment != null)
                            ordersFragment.setOrders(orders);
                    }
                });
            }

            @Override
            public void onOrdersUpdated(List orders) {
            }

            @Override
            public void onOrdersClosed(List orderIds) {
            }
        };
    }

    public void showAssignedOrders() {
        Bundle args = new Bundle();
        // AssignedOrdersFragment reads this as its initial pager index and selects the page at
        // index 1.
        args.putInt("page", 1);
        navigateTo(R.id.action_preOrdersFragment_to_assignedOrdersFragment, args);
    }

    /**
     * This requires a service, and a clearFilters failure is ignored. findViewById searches the
     * whole view hierarchy, so it reaches the child list's views once they are attached inside the
     * container.
     */
    public void showRefreshing() {
        if(service != null) {
            try {
                service.clearFilters();
            } catch (RemoteException e) {
            }
            if(rootView != null) {
                SwipeRefreshLayout refreshLayout = rootView
                        .findViewById(R.id.ordersRefreshLayout);
                if(refreshLayout != null)
                    refreshLayout.setRefreshing(true);
                LoadingListView loadingListView = rootView
                        .findViewById(R.id.ordersList);
                if(loadingListView != null)
                    loadingListView.setLoading(true);
            }
        }
    }

    @Override
    public void refresh() {
        showRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.handler = new Handler(requireContext().getMainLooper());
        createOrdersListener();
        super.onCreate(savedInstanceState);

        // When the fragment is recreated, the child manager restores the tagged fragment. Looking
        // it up first avoids adding a second list.
        this.ordersFragment = (OrderListFragment) getChildFragmentManager()
                .findFragmentByTag("pre_orders");
        if(this.ordersFragment == null) {
            this.ordersFragment = OrderListFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The commit runs asynchronously, so by the time it executes, the container from the
            // layout inflated in onCreateView exists.
            transaction.replace(R.id.ordersListContainer, this.ordersFragment, "pre_orders");
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_pre_orders, container, false);

        Button showAssigned = this.rootView.findViewById(R.id.showAssigned);
        showAssigned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAssignedOrders();
            }
        });

        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscription is made through runOnActivity on every onResume.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Refresh the list when the service reports state 6
                eventBus.subscribe("SkatServiceState", 6, new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int event, Bundle data) {
                        showRefreshing();
                    }
                });
            }
        });
    }
}
