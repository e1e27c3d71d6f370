/*
 * Shows the orders the service reports on two tabbed pages: orders not reserved, and reserved
 * ones. onCreate builds a main-looper Handler, the pager adapter and the OrdersCallback stub. The
 * stub is registered with the service on connect and removed on disconnect. Order updates are
 * posted to the main thread and split by isReserved into the adapter's two lists. showRefreshing
 * asks the service to clear its orders and turns on the loading indicators of the visible page
 * until the next update arrives. A "page" argument picks the tab that opens first.
 */
package su.zenlebex.client.foreground.authorized.assignedOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import app.support.OrderListHost;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.foreground.authorized.orders.OrdersPagerAdapter;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.OrdersCallback;
import su.zenlebex.client.ui.widgets.LoadingListView;
import su.zenlebex.client.util.NoSwipeViewPager;

public class AssignedOrdersFragment extends BaseFragment implements OrderListHost {

    View rootView;
    NoSwipeViewPager viewPager;
    TabLayout tabLayout;
    /**
     * This is a pager index that defaults to 0. A "page" argument replaces it; PreOrdersFragment
     * passes 1.
     */
    int initialPage = 0;

    OrdersPagerAdapter pagerAdapter;
    OrdersCallback.Stub ordersListener;
    Handler handler;

    /**
     * The stub must already exist here, and onCreate creates it. showRefreshing follows the
     * registration, so the cleared list is refilled through this listener.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        if (service == null) return;

        try {
            service.addOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        showRefreshing();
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

    /**
     * onCreate calls this before super.onCreate, so the stub exists before any later lifecycle
     * step registers it.
     */
    public void createOrdersListener() {
        ordersListener = new OrdersCallback.Stub() {


            // Free-order updates are ignored by this screen.
            @Override
            public void onFreeOrdersUpdated(List orders) {

            }

            @Override
            public void onOrdersUpdated(final List orders) {
                // Callbacks may arrive off the main thread, and the pager adapter must be updated
                // on it. The handler is bound to the main looper in onCreate for this.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reserved orders go to the pre-orders page
                        List assignedOrders = new ArrayList();
                        List preOrders = new ArrayList();
                        // Example: three orders, one of them reserved, give preOrders one entry
                        // and assignedOrders two. Each update replaces both page lists with fresh
                        // ones.
                        for (Order order : (List<Order>)orders) {
                            if(order.isReserved())
                                preOrders.add(order);
                            else
                                assignedOrders.add(order);
                        }

                        pagerAdapter.setAssignedOrders(assignedOrders);
                        pagerAdapter.setPreOrders(preOrders);
                    }
                });
            }

            @Override
            public void onOrdersClosed(List orderIds) {
            }
        };
    }

    public void selectPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * Nothing happens when the service is unavailable. A clearOrders failure is ignored and the
     * indicators are still set. Before onCreateView the pager is missing, so only the clear
     * happens. Only the fragment of the currently shown page gets its indicators switched on.
     */
    public void showRefreshing() {
        if(!isServiceAvailable())
            return;

        try {
            service.clearOrders();
        } catch (RemoteException e) {
        }
        if(pagerAdapter == null || viewPager == null)
            return;
        Fragment fragment = pagerAdapter.findFragment(viewPager.getCurrentItem());
        // A page fragment that exists but has no view yet is skipped.
        if(fragment != null && fragment.getView() != null) {
            SwipeRefreshLayout refreshLayout = fragment.getView()
                            .findViewById(R.id.ordersRefreshLayout);
            if(refreshLayout != null)
                refreshLayout.setRefreshing(true);
            LoadingListView loadingListView = fragment.getView()
                            .findViewById(R.id.ordersList);
            if(loadingListView != null)
                loadingListView.setLoading(true);
        }
    }

    @Override
    public void refresh() {
        showRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the handler is ready before anything can deliver a
        // callback.
        this.handler = new Handler(requireContext().getMainLooper());
        pagerAdapter = new OrdersPagerAdapter(requireContext(),
                getChildFragmentManager(), R.id.assignedOrdersViewPager);
        createOrdersListener();
        super.onCreate(savedInstanceState);
        Bundle arguments;
        if ((arguments = getArguments()) != null) {
            this.initialPage = arguments.getInt("page");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_assigned_orders, container, false);

        this.viewPager = rootView.findViewById(R.id.assignedOrdersViewPager);
        this.viewPager.setAdapter(pagerAdapter);

        this.tabLayout = rootView.findViewById(R.id.assignedOrdersTabLayout);
        this.tabLayout.setupWithViewPager(viewPager);
        // The page is selected after the adapter is attached, so the index refers to its pages.
        selectPage(this.initialPage);

        return this.rootView;
    }
}
