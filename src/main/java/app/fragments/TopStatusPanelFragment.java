/*
 * Drives a top status bar that shows GPS, connection, balance, busy flags, a pre-order count, a
 * prepaid expiry label and a home-mode icon. Each public setter is called from outside and returns
 * quietly if its view has not been inflated yet. The prepaid label is refreshed by a
 * java.util.Timer every 60 s; its task posts to a main-looper Handler because the timer runs on
 * its own thread. onResume subscribes to home-state events and also queries the service once
 * directly.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.prefs.SettingsReader;
import app.support.Logger;
import app.support.NavOptionsHelper;
import support.StringUtils;

import money.MoneyFormat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.foreground.MainActivity;
import su.zenlebex.client.foreground.authorized.mainMenu.PreOrdersFragment;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.ui.widgets.icons.IconButton;

public class TopStatusPanelFragment extends BaseFragment {
	TextView gpsStatusText;
	ImageView gpsStatusImage;
	ImageView busyStateImage;
	ImageView systemBusyImage;
	IconButton drawerToggle;
	ImageButton connectionStatusButton;
	TextView balanceText;
	TextView prepaidDateText;
	TextView preOrdersCountText;
	LinearLayout preOrdersLayout;
	ImageView alertButton;
	private Timer refreshTimer;
	/**
	 * Expiry in epoch seconds; 0 means none.
	 */
	private long prepaidUntil;
	/**
	 * Read from preferences in onCreate; when true, the pre-orders badge is always hidden.
	 */
	private boolean reserveDontSend;
	Handler handler;
	ImageView homeModeImage;

	public static TopStatusPanelFragment newInstance() {
		return new TopStatusPanelFragment();
	}

	/**
	 * Flips the alert's visibility and, when the service is available, asks it to reconnect; a
	 * RemoteException is ignored.
	 */
	public void onAlertClicked() {
		toggleAlertButton();

		if(isServiceAvailable())
			try {
				service.reconnect();
			} catch (RemoteException e) {}
	}

	/**
	 * Returns if the nested status fragment is already the pre-orders list, so repeated taps do
	 * not navigate again.
	 */
	public void onPreOrdersClicked() {
		if(!(activity instanceof MainActivity))
			return;

		Fragment f = ((MainActivity) activity).findNestedStatusFragment();

		if(f instanceof PreOrdersFragment) {
			return;
		}
		navigateTo(R.id.preOrdersFragment, null, NavOptionsHelper.getDefaultNavOptions());
	}

	public void showAlertButton() {
		if(alertButton == null) return;
		// Only GONE becomes VISIBLE; VISIBLE or INVISIBLE become GONE. toggleAlertButton differs
		// only for INVISIBLE, which it turns VISIBLE.
		boolean visible = alertButton.getVisibility() == View.GONE;
		alertButton.setVisibility((visible ? View.VISIBLE:View.GONE));
	}

	public void toggleAlertButton() {
		if(alertButton == null) return;
		boolean visible = alertButton.getVisibility() == View.VISIBLE;
		alertButton.setVisibility((visible ? View.GONE:View.VISIBLE));
	}

	public void setBalance(double value) {
		if(balanceText != null) {
			try {
				balanceText.setText(MoneyFormat.format(requireContext(), value, false));
			} catch (IllegalStateException e) {}
		}
	}

	public void setBusyState(boolean enabled, boolean systemBusy) {
		if(busyStateImage != null) {
			// The system-busy icon takes precedence: the plain busy icon shows only when enabled
			// is true and systemBusy is false.
			int visible = enabled && !systemBusy ? View.VISIBLE : View.GONE;
			try {
				busyStateImage.setVisibility(visible);
			} catch (IllegalStateException e) {}
		}

		if(systemBusyImage != null) {
			int visible = systemBusy ? View.VISIBLE : View.GONE;
			try {
				systemBusyImage.setVisibility(visible);
			} catch(Exception e) {
				Logger.error("TopStatusPanelFragment",e);
			}
		}
	}

	public void setConnectionState(int state) {
		if(connectionStatusButton == null) return;


		// Values 0 to 3 choose a drawable; any other value leaves the icon unchanged.
		if(state == 0) {
			connectionStatusButton.setImageResource(R.drawable.connecterr);
		} else
		if(state == 1) {
			connectionStatusButton.setImageResource(R.drawable.connecting);
		} else
		if(state == 2) {
			connectionStatusButton.setImageResource(R.drawable.connectok);
		} else
		if(state == 3) {
			connectionStatusButton.setImageResource(R.drawable.connectalt);
		}
	}

	public void setGpsStatus(boolean enabled, int gpscount, int sat_used) {
		if(gpsStatusImage != null && gpsStatusText != null) {
			if(enabled)
				gpsStatusImage.setImageResource(R.drawable.gpsok);
			else
				gpsStatusImage.setImageResource(R.drawable.gpserr);

			// A negative count shows the unknown text; otherwise the text is "count/used", for
			// example "7/5".
			if(gpscount < 0 || sat_used < 0)
				gpsStatusText.setText(R.string.gps_status_unknown);
			else
				gpsStatusText.setText(String.format(Locale.getDefault(),"%d/%d",gpscount,sat_used));
		}
	}

	public void setHomeState(HomeState state) {
		if(homeModeImage == null) return;

		homeModeImage.setVisibility(state != null && state.isActive() ? View.VISIBLE : View.GONE);
	}

	public void setPreOrdersCount(int count) {
		if(preOrdersLayout == null || preOrdersCountText == null) return;

		try {
			preOrdersCountText.setText(String.format(Locale.getDefault(),"%d",count));
			// The number is updated even while hidden; the layout shows only for a positive count
			// when reserveDontSend is false.
			preOrdersLayout.setVisibility(reserveDontSend || count <= 0 ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			Logger.error("TopStatusPanelFragment",e);
		}
	}

	public void setPrepaidUntil(int ts) {
		prepaidUntil = ts;
		long now = System.currentTimeMillis() / 1000L;
		Logger.info("TopStatusPanelFragment", String.format(Locale.US,"Prepaid: %d; now: %d",prepaidUntil,now));
		// ts is compared in seconds; a value of now+7200 starts the refresh, while 0 or a past
		// time hides the label and stops the timer.
		if(prepaidUntil == 0 || prepaidUntil <= now) {
			if(prepaidDateText != null)
				prepaidDateText.setVisibility(View.GONE);

			stopPrepaidRefresh();
		} else
			startPrepaidRefresh();
	}

	/**
	 * run executes on the Timer thread and posts the label update to the main-looper handler. If
	 * the update throws IllegalStateException, cancel() stops this task's later runs.
	 */
	class PrepaidRefreshTask extends TimerTask {
		TopStatusPanelFragment owner;

		public PrepaidRefreshTask(TopStatusPanelFragment owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						owner.updatePrepaidLabel();
					} catch(IllegalStateException e) {
						cancel();
					}
				}
			});
		}
	}

	public void startPrepaidRefresh() {
		// The first call schedules an immediate run and then one every 60000 ms; later calls only
		// update the label.
		if(refreshTimer == null) {
			refreshTimer = new Timer();

			PrepaidRefreshTask task = new PrepaidRefreshTask(this);
			refreshTimer.schedule(task,0,60000);
		} else
			updatePrepaidLabel();
	}

	public void stopPrepaidRefresh() {
		// A cancelled Timer cannot schedule again, so the field is nulled to let
		// startPrepaidRefresh build a new one.
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
	}

	public void updatePrepaidLabel() {
		if(prepaidDateText != null) {
			try {
				long now = System.currentTimeMillis() / 1000L;
				// Days use integer division: remains 90000 gives 25 hours and then 1 day, so the
				// prepaid_label format wraps the time string; under 86400 only the time string is
				// shown. Under 3600 s the label gets the shapecount background.
				int remains = (int) (prepaidUntil - now);

				long days = remains / 3600;
				days /= 24;
				String dateStr = StringUtils.formatTime(remains, true, true, false);
				if(days > 0) dateStr = String.format(Locale.getDefault(),getString(R.string.prepaid_label),days,dateStr);

				Logger.info("TopStatusPanelFragment","Prepaid/postpaid remains " +  remains + " sec,  " + dateStr);
				prepaidDateText.setText(dateStr);

				Context ctx = getContext();

				if(remains < 3600 && ctx != null) {
					prepaidDateText.setBackground(ContextCompat.getDrawable(ctx, R.drawable.shapecount));
				} else
					prepaidDateText.setBackgroundResource(0);

				prepaidDateText.setVisibility(View.VISIBLE);
			} catch (IllegalStateException e) {
				Logger.warn("TopStatusPanelFragment",e.toString());
			}
		}
	}

	public void onCreate(Bundle sis) {
		super.onCreate(sis);

		// The handler is bound to the main looper so that timer callbacks touch views on the UI
		// thread.
		handler = new Handler(getContext().getMainLooper());
		reserveDontSend = SettingsReader.readBooleanPref(App.getPreferencesFor(requireContext()), "reserv_dontsend");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_top_status_panel, container, false);

		gpsStatusText = rootView.findViewById(R.id.gpsStatusText);
		gpsStatusImage = rootView.findViewById(R.id.gpsStatusImage);
		balanceText = rootView.findViewById(R.id.balanceText);
		busyStateImage = rootView.findViewById(R.id.busyStateEnabledImage);
		systemBusyImage = rootView.findViewById(R.id.systemBusyStateEnabledImage);
		preOrdersCountText = rootView.findViewById(R.id.preOrdersCountText);
		prepaidDateText = rootView.findViewById(R.id.prepaidDateText);
		homeModeImage = rootView.findViewById(R.id.homeModeImage);

		connectionStatusButton =  rootView.findViewById(R.id.connectionStatusImage);
		connectionStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAlertButton();
			}
		});

		drawerToggle = rootView.findViewById(R.id.drawerToggle);
		drawerToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDrawer();
			}
		});

		preOrdersLayout = rootView.findViewById(R.id.preOrdersLayout);

		preOrdersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPreOrdersClicked();
			}
		});

		alertButton = rootView.findViewById(R.id.alertButton);
		alertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlertClicked();
			}
		});

		return rootView;
	}


	@Override
	public void onPause() {
		// Stops the timer; onResume does not restart it, so refreshing resumes only on the next
		// setPrepaidUntil or startPrepaidRefresh.
		stopPrepaidRefresh();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		runOnActivity(new Runnable() {
			@Override
			public void run() {
				eventBus.subscribe("SkatServiceState", 14, new EventReceiver.ResultListener() {
					@Override
					public void onResult(int resultCode, Bundle data) {
						if(data == null) return;

						// The class loader is set before getParcelable so the HomeState parcel can
						// be read; the service is then queried directly so the icon is correct
						// without waiting for an event.
						data.setClassLoader(HomeState.class.getClassLoader());
						setHomeState((HomeState) data.getParcelable("state"));
					}
				});

				if(service != null)
					try {
						setHomeState(service.getHomeState());
					} catch(RemoteException e) {
						e.printStackTrace();
					}
			}
		});
	}
}
