package su.zenlebex.client.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavBackStackEntry;

import app.support.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.PendingOrder;

public class AcceptOrderActionFragment extends BaseFragment {
	/**
	 * Parses and formats time of day only. Both "now" and the target therefore fall on the same
	 * reference day, and their difference is a plain count of seconds.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:sss", Locale.GERMAN);

	/**
	 * Sends the driver's estimate in whole minutes for the order being asked about, then calls
	 * navController.popBackStack() whether or not anything was sent.
	 */
	private void acceptOrder() throws RemoteException {
		int mode = 0;
		Order order = null;
		try {
			NavBackStackEntry askEntry = navController.getBackStackEntry(R.id.orderAskFragment);
			mode = askEntry.getArguments().getInt("mode");
			order = askEntry.getArguments().getParcelable("order");
		} catch (IllegalArgumentException ignored) {
			// The ask screen is not on the back stack, fall back to the service's pending order
			PendingOrder pendingOrder = service.getPendingOrder();
			mode = pendingOrder.getMode();
			order = pendingOrder.getOrder();
		}
		if (order != null) {
			try {
				// Round-tripping the current time through timeFormat drops the date, so "now" is
				// comparable with the parsed target time.
				long now = timeFormat.parse(timeFormat.format(new Date())).getTime() / 1000;
				// Keeps only the text before the first '+'. For example, "12:30:00+03" becomes
				// "12:30:00".
				String timeString = requireArguments().getString("time").split("\\+")[0];
				Logger.debug("AcceptOrderActionFragment", timeString);
				long dest = timeFormat.parse(timeString).getTime() / 1000;
				// Rounds up to whole minutes. For example, now 10:00:00 and target 10:07:30 gives
				// 450 s, and ceil(7.5) = 8. A target earlier than now gives zero or a negative
				// value.
				int estimatedTime = (int) Math.ceil((double)(dest - now) / 60);
				// The preference holds comma-separated integers, for example "5,10,15". It is empty
				// until the server has sent the choices.
				String[] timeChoices = preferences.getString("orderTimeChoose", "").split(",");
				List<Integer> times = new ArrayList<>();
				for (String timeString1 : timeChoices) {
					if (!timeString1.isEmpty()) times.add(Integer.parseInt(timeString1));
				}
				// Keep the estimate within the configured choices; without any it is sent as it is
				int min = times.isEmpty() ? estimatedTime : Collections.min(times);
				int max = times.isEmpty() ? estimatedTime : Collections.max(times);
				// With "5,10,15", an estimate of 3 becomes 5, and an estimate of 20 becomes 15.
				estimatedTime = Math.max(estimatedTime, min);
				estimatedTime = Math.min(estimatedTime, max);
				// Mode 2 sends the estimate together with the order id. Every other mode passes
				// only the estimate.
				if (mode == 2) {
					service.setOrderStatus(order.getId(), estimatedTime);
				} else {
					service.cancelOrder(estimatedTime);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		navController.popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loading, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so each return to this screen repeats the action.
		runOnActivity(() -> {
			try {
				acceptOrder();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		});
	}
}
