/*
 * Holds three values that the parent pushes in through setDetails and draws them whenever a view
 * exists. Values set before the view is inflated are kept and applied by the refresh call in
 * onCreateView, so call order does not matter. Clicks go back to the parent fragment, which opens
 * the assigned orders list.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.foreground.authorized.StatusPanelFragment;

/**
 * Bottom status panel: the driver's pending and queued orders and the address of the next one.
 * A tap opens the assigned orders.
 */
public class BottomStatusPanelFragment extends BaseFragment {
	private View rootView;
	private int pendingCount;
	private int queuedCount;
	private String nextOrderAddress;

	public static BottomStatusPanelFragment newInstance() {
		return new BottomStatusPanelFragment();
	}

	/**
	 * Safe to call before or after the view exists; only the redraw waits for it.
	 */
	public void setDetails(int pendingCount, int queuedCount, String nextOrderAddress) {
		this.pendingCount = pendingCount;
		this.queuedCount = queuedCount;
		this.nextOrderAddress = nextOrderAddress;
		refresh();
	}

	private void refresh() {
		if (rootView == null) return;
		// The panel shows when either count is positive, so 0 pending and 2 queued keeps it
		// visible, while 0 and 0 hides it.
		rootView.setVisibility(pendingCount > 0 || queuedCount > 0 ? View.VISIBLE : View.GONE);
		((TextView) rootView.findViewById(R.id.pendingOrdersCount)).setText(String.format(Locale.getDefault(), "%d", pendingCount));
		((TextView) rootView.findViewById(R.id.queuedOrdersCount)).setText(String.format(Locale.getDefault(), "%d", queuedCount));
		TextView next = rootView.findViewById(R.id.nextOrderAddress);
		next.setText(nextOrderAddress);
		// A null address hides only this line and leaves the counts shown.
		next.setVisibility(nextOrderAddress == null ? View.GONE : View.VISIBLE);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bottom_status_panel, container, false);
		rootView.setOnClickListener(view -> {
			Fragment parent = getParentFragment();
			// Clicks do nothing unless the panel is nested inside a StatusPanelFragment.
			if (parent instanceof StatusPanelFragment) ((StatusPanelFragment) parent).openAssignedOrders();
		});
		refresh();
		return rootView;
	}
}
