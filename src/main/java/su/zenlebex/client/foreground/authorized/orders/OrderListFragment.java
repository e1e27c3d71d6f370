/*
 * Shows one page of orders in a ListView with swipe-to-refresh. setOrders may arrive before the
 * adapter exists, so the list is kept in the orders field and handed to the adapter in onCreate.
 * Later calls go straight to the adapter and stop the refresh spinner. A pull to refresh asks the
 * parent fragment to reload, if it implements OrderListHost, and a click on an item navigates
 * according to the order's status.
 */
package su.zenlebex.client.foreground.authorized.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.OrderListHost;
import app.support.NavOptionsHelper;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Order;

public class OrderListFragment extends BaseOrdersFragment implements AdapterView.OnItemClickListener {

    OrderListAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    private List orders = new ArrayList();

    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    /**
     * The spinner is stopped only here, so a refresh stays visible until new orders are delivered.
     */
    public void setOrders(List orders) {
        this.orders = orders;
        if (this.adapter != null) {
            this.adapter.setOrders(orders);

            if (this.refreshLayout != null) {
                this.refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The adapter is created in onCreate, not onCreateView, so it outlives view recreation and
        // shows the stored list as soon as the ListView attaches.
        this.adapter = new OrderListAdapter(getContext());
        this.adapter.setOrders(orders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);

        ListView lvOrders = view.findViewById(R.id.ordersList);
        lvOrders.setEmptyView(view.findViewById(R.id.emptyList));
        lvOrders.setOnItemClickListener(this);
        lvOrders.setAdapter(this.adapter);

        refreshLayout = view.findViewById(R.id.ordersRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Fragment parent = getParentFragment();
                if (parent instanceof OrderListHost) {
                    ((OrderListHost) parent).refresh();
                }
            }
        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Order order = (Order) adapter.getItem(position);
        // Status 50 opens orderAskFragment in mode 3 with the whole order; any other status
        // navigates to the order screen with only its id.
        if (order.getStatus().intValue() == 50) {
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 3);
            bundle.putParcelable("order", order);
            navigateTo(R.id.orderAskFragment, bundle, NavOptionsHelper.getDefaultNavOptions());
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", order.getId());
            navigateTo(R.id.action_assignedOrdersFragment_to_orderFragment, bundle);
        }
    }
}
