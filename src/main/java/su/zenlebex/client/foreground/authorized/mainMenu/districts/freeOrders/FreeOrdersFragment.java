/*
 * Hosts a two-page pager of free orders for one region and keeps it supplied from the bound
 * service. onCreate reads the auto-update preferences and the regionId argument, then builds the
 * binder listeners. onServiceConnected registers those listeners and calls requestUpdate, which
 * sends a region-specific command through the service. Free-order lists arrive on a binder thread
 * in onFreeOrdersUpdated, are posted to the main-thread handler, stored in orders and pushed
 * through the pager adapter to the pages that exist. Extra refreshes come from an optional timer
 * that runs between onResume and onPause, and from car-count changes in the same region when auto
 * update is on.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import app.prefs.SettingsReader;
import timers.CountdownTimer;
import app.support.Logger;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.service.LocationCallback;
import su.zenlebex.client.service.OrdersCallback;
import su.zenlebex.client.service.RegionsCallback;
import su.zenlebex.client.service.SkatServiceBinder2;

public class FreeOrdersFragment extends BaseFragment {
	/**
	 * Read from the fo_autoupdate preference in onCreate; it decides whether createListeners
	 * builds the region listener at all.
	 */
	boolean autoUpdate = false;
	/**
	 * Seconds between timed refreshes, read from foUpdateInterval; zero or an unparsable value
	 * leaves autoUpdateTimer null.
	 */
	int updateInterval = 0;
	AutoUpdateTimer autoUpdateTimer;
	Handler handler;
	/**
	 * Region whose orders are requested, taken from the regionId argument (default 0) and matched
	 * against region events in onCarCountChanged.
	 */
	Integer regionId;
	View view;
	ViewPager2 viewPager;
	FreeOrdersPagerAdapter pagerAdapter;
	TabLayout tabLayout;
	TabLayoutMediator tabLayoutMediator;

	OrdersCallback.Stub freeOrdersListener;
	LocationCallback.Stub homeStateListener;
	RegionsCallback.Stub regionUpdateListener;

	/**
	 * Latest list received, kept so a pager adapter created later in onCreateView can start with
	 * it.
	 */
	List orders;

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		try {
			service.addProfileListener(freeOrdersListener);
			service.addMapListener(homeStateListener);
			// regionUpdateListener exists only when autoUpdate was true in createListeners, hence
			// the null check here and on removal.
			if (regionUpdateListener != null)
				service.addMessageListener(regionUpdateListener);
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
		// Ask for a fresh list as soon as the binder is set, since requestUpdate does nothing
		// while service is null.
		requestUpdate();
	}

	@Override
	protected void onServiceDisconnected() {
		super.onServiceDisconnected();
		// The binder may already be cleared at this point, so listeners are removed only while the
		// reference is still set.
		if (service != null) {
			try {
				service.removeProfileListener(freeOrdersListener);
				service.removeMapListener(homeStateListener);
				if (regionUpdateListener != null)
					service.removeMessageListener(regionUpdateListener);
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only onFreeOrdersUpdated and, with auto update, onCarCountChanged do anything; both hop to
	 * the main thread through handler before touching fields or views.
	 */
	public void createListeners() {
		freeOrdersListener = new OrdersCallback.Stub() {
			@Override
			public void onOrdersClosed(List orders) {
			}

			@Override
			public void onFreeOrdersUpdated(List orders) {
				// Binder callbacks arrive off the main thread; posting keeps setOrders and the
				// adapter calls on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						setOrders(orders);
					}
				});
			}

			@Override
			public void onOrdersUpdated(List orders) {
			}
		};

		// Region events only trigger a refresh when auto update is enabled
		if (autoUpdate) {
			regionUpdateListener = new RegionsCallback.Stub() {
				@Override
				public void onStateChanged(int regionId, int state) {

				}

				@Override
				public void onProgress(int regionId, int progress) {

				}

				@Override
				public void onCarCountChanged(int regionId, int carCount) {
					// Events for other regions are ignored, e.g. with regionId 5 an event for
					// region 7 returns here without a request.
					if (regionId != FreeOrdersFragment.this.regionId)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Logger.debug("FreeOrdersFragment", "freeOrdersAutoUpdate");
							requestUpdate();
						}
					});
				}

				@Override
				public void onRegions(List regions) {

				}

				@Override
				public void onRegionSelected(int regionId) {
				}

				@Override
				public void onRegionsCleared() {
				}

				@Override
				public void onRegionUpdated(int regionId, int carCount, int regionSize) {

				}
			};
		}

	}

	// Asks the service for the free orders of the current region
	public void requestUpdate() {
		// Copies the fields to locals so the null checks and the call see the same values.
		SkatServiceBinder2 skat = service;
		Integer region = regionId;
		if (skat == null || region == null)
			return;
		try {
			// Locale.US keeps the number in ASCII digits whatever the device locale, e.g. region
			// 12 ends the command with ;12.
			skat.sendSms(String.format(Locale.US, "$NFORDS;%d", region));
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	public void setOrders(List orders) {
		// The list is saved first so a pager built later still gets it; before onCreateView the
		// adapter is null and only the field changes.
		this.orders = orders;
		FreeOrdersPagerAdapter pa = pagerAdapter;
		if (pa != null) {
			pa.setOrders(orders);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = App.getPreferencesFor(getContext());
		autoUpdate = SettingsReader.readBooleanPref(preferences, "fo_autoupdate");
		String sinterval = preferences.getString("foUpdateInterval", "0");
		try {
			// The preference is stored as text: "30" gives a 30-second timer, while non-numeric
			// text falls back to 0 and no timer is made.
			updateInterval = sinterval != null ? Integer.parseInt(sinterval) : 0;
		} catch (Exception ex) {
			updateInterval = 0;
		}
		if (updateInterval > 0)
			autoUpdateTimer = new AutoUpdateTimer(updateInterval, this);
		// Main-looper handler that the binder listeners use to post work to the UI thread.
		handler = new Handler(requireContext().getMainLooper());
		// getArguments must be non-null here; a missing regionId key yields 0.
		regionId = getArguments().getInt("regionId", 0);
		super.onCreate(savedInstanceState);
		// Runs after autoUpdate is read, because that flag decides whether the region listener is
		// created.
		createListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_free_orders, container, false);
		viewPager = view.findViewById(R.id.freeOrdersViewPager);
		// Swiping is off, so pages change only when a tab is selected.
		viewPager.setUserInputEnabled(false);
		pagerAdapter = new FreeOrdersPagerAdapter(this);
		// Seed the new adapter with any orders received before the view existed.
		pagerAdapter.setOrders(orders);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = view.findViewById(R.id.freeOrdersTabLayout);
		tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
				pagerAdapter.tabConfigurator());
		tabLayoutMediator.attach();
		return view;
	}

	@Override
	public void onPause() {
		if (autoUpdateTimer != null) {
			// The timer runs only while the fragment is resumed; onResume starts it again.
			autoUpdateTimer.stop();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (autoUpdateTimer != null) {
			autoUpdateTimer.start(false);
		}
	}

	// Periodically requests a refresh; interval is given in seconds
	public static class AutoUpdateTimer extends CountdownTimer {
		FreeOrdersFragment owner;

		public AutoUpdateTimer(int updateInterval, FreeOrdersFragment owner) {
			// Seconds are converted to milliseconds, e.g. an interval of 30 becomes 30000.
			super(false, updateInterval * 1000);
			this.owner = owner;
		}

		@Override
		public void onTick() {
			// With no owner there is nothing to refresh, so the timer stops itself.
			if (owner == null) {
				stop();
				return;
			}
			Logger.debug("FreeOrdersFragment", "freeOrdersAutoUpdateTimeout");
			owner.requestUpdate();
		}
	}
}
