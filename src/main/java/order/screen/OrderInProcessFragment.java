/*
 * Runs the trip-meter screen for one order and keeps it in step with a bound service. bindViews
 * fills the tariff button, the extras button, the fare and the optional cost rows. updateTaximeter
 * redraws fare, times, distance, stops, discount, buttons and status from each TaximeterData that
 * the event-bus subscription in onResume passes on for this order. onCreate builds the main-thread
 * handler and the service callback stub before super.onCreate runs; onServiceConnected registers
 * that stub and onServiceDisconnected removes it. Its only non-empty callback, updateRate, moves a
 * new tariff onto the order on the main thread. Each button maps to one service call; a
 * RemoteException only prints its stack trace.
 */
package order.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import support.StringUtils;
import app.support.ThemeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import details.OrderDetailsFragment;
import extras.OrderExtrasDialog;
import price.PriceInputDialog;
import money.MoneyFormat;
import app.prefs.SettingsReader;
import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.authorized.RateChooseDialogFragment;
import su.zenlebex.client.foreground.authorized.orders.OrderActionFragment;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.TaximeterData;
import su.zenlebex.client.service.TaximeterCallback;
import su.zenlebex.client.taxometr.TaxometrResult;

public class OrderInProcessFragment extends OrderActionFragment implements RateChooseDialogFragment.RateChooseListener {

	/**
	 * Bound to the main looper in onCreate so that service callbacks, which AIDL delivers on
	 * binder threads, can post view updates back to the UI thread.
	 */
	Handler mainHandler;
	
	/**
	 * These three flags are read once in onCreate from the "taxometr_pause", "showrate" and
	 * "taxometr_multi" preferences, and are not re-read while the fragment lives.
	 */
	boolean pauseEnabled;
	boolean showRateEnabled;
	boolean multiTariffEnabled;
	
	/**
	 * Formats the order's current total fare with MoneyFormat. It assumes rootView is set; both
	 * callers, bindViews and updateTaximeter, return early when it is null.
	 */
	private void updatePriceText() {
		TextView priceText= (TextView) rootView.findViewById(R.id.taximeterPriceText);
		priceText.setText(MoneyFormat.format(getContext(), order.getTotalFare(), true));
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.fragment_order_in_process;
	}
		
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		if (service != null) {
			// The three calls share one try, so if addUpdateListener throws, saveState and pause
			// are skipped as well.
			try {
				service.addUpdateListener(serviceListener);
				// The tariffs for the chooser and the tariff zones for the meter.
				service.saveState();
				service.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onServiceDisconnected() {
		super.onServiceDisconnected();
		// The null check lets this run safely after the base class has already dropped the
		// service.
		if (service != null)
			try {
				service.removeUpdateListener(serviceListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public void bindViews() {
		super.bindViews();
		// super.bindViews runs first whatever the state; this screen's own views are bound only
		// once both the view and the order exist.
		if (rootView == null || order == null) return;
		
		Button rateName = (Button) rootView.findViewById(R.id.rateName);
		// With no tariff on the order the button falls back to the generic "rate" string.
		rateName.setText(order.hasRate() ? order.getTariff().getName() : requireContext().getString(R.string.rate));
		// Disabled when the order forbids a tariff change or the "no_rate_change" preference is
		// set; showRateChooser checks the same preference again and shows a toast instead of the
		// dialog.
		rateName.setEnabled(!order.isTariffChangeDisabled() && !SettingsReader.readBooleanPref(preferences, "no_rate_change"));
	
		((Button) rootView.findViewById(R.id.orderExtrasButton)).setActivated(order.hasExtras());
		
		updatePriceText();

		// Both cost rows are hidden unless "showrate" is on; updateTaximeter fills their text in
		// either case.
		TextView standCostText= (TextView) rootView.findViewById(R.id.standCostText);
		standCostText.setVisibility(showRateEnabled ? View.VISIBLE : View.GONE);
		
		TextView distanceCostText= (TextView) rootView.findViewById(R.id.distanceCostText);
		distanceCostText.setVisibility(showRateEnabled ? View.VISIBLE : View.GONE);
	}


	@Override
	public void onRateChosen(Rate rate) {
		// Only the chosen rate id goes to the service; the order itself is left untouched here,
		// because its tariff is set only when updateRate comes back for this order.
		if (!isServiceAvailable()) return;
		try {
			service.selectRegion(rate.getId());
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Builds the callback the service calls into. finishOrder, updateTaximeter and cancelOrder do
	 * nothing here; meter readings reach this screen through the event bus in onResume instead.
	 */
	public void createServiceListener() {
		serviceListener = new TaximeterCallback.Stub() {

			@Override
			public void finishOrder(Order order,
					TaxometrResult taxometrResult) {
			}

			@Override
			public void updateTaximeter(int orderId, TaximeterData taximeterData) {
			}

			@Override
			public void cancelOrder(Order order) {
			}

			@Override
			public void updateRate(int orderId, final Rate rate) {
				// The id is compared with this fragment's own order field, so updates for other
				// orders are dropped.
				if (orderId != order.getId())
					return;
				// Posted to mainHandler because this callback runs off the UI thread and setOrder
				// touches views.
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						order.setTariff(rate);
						setOrder(order);
					}
				});
			}
		};
		
	}
	
	/**
	 * Null until createServiceListener runs in onCreate.
	 */
	TaximeterCallback.Stub serviceListener;
	
	public void showRateChooser() {
		if (SettingsReader.readBooleanPref(preferences, "no_rate_change")) {
			Toast.makeText(requireContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
			return;
		}
		// The fragment passes itself as the listener, so the chosen tariff comes back through
		// onRateChosen.
		RateChooseDialogFragment.showRateDialog(this, service);		
	}
	
	public void showExtras() {
		// The extras list is fetched before the dialog is built; if the remote call fails, no
		// dialog appears.
		if (!isServiceAvailable() || order == null) return;
		
		List extras;
		try {
			extras = service.getGlobalExtras();
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		
		OrderExtrasDialog dialog = new OrderExtrasDialog(requireContext(), service, order);	
		dialog.adapter.setItems(extras);
		dialog.show();
	}
	
	public void showOrderInfo() {
		if (order == null) return;

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			builder.setTitle(R.string.order_info);

			// The message is the service name, the contacts HTML and the note, joined with
			// "<br/>". Each non-empty block is followed by an empty entry that becomes a blank
			// line. For example, name "A", contacts "P" and note "N" give
			// "A<br/><br/>P<br/><br/>N".
			List<CharSequence> lines = new ArrayList<CharSequence>();
			if (order.hasService()
					&& !StringUtils.isBlank(order.getService().getName())) {
				lines.add(order.getService().getName());
				lines.add("");
			}
			if (order.hasClient()) {
				String phones = order.getContactsHtml(requireContext());
				if (phones != null) {
					lines.add(phones);
					lines.add("");
				}
			}

			lines.add(order.getNote());
			builder.setMessage(Html.fromHtml(TextUtils.join("<br/>", lines)));

			builder.setPositiveButton("OK", null);
			AlertDialog alert = builder.show();
			// The message view is looked up only after show(), when the dialog's content exists;
			// phone numbers in it are then made tappable.
			TextView messageText = (TextView) alert.findViewById(android.R.id.message);
			Linkify.addLinks(messageText, Linkify.PHONE_NUMBERS);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void togglePause() {
		
		if (!isServiceAvailable()) return;
		
		try {
			// Sends the order id to service.markAsRead. The pause button's label is not changed
			// here; updateTaximeter sets it from data.isPaused() on the next reading.
			service.markAsRead(order.getId());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void confirmStop() {
		// confirmStartStop comes from the base class; when it is set, stopTaximeter runs only
		// after the user taps yes, and tapping no does nothing.
		if (confirmStartStop) {
			new AlertDialog.Builder(requireContext())
					.setTitle(R.string.confirmation)
					.setMessage(R.string.stop_taxometer_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							stopTaximeter();
						}
					}).setNegativeButton(android.R.string.no, null).show();
		} else {
			stopTaximeter();
		}
	}
	
	public void activateStand() {
		
		if (!isServiceAvailable()) return;
		
		try {
			// Calls service.pingServer. The button that leads here is shown only while the meter
			// is not in stand and no stops have been counted.
			service.pingServer();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Завершение поездки: при включённой настройке askEnterPrice — только диалог ввода стоимости, иначе вызов сервиса. */
	public void stopTaximeter() {
		if (!isServiceAvailable()) return;
		if (SettingsReader.readBooleanPref(preferences, "askEnterPrice")) {
			// Passes the order id and the current fare as a double (for example 123.45) to the
			// price dialog, and makes no service call on this path.
			PriceInputDialog.show(getChildFragmentManager(), order.getId(), order.getTotalFare().doubleValue());
		} else {
			// The multi-tariff toast is shown first, and the service call is then made with the
			// order id.
			if (multiTariffEnabled) {
				Toast.makeText(requireContext(), R.string.details_hint, Toast.LENGTH_SHORT).show();
			}
			try {
				service.setRegionId(order.getId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void updateTaximeter(TaximeterData data) {
		if (rootView == null) return;
		
		try {
			// The price is divided by 100.0, so a reading of 12345 sets the fare to 123.45 before
			// the price text is redrawn.
			order.setTotalFare(BigDecimal.valueOf(data.getPrice() / 100.0));
			
			updatePriceText();
			
			((TextView) rootView.findViewById(R.id.standTimeText)).setText(
					StringUtils.formatDuration(data.getStandTime(), true, true, true)
					);
			((TextView) rootView.findViewById(R.id.totalTimeText)).setText(
					StringUtils.formatDuration(data.getTotalTime(), true, true, true)
					);
			((TextView) rootView.findViewById(R.id.distanceText)).
				setText(String.format(Locale.getDefault(), "%.2f km", data.getDistance() / 1000f));

			((TextView) rootView.findViewById(R.id.stopPauseText)).setText(
					String.format(Locale.getDefault(), "%d (%.0f km/h)", data.getStopCount(), data.getSpeed())
					);
			
			TextView discountText= (TextView) rootView.findViewById(R.id.discountText);
			discountText.setText(data.getDiscountText());
			// The discount line is hidden whenever the reading carries no discount text.
			discountText.setVisibility(StringUtils.isEmpty(discountText.getText()) ? View.GONE : View.VISIBLE);
			
			((TextView) rootView.findViewById(R.id.distanceCostText)).setText(
					String.format(getString(R.string.km_label), data.getDistanceCost())
					);
			
			((TextView) rootView.findViewById(R.id.standCostText)).setText(
					String.format(getString(R.string.stand_label), data.getStandCost())
					);

			Button activateButton = (Button) rootView.findViewById(R.id.standActivateButton);
			// Shown only while not in stand and before the first stop has been counted.
			activateButton.setVisibility(
					!data.isStand() && data.getStopCount() == 0 ? View.VISIBLE : View.GONE);
			
			Button pauseButton= (Button) rootView.findViewById(R.id.pauseButton);
			pauseButton.setVisibility(pauseEnabled ? View.VISIBLE : View.GONE);
			// The label reads "start" while the meter is paused and "pause" otherwise; the button
			// itself appears only when the pause preference is on.
			if (data.isPaused())
				pauseButton.setText(R.string.start); else
				pauseButton.setText(R.string.pause);
			
			LinearLayout backgroundLayout = (LinearLayout) rootView.findViewById(R.id.backgroundLayout);
			backgroundLayout.setEnabled(!data.isPaused());
			
			TextView statusText = (TextView) rootView.findViewById(R.id.orderStatusText);
			// Some layouts may not have this view, hence the null check. The colour is reset on
			// every reading so that the stand colour does not stay after stand ends. Stand wins
			// over pause, and pause wins over the order's own status text.
			if (statusText != null) {
				statusText.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.baseFontColor));
				if (data.isStand()) {
					statusText.setText(R.string.stand);
					statusText.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.noteFontColor));
				} else if (data.isPaused()) {
					statusText.setText(R.string.pause);
				} else {
					statusText.setText(order.getStatusText(getContext()));
				}
				statusText.setVisibility(StringUtils.isEmpty(statusText.getText()) ? View.GONE : View.VISIBLE);
			}

		} catch (IllegalStateException ex) {
			// in case fragment was detached
			// silently ignore this exception
    	}				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requireContext means onCreate must run while the fragment is attached.
		mainHandler = new Handler(requireContext().getMainLooper());

		// The listener is built before super.onCreate, and the preference flags are read only
		// after it returns.
		createServiceListener();
		super.onCreate(savedInstanceState);
		
		pauseEnabled = SettingsReader.readBooleanPref(preferences, "taxometr_pause");
		showRateEnabled = SettingsReader.readBooleanPref(preferences, "showrate");
		multiTariffEnabled = SettingsReader.readBooleanPref(preferences, "taxometr_multi");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A null view from the base class is passed straight back, with no listeners attached.
		if (view == null) return view;
		
		// The details child fragment is added only when the layout has the orderDetails container.
		// An instance found by tag is reused as it is; only a newly created one, in display mode
		// 1, is committed.
		if (view.findViewById(R.id.orderDetails) != null) {
			detailsFragment = (OrderDetailsFragment)
					getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
			if (detailsFragment == null) {
				detailsFragment = OrderDetailsFragment.newInstance(order, 1);
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.orderDetails, detailsFragment, "OrderDetailsFragment");
				fragmentTransaction.commit();
			}
		}
		
		Button rateButton = (Button) view.findViewById(R.id.rateName);
		rateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showRateChooser();
			}
		});
		
		Button extrasButton = (Button) view.findViewById(R.id.orderExtrasButton);
		extrasButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showExtras();
			}
		});


		// Tapping the price opens the base class's billing dialog.
		TextView priceText = view.findViewById(R.id.taximeterPriceText);
		priceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBillingDialog();
			}
		});

		Button standActivateBtn = view.findViewById(R.id.standActivateButton);
		standActivateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activateStand();
			}
		});

		Button orderInfoBtn = view.findViewById(R.id.taxShowInfoButton);
		orderInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOrderInfo();
			}
		});

		Button stopButton= (Button) view.findViewById(R.id.orderStopButton);
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmStop();
			}
		});

		Button pauseButton= (Button) view.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				togglePause();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Subscribes to "SkatServiceState" each time the screen resumes.
		runOnActivity(new Runnable() {
			public void run() {
				eventBus.subscribe("SkatServiceState", 5, new EventReceiver.ResultListener() {
					@Override
					public void onResult(int resultCode, Bundle resultData) {
						// The class loader must be set before getParcelable, or the TaximeterData
						// parcel cannot be read back.
						resultData.setClassLoader(TaximeterData.class.getClassLoader());
						
						int orderId = resultData.getInt("orderId");
						// Readings for other orders, and readings without data, are ignored.
						if (orderId != order.getId()) return;

						TaximeterData data = resultData.getParcelable("data");
						if (data == null) return;
						
						order.setTotalFare(BigDecimal.valueOf(data.getPrice() / 100.0));

						updateTaximeter(data);
					}
				});
			}
		});
	}
}
