/*
 * Shows free orders as a pull-to-refresh list and turns a tap into an accept request. The pager
 * adapter pushes lists into updateOrders, which stores them, turns off the loading indicators and
 * hands them to FreeOrdersAdapter. A manual refresh goes up to the parent FreeOrdersFragment, and
 * its answer returns later through updateOrders. Taps pass HomeOrderTaker first, then an
 * availability check, before service.acceptOrder is called.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.ui.widgets.LoadingListView;

public class FreeOrdersListFragment extends FreeOrdersPageFragment implements AdapterView.OnItemClickListener {
	FreeOrdersAdapter adapter;
	LoadingListView listView;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Kept because the pager adapter calls updateOrders on a newly built page before onCreate
	 * runs, when adapter is still null.
	 */
	List orders;
	HomeOrderTaker orderTaker;

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		// Gives the adapter the binder on connect and clears it on disconnect before the base
		// class runs.
		if (adapter != null)
			adapter.setService(service);
	}

	@Override
	protected void onServiceDisconnected() {
		if (adapter != null)
			adapter.setService(null);
		super.onServiceDisconnected();
	}

	@Override
	public void updateOrders(List orders) {
		this.orders = orders;

		// A new list ends any refresh in progress; both views are null until onCreateView.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
		if (listView != null)
			listView.setLoading(false);
		FreeOrdersAdapter adapter = this.adapter;
		if (adapter != null) {
			adapter.setOrders(orders);
		}
	}

	public void requestRefresh() {
		final Fragment parent = getParentFragment();
		// Only a FreeOrdersFragment parent can issue the request; elsewhere the call does nothing
		// and the indicators are left alone.
		if (!(parent instanceof FreeOrdersFragment))
			return;
		// The indicators stay on until updateOrders delivers the answer.
		if (refreshLayout != null)
			refreshLayout.setRefreshing(true);
		if (listView != null)
			listView.setLoading(true);
		((FreeOrdersFragment) parent).requestUpdate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FreeOrdersAdapter(getContext());
		// orderTaker calls requestRefresh after a home-order attempt ends in an order error.
		orderTaker = new HomeOrderTaker(this, this::requestRefresh);
		// Orders delivered before onCreate are applied to the new adapter.
		List orders = this.orders;
		if (orders != null)
			adapter.setOrders(orders);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_free_orders_list, container, false);
		refreshLayout = view.findViewById(R.id.freeOrdersLayout);
		// Starts in the refreshing state, which clears when updateOrders next runs.
		refreshLayout.setRefreshing(true);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestRefresh();
			}
		});
		listView = view.findViewById(R.id.freeOrdersList);
		listView.setEmptyView(view.findViewById(R.id.emptyList));
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh only when the list is scrolled to the very top
				int top = (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();
				// Refresh is allowed only at the very top, e.g. first item 0 with its top at -12
				// is partly scrolled, so refresh is disabled.
				refreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);
			}
		});

		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Checks run in order: orderTaker takes home orders, unavailable orders only show their
		// status, and the accept goes out only while the service is available.
		FreeOrder order = (FreeOrder) adapter.getItem(position);
		if (order == null)
			return;
		if (orderTaker.blocksOrder(order))
			return;
		if (!order.isAvailable()) {
			Toast.makeText(requireContext(), FreeOrdersAdapter.getStatusText(requireContext(), order), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isServiceAvailable())
			return;
		try {
			service.acceptOrder(order.getId());
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}
}
