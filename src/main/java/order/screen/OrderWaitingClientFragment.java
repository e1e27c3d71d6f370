/*
 * Shows the free waiting-time countdown for an order and unlocks actions once it runs out.
 * onCreate sets the allowance from the "free_timeout" preference (default "10") and then lets the
 * order's tariff override it. The event-bus listener registered in onResume passes each reading
 * for this order to onTimerTick. That method redraws the timer and, the first time the value drops
 * to zero or below, marks the free time expired and rebinds. bindViews then enables the "client
 * not out" button and may show the reject button.
 */
package order.screen;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.prefs.SettingsReader;
import support.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import details.OrderDetailsFragment;
import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.authorized.orders.OrderActionFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.TaximeterData;

public class OrderWaitingClientFragment extends OrderActionFragment {

	boolean rejectAllowed;
	boolean rejectAfterFreeTime;
	
	/**
	 * Holds the last value passed to onTimerTick, in seconds.
	 */
	long remainingSeconds = 0;
	/**
	 * This default is replaced in onCreate by the preference or the tariff value.
	 */
	int freeTimeoutMinutes = 5;
	
	boolean autostartEnabled;
	/**
	 * Epoch milliseconds computed in bindViews: the start time plus the remaining allowance. With
	 * 5 minutes allowed and 120 s passed, this is the start time plus 180000 ms.
	 */
	Long freeTimeDeadline;
	/**
	 * Set once by onFreeTimeExpired and not cleared anywhere in this class.
	 */
	boolean freeTimeExpired = false;
	
	private void showTimer(long seconds)
	{
		if (rootView == null)
			return;
		
		TextView timerText = (TextView) rootView.findViewById(R.id.orderTimer);
		// The seconds value is cut to int before it is formatted.
		timerText.setText(StringUtils.formatDuration((int) seconds, false, true, true));
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.fragment_order_waiting_client;
	}
	
	@Override
	public void bindViews() {
		// The reported delivery time is used first, then the delivered time. With no order or
		// neither time, the full allowance is shown instead, for example 600 seconds for 10
		// minutes.
		Date startTime = order == null ? null : (order.getDeliveryReported() != null ? order.getDeliveryReported() : order.getDelivered());
		if (order != null && startTime != null)
		{	
			DateTime now = DateTime.now();
			
			int passed = Seconds.secondsBetween(new DateTime(startTime), now).getSeconds();
			
			freeTimeDeadline = startTime.getTime() + 
					(freeTimeoutMinutes * 60 - passed) * 1000L;
		}
		else
		{
			showTimer(freeTimeoutMinutes * 60);
		}
		
		super.bindViews();
		
		if (rootView == null)
			return;

		{
			Button notOutButton= (Button) rootView.findViewById(R.id.orderClientNotOutButton);
			// Hidden when "wait_autostart" is on; otherwise visible, but enabled only after the
			// free time has expired.
			notOutButton.setVisibility(autostartEnabled ? View.GONE : View.VISIBLE);
			notOutButton.setEnabled(freeTimeExpired);
		}

		
		Button rejectButton= (Button) rootView.findViewById(R.id.orderRejectButton);
		// Shown when "allow_reject" is set, or once the free time has expired if
		// "allow_reject_after_free_time" is set.
		rejectButton.setVisibility(rejectAllowed || (freeTimeExpired && rejectAfterFreeTime) ? View.VISIBLE : View.GONE);
	}
	
	public void onClientNotOut()
	{	
		if (!isServiceAvailable()) return;
		
		try {
			// Calls service.updateLocation.
			service.updateLocation();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void onTimerTick(long seconds)
	{
		remainingSeconds = seconds;
		
		showTimer(remainingSeconds);
		
		// The freeTimeExpired check makes the expiry, and the rebind it causes, happen only once
		// even though ticks keep arriving.
		if (remainingSeconds <= 0 && !freeTimeExpired) {
			onFreeTimeExpired();
		}
	}
	
	protected void onFreeTimeExpired() {
		freeTimeExpired = true;
		bindViews();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		if(order == null){
			// When the base class left order unset, it is taken from the saved state under
			// "order".
			order = savedInstanceState.getParcelable("order");
		}
		
		SharedPreferences p = App.getDefaultPreferences();
		autostartEnabled = SettingsReader.readBooleanPref(p, "wait_autostart"); 
		rejectAfterFreeTime = SettingsReader.readBooleanPref(p, "allow_reject_after_free_time");
		rejectAllowed = SettingsReader.readBooleanPref(p, "allow_reject");
		// The preference is stored as text and must hold a decimal integer, or parseInt throws.
		String freeTimeout = p.getString("free_timeout", "10");
		Objects.requireNonNull(freeTimeout);
		freeTimeoutMinutes = Integer.parseInt(freeTimeout);
		
		// A tariff on the order overrides the preference value.
		if(order != null && order.getTariff() != null){
			freeTimeoutMinutes = order.getTariff().getFreeTimeoutMinutes();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) return view;
		
		// Display mode is 0 in portrait and 2 in landscape. The replace is committed both for a
		// reused instance and for a new one.
		if (view.findViewById(R.id.confirmedOrderDetails) != null) {
			detailsFragment = (OrderDetailsFragment) 
					getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-waiting");
			
			if (detailsFragment == null) {
				int displayMode = 0;
				
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					displayMode = 2;					
				}
				
				detailsFragment = OrderDetailsFragment.newInstance(order, displayMode);
			}
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.confirmedOrderDetails, detailsFragment, "OrderDetailsFragment-waiting");
			fragmentTransaction.commit();
		}
		
		Button notOutBtn = (Button) view.findViewById(R.id.orderClientNotOutButton);
		notOutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClientNotOut();
			}
		});
		
		return view;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		runOnActivity(new Runnable() {
			public void run() {
				eventBus.subscribe("SkatServiceState", 5, new EventReceiver.ResultListener() {
					@Override
					public void onResult(int resultCode, Bundle resultData) {
						// The class loader must be set so the TaximeterData parcel can be read
						// back.
						resultData.setClassLoader(TaximeterData.class.getClassLoader());
												
						int orderId = resultData.getInt("orderId");
						if (orderId != order.getId()) return;

						TaximeterData data = resultData.getParcelable("data");
						if (data == null) return;
						
						order.setTotalFare(BigDecimal.valueOf(data.getPrice() / 100.0));

						// The free time left is negated, so a value of -90 shows 90 seconds, and
						// any value of zero or more counts as expired.
						onTimerTick(-data.getFreeTimeLeft());						
					}
				});
			}
		});
	}
}
