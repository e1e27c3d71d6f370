/*
 * Shows a non-scrolling list of in-app notifications and a panel for one pending order with a
 * countdown. Notifications arrive through onResult, which pairs the parallel id and notification
 * lists into items and passes them to the adapter; removals reported by the adapter trigger a
 * collapse animation on the affected rows. setNextOrder stores the order and its deadline, resets
 * the green and red progress lines and refreshes the panel, and RefreshTimer then calls
 * updateCountdown once a second while the fragment is resumed. The panel's controls either
 * navigate to the order screen or send a dismiss intent to SkatService. The order and deadline are
 * kept across recreation through the saved instance state.
 */
package app.fragments;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.LineWeight;
import app.support.Logger;
import app.support.NavOptionsHelper;
import support.StringUtils;

import timers.CountdownTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.service.SkatService;

import app.animation.ListItemAnimator;
import app.notifications.NotificationItem;

public class InAppNotificationsFragment extends BaseFragment implements EventReceiver.ResultListener {
	private NotificationsAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayout nextOrderLayout;
	private View rootView;
	private LineWeight greenLineWeight, redLineWeight;
	private ObjectAnimator greenAnimator, redAnimator;
	/**
	 * Deadline in epoch milliseconds, compared with System.currentTimeMillis; 0 means there is no
	 * countdown, and updateCountdown then does nothing.
	 */
	private long timeoutTimestamp;
	/**
	 * Rounded seconds from the moment setNextOrder ran until the deadline; it is the fixed
	 * denominator of the progress fraction, so every tick is measured against that starting span.
	 */
	private long remainingSeconds;
	private Order nextOrder;

	/**
	 * Ticks every 1000 ms and calls back into its owner through an explicit reference rather than
	 * as an inner class.
	 */
	public static class RefreshTimer extends CountdownTimer {
		private final InAppNotificationsFragment owner;

		public RefreshTimer(InAppNotificationsFragment owner) {
			super(false,1000);
			this.owner = owner;
		}

		@Override
		public void onTick() {
			owner.updateCountdown();
		}
	}

	/**
	 * Only removals are handled; the other callbacks are empty, so inserts and changes are left to
	 * the RecyclerView's item animator.
	 */
	private final RecyclerView.AdapterDataObserver dataObserver =
			new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {

				}

				@Override
				public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {

				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount) {

				}

				@Override
				public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {

				}

				// Collapses the item views in the given range with an animation
				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount) {
					// Rows are looked up through the layout manager, so only positions that
					// currently have a laid-out view are collapsed; others return null and are
					// skipped. The parent of each row is shrunk by the row's measured height.
					RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

					if(lm != null)
						for(int pos = positionStart;pos <= itemCount;pos++) {
							View ch = lm.findViewByPosition(pos);
							if(ch != null)
								collapseItem((View) ch.getParent(), ch.getMeasuredHeight());
						}
				}
			};

	/**
	 * Created with the fragment; started in onResume and stopped in onPause.
	 */
	private final RefreshTimer countdownTimer = new RefreshTimer(this);


	/**
	 * The panel is hidden before the null check, so a tap always hides it. The same deadline is
	 * passed on so the next screen can continue the same countdown.
	 */
	private void openOrderAsk() {
		if(nextOrderLayout != null)
			nextOrderLayout.setVisibility(View.GONE);

		if(nextOrder == null) return;

		Bundle args = new Bundle();

		args.putInt("mode", 2);
		args.putParcelable("order", nextOrder);
		args.putLong("timeoutTimestamp", timeoutTimestamp);

		navigateTo(R.id.orderAskFragment, args, NavOptionsHelper.getDefaultNavOptions());
	}

	/**
	 * Only sends the order id to the service with action "order.dismiss"; nextOrder itself is kept
	 * and the panel is hidden locally before the service reacts.
	 */
	private void dismissOrder() {
		if(nextOrderLayout != null)
			nextOrderLayout.setVisibility(View.GONE);

		if(nextOrder == null) return;

		Intent intent = new Intent(requireContext(), SkatService.class);
		intent.setAction("order.dismiss");
		intent.putExtra("order.order_id", nextOrder.getId());
		requireContext().startService(intent);
	}

	public static InAppNotificationsFragment newInstance() {
		return new InAppNotificationsFragment();
	}

	/**
	 * Returns early before the view exists. This is why onCreateView calls it again after a
	 * setNextOrder made from onCreate. With no order the deadline is cleared, which stops
	 * updateCountdown from moving the bars.
	 */
	private void refreshNextOrderView() {
		if(nextOrderLayout == null) return;

		if(nextOrder == null) {
			timeoutTimestamp = 0;
			nextOrderLayout.setVisibility(View.GONE);
			return;
		}

		nextOrderLayout.setVisibility(View.VISIBLE);
		TextView tv = nextOrderLayout.findViewById(R.id.src);
		// A blank or missing source shows a fixed string instead, while a missing destination
		// hides its row entirely.
		if(nextOrder.hasFrom() && !StringUtils.isBlank(nextOrder.getFrom().toString()))
			tv.setText(nextOrder.getFrom().toString());
		else
			tv.setText(requireContext().getString(R.string.point_has_coordinates_only));

		tv = nextOrderLayout.findViewById(R.id.dst);
		if(nextOrder.hasDestination() && !StringUtils.isBlank(nextOrder.getDestination().toString())) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(nextOrder.getDestination().toString());
		} else
			tv.setVisibility(View.GONE);

		updateCountdown();
	}

	// Updates the remaining seconds and animates the green/red progress lines
	private void updateCountdown() {
		// Posted to rootView so the work runs on the UI thread even when the timer calls in, which
		// requires onCreateView to have run. Example: remainingSeconds 30 and the deadline 12 s
		// away gives a green fraction of (30−12)/30 = 0.6 and red 0.4. Each animator starts from
		// the line's current weight, so consecutive one-second animations join smoothly.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				if(timeoutTimestamp > 0) {
					long timerRemains = Math.round((timeoutTimestamp - System.currentTimeMillis())/1000.0);

					TextView tv = nextOrderLayout.findViewById(R.id.timer);
					tv.setText(String.format(Locale.getDefault(),"%d", timerRemains));
					float wertGreen = (float) (remainingSeconds - timerRemains) / remainingSeconds;
					greenAnimator.setFloatValues(greenLineWeight.getWeight(), wertGreen);
					greenAnimator.start();
					redAnimator.setFloatValues(redLineWeight.getWeight(), 1-wertGreen);
					redAnimator.start();

				}
			}
		});
	}

	// Shrinks the view's height by the given amount, then restores wrap_content
	public void collapseItem(View view, final int height) {
		// The height is pinned to the measured value first so the layout params hold a number to
		// shrink from.
		final int initialHeight = view.getMeasuredHeight();
		final View viewCopy = view;
		AccelerateInterpolator interpolator = new AccelerateInterpolator(2.0f);

		view.getLayoutParams().height = initialHeight;
		view.requestLayout();

		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Each frame subtracts height × interpolatedTime; with 200 px initial and height
				// 200, the view is 100 px at 0.5. The last frame restores WRAP_CONTENT so the view
				// returns to its natural size.
				if (interpolatedTime < 1.0){
					viewCopy.getLayoutParams().height = initialHeight - (int) (height * interpolatedTime);
				}
				else {
					viewCopy.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				}

				viewCopy.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(500);
		a.setInterpolator(interpolator);
		view.startAnimation(a);
	}

	/**
	 * The timeout is in epoch ms; a deadline 45 400 ms ahead gives remainingSeconds 45. The
	 * animators are cancelled before the weights are reset to green 0 and red 1, so a running
	 * animation cannot overwrite them. The null guards allow the call from onCreate, before the
	 * views exist.
	 */
	public void setNextOrder(Order o,long timeout) {
		nextOrder = o;
		timeoutTimestamp = timeout;
		remainingSeconds = Math.round((timeoutTimestamp - System.currentTimeMillis())/1000.0);
		if(greenAnimator != null) greenAnimator.cancel();
		if(greenLineWeight != null) greenLineWeight.setWeight(0);
		if(redAnimator != null) redAnimator.cancel();
		if(redLineWeight != null) redLineWeight.setWeight(1);
		refreshNextOrderView();

	}

	public void showNotifications(List<NotificationItem> items) {
		adapter.setItems(items);
		updateCountdown();
	}

	@Override
	public void onResult(int resultCode, Bundle data) {
		// Synchronized on the fragment so that overlapping deliveries do not interleave. Code 1
		// matches the subscription made in onResume. Ids and notifications are matched by index;
		// the event is dropped if either list is missing, and the loop runs over the notification
		// count.
		synchronized (this) {
			switch (resultCode) {
				case 1:
					List<Integer> ids = data.getIntegerArrayList("notificationsIds");
					List<Notification> notifications = data.getParcelableArrayList("notifications");
					if(notifications == null || ids == null) return;
					Logger.debug("InAppNotificationsFragment","EVENT_MESSAGES_LIST: " + notifications.size() + " items");

					List<NotificationItem> dataItems = new ArrayList<>();
					for(int i = 0;i < notifications.size();i++) {
						dataItems.add(new NotificationItem((int) ids.get(i), notifications.get(i)));
					}
					showNotifications(dataItems);

					break;
			}
		}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The adapter is built here so it exists before onCreateView attaches it and before any
		// onResult.
		adapter = new NotificationsAdapter(this);
		adapter.registerAdapterDataObserver(dataObserver);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the state only on recreation. The call runs before any view exists and relies
		// on setNextOrder's null guards.
		if(savedInstanceState == null) return;

		setNextOrder(savedInstanceState.getParcelable("nextOrder"),
					 savedInstanceState.getLong("nextOrderTimeoutTimestamp")
		);
	}



	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_in_app_notifications, container, false);

		// Vertical scrolling is turned off in the layout manager, so the list never scrolls on its
		// own.
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		};
		recyclerView = rootView.findViewById(R.id.inAppNotificationsList);
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new ListItemAnimator());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setNestedScrollingEnabled(true);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOrderAsk();
			}
		};
		nextOrderLayout = rootView.findViewById(R.id.nextOrder);
		nextOrderLayout.setOnClickListener(clickListener);
		Button btn = nextOrderLayout.findViewById(R.id.open);
		btn.setOnClickListener(clickListener);
		btn = nextOrderLayout.findViewById(R.id.dismiss);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissOrder();
			}
		});

		LinearLayout h = nextOrderLayout.findViewById(R.id.greenLine);
		greenLineWeight = new LineWeight(h);
		// Built with a single value; updateCountdown replaces the start and end values on each
		// tick. ObjectAnimator drives the "weight" property through setWeight on LineWeight.
		greenAnimator = ObjectAnimator.ofFloat(greenLineWeight, "weight", new float[]{greenLineWeight.getWeight()});
		greenAnimator.setInterpolator(new LinearInterpolator());
		greenAnimator.setDuration(1000);


		h = nextOrderLayout.findViewById(R.id.redLine);
		redLineWeight = new LineWeight(h);
		redAnimator = ObjectAnimator.ofFloat(redLineWeight, "weight", new float[]{redLineWeight.getWeight()});
		redAnimator.setInterpolator(new LinearInterpolator());
		redAnimator.setDuration(1000);

		refreshNextOrderView();

		return rootView;
	}


	@Override
	public void onPause() {
		countdownTimer.stop();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		countdownTimer.start(true);

		// Subscribes to "NotifyManager" result code 1, which onResult handles.
		runOnActivity(new Runnable() {
			@Override
			public void run() {
				eventBus.subscribe("NotifyManager",1, InAppNotificationsFragment.this);
			}
		});
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putParcelable("nextOrder",nextOrder);
		outState.putLong("nextOrderTimeoutTimestamp", timeoutTimestamp);

		super.onSaveInstanceState(outState);
	}
}
