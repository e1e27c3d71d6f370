/*
 * Shows the order's price and currency while payment is awaited. It holds the cash-accepted button
 * behind a once-a-second countdown from cashTimeoutSeconds, which defaults to 60 and survives
 * recreation through instance state. The countdown timer starts in its own constructor in
 * onCreate, stops in onPause and restarts in onResume. Fiscal callbacks registered while the
 * service is connected open the print screen with the receipt text for this order. The
 * cash-accepted button either opens the next order the service reports or returns to the districts
 * list.
 */
package order.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.support.Logger;
import app.support.NavOptionsHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timers.CountdownTimer;
import money.MoneyFormat;
import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.authorized.orders.OrderActionFragment;
import su.zenlebex.client.service.FiscalCallback;

public class OrderWaitingPaymentFragment extends OrderActionFragment {

	private CashCountdownTimer paymentTimer;
	private int cashTimeoutSeconds = 60;
	/**
	 * Fiscal callbacks arrive on binder threads, so each toast and each navigation they cause is
	 * posted through this handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The order's fiscal receipt, once registered, opens on the print screen. */
	private final FiscalCallback.Stub fiscalListener = new FiscalCallback.Stub() {
		@Override
		public void onFiscalStatus(int orderId) {
		}

		@Override
		public void onCheckRegistered(int orderId, String template, String url) {
			// For a registered check the template string becomes the receipt data; for a printed
			// receipt the content string does.
			showReceipt(orderId, template);
		}

		@Override
		public void onCheckFailed(int orderId, String error, String url) {
		}

		@Override
		public void onReceiptPrinted(int orderId, String result, String content) {
			showReceipt(orderId, content);
		}

		@Override
		public void onReceiptError(int orderId, String error, String content) {
			mainHandler.post(() -> Toast.makeText(requireContext(), R.string.check_register_fail, Toast.LENGTH_LONG).show());
		}
	};

	private void showReceipt(int orderId, String receipt) {
		// Receipts for other orders, or arriving before the order is known, are dropped.
		if (order == null || orderId != order.getId()) return;
		Bundle args = new Bundle();
		args.putInt("orderId", orderId);
		args.putString("data", receipt);
		mainHandler.post(() -> navigateTo(R.id.printOrderFragment, args));
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		try {
			// Registers the fiscal listener through addTrackListener.
			service.addTrackListener(fiscalListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceDisconnected() {
		super.onServiceDisconnected();
		if (service != null) {
			try {
				service.removeTrackListener(fiscalListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_order_waiting_payment;
	}

	/** Кнопка подтверждения оплаты: переход к следующему заказу либо к списку районов. */
	public void onCashAcceptedClick() {
		if (isServiceAvailable()) {
			try {
				// The value returned for this order is treated as an order id; if it is positive,
				// that order is opened, and otherwise, or on a RemoteException, the code falls
				// through to the districts list.
				int orderId = service.getOrderState(order.getId());
				if (orderId > 0) {
					Logger.log("WaitingPaymentViewFragment", "Show order #" + orderId);
					Bundle args = new Bundle();
					args.putInt("orderId", orderId);
					navigateTo(R.id.orderFragment, args, NavOptionsHelper.forDestination(navController));
					return;
				}
			} catch (RemoteException e) {
			}
		}
		try {
			// getBackStackEntry throws IllegalArgumentException when districts is not on the back
			// stack; in that case the navigation action is used, otherwise the stack is popped
			// back to districts, which is kept.
			navController.getBackStackEntry(R.id.districtsFragment);
			navController.popBackStack(R.id.districtsFragment, false);
		} catch (IllegalArgumentException ex) {
			navigateTo(R.id.action_orderFragment_to_districtsFragment);
		}
	}
	
	// получить статус оплаты
	public void onPaymentStatusClick() {
		
		if (!isServiceAvailable()) return;
		
		try {
			// Calls service.setVehicleType with the order id.
			service.setVehicleType(order.getId());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void enableCashAccepted() {
		// Assumes rootView is set; tickCashCountdown checks that before calling it.
		Button cashAcceptedBtn = (Button) rootView.findViewById(R.id.cashAcceptedButton);
		if (cashAcceptedBtn == null)
			return;
		cashAcceptedBtn.setEnabled(true);
		cashAcceptedBtn.setText(getString(R.string.cash_accepted));
	}
	
	public void tickCashCountdown() {
		if (rootView == null)
			return;
		
		Button cashAcceptedBtn = (Button) rootView.findViewById(R.id.cashAcceptedButton);
		if (cashAcceptedBtn == null)
			return;
		
		// по окончании отсчёта кнопка подтверждения оплаты становится активной
		if (cashTimeoutSeconds == 0) {
			enableCashAccepted();
			if (paymentTimer != null) {
				paymentTimer.stop();
			}
			return;
		}

		// Each tick shows the current count and then lowers it. Starting from 60, the ticks show
		// 60 down to 1, and the next tick finds 0, enables the button and stops the timer. The
		// English locale keeps the digits in ASCII.
		cashAcceptedBtn.setText(String.format(Locale.ENGLISH, "%s (%d)", getString(R.string.cash_accepted), cashTimeoutSeconds));
		cashTimeoutSeconds--;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The timer starts counting here, before any saved count is restored below.
		paymentTimer = new CashCountdownTimer(this);
		
		if (savedInstanceState == null)
			return;
		
		// Restores the remaining count saved in onSaveInstanceState, or 60 if none was saved.
		cashTimeoutSeconds = savedInstanceState.getInt("timeout", 60);
	}
	
	/**
	 * Holds the fragment only through a WeakReference, so a running timer does not keep a
	 * discarded fragment alive. Each tick calls tickCashCountdown, and once the fragment has been
	 * collected the timer stops itself.
	 */
	static public class CashCountdownTimer extends CountdownTimer
	{
		private final WeakReference fragmentRef;
		
		public CashCountdownTimer(OrderWaitingPaymentFragment fragment)
		{
			super(false, 1000L);
			fragmentRef = new WeakReference<>(fragment);
			
			// Starting in the constructor means counting begins in onCreate; onResume starts it
			// again.
			start(true);
		}

		@Override
		public void onTick() {
			
			OrderWaitingPaymentFragment fragment = (OrderWaitingPaymentFragment) fragmentRef.get();
			if (fragment == null) {
				stop();
				return;
			}
			
			fragment.tickCashCountdown();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) return view;
		
		Button cashAcceptedBtn = (Button) view.findViewById(R.id.cashAcceptedButton);
		cashAcceptedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCashAcceptedClick();
			}
		});


		Button requestPaymentStatusBtn = (Button) view.findViewById(R.id.request_payment_status_button);
		requestPaymentStatusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPaymentStatusClick();
			}
		});

		TextView orderPrice = (TextView) view.findViewById(R.id.orderPrice );
		// The price and currency views may be missing from a layout, so each is filled only when
		// present.
		if (orderPrice != null) {
			orderPrice.setText(MoneyFormat.format(requireContext(), order.getTotalFare(), false));
		}

		TextView priceCurrency = (TextView) view.findViewById(R.id.priceCurrency);
		if (priceCurrency != null) {
			priceCurrency.setText(MoneyFormat.getCurrencySettings(App.getAppContext()).symbol);
		}
		return view;
	}
	
	@Override
	public void onPause() {
		// Stopping here keeps ticks from touching views while paused. The count stays in the
		// field, so counting picks up where it left off on resume.
		if (paymentTimer != null)
			paymentTimer.stop();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (paymentTimer != null)
			paymentTimer.start(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the remaining count so a recreated fragment continues the countdown instead of
		// restarting at 60.
		outState.putInt("timeout", cashTimeoutSeconds);
		super.onSaveInstanceState(outState);
	}
}
