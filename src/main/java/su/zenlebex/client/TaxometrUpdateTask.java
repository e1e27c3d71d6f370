/*
 * Runnable posted for each taxometer update that copies one snapshot of meter values into the
 * activity's views. It first refreshes the route view from activity.currentOrder2. Then, in a
 * separate try block, it sets stand-button visibility, pause state, formatted times, distance,
 * speed, price, currency, discount and tariff labels. Both blocks catch every Exception, so a
 * missing view or failed cast in one block only logs and does not stop the other. It must run on
 * the thread that owns the views, which ServiceCallback arranges by posting it to the activity's
 * handler.
 */
package su.zenlebex.client;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.ui.RouteToggleView;

/**
 * Holds an immutable snapshot of one update, captured when the task is created, so each later
 * update queues its own instance.
 */
class TaxometrUpdateTask implements Runnable {
	final ServiceCallback callback;
	final boolean showStandButton;
	final boolean paused;
	final int standSeconds;
	final int totalSeconds;
	final float distanceMeters;
	final int stopCount;
	final float speedKmh;

	final long priceKopecks;
	final String discountText;
	final String rateName;
	final String kmCostText;
	final String standCostText;

	public TaxometrUpdateTask(ServiceCallback callback, boolean showStandButton, boolean paused, int standSeconds, int totalSeconds,
			float distanceMeters, int stopCount, float speedKmh, long priceKopecks, String discountText, String rateName, String kmCostText,
			String standCostText) {
		this.callback = callback;
		this.showStandButton = showStandButton;
		this.paused = paused;
		this.standSeconds = standSeconds;
		this.totalSeconds = totalSeconds;
		this.distanceMeters = distanceMeters;
		this.stopCount = stopCount;
		this.speedKmh = speedKmh;

		this.priceKopecks = priceKopecks;
		this.discountText = discountText;
		this.rateName = rateName;
		this.kmCostText = kmCostText;
		this.standCostText = standCostText;
	}

	@Override
	public void run() {
		// Kept separate from the meter block below, so an exception while binding the route still
		// leaves the numeric display updated.
		try {
			RouteToggleView routeToggleView = (RouteToggleView) callback.activity.findViewById(R.id.taxRoutePointsView);
			Order order = callback.activity.currentOrder2;
			// When there is no current order, the route view keeps whatever points it had before.
			if (order != null) {
				routeToggleView.setSrc(order.getSource());
				routeToggleView.setDst(callback.activity.currentOrder2.getDestination());
				routeToggleView.setWaypoints(callback.activity.currentOrder2.getWaypoints());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			final LinearLayout taxometrBg = (LinearLayout) callback.activity.findViewById(R.id.taxometrBg);
			TextView priceTextView = (TextView) callback.activity.findViewById(R.id.priceLabel);
			TextView currencyTextView = (TextView) callback.activity.findViewById(R.id.currency);
			TextView stopTextView = (TextView) callback.activity.findViewById(R.id.stopPauseTextView);
			TextView standTextView = (TextView) callback.activity.findViewById(R.id.standTimeTextView);
			TextView totalTextView = (TextView) callback.activity.findViewById(R.id.totalTimeTextView);
			TextView distanceTextView = (TextView) callback.activity.findViewById(R.id.distanceTextView);
			TextView discountTextView = (TextView) callback.activity.findViewById(R.id.discountTextView);
			Button standActivateButton = (Button) callback.activity.findViewById(R.id.standActivateButton);

			Button taxometrPauseButton = (Button) callback.activity.findViewById(R.id.taxometrPauseButton);
			if (showStandButton) {
				standActivateButton.setVisibility(View.VISIBLE);
			} else {
				standActivateButton.setVisibility(View.GONE);
			}

			// This task only ever makes the pause button visible and never hides it.
			if (callback.activity.autoRegistered) {
				taxometrPauseButton.setVisibility(View.VISIBLE);
			}
			// Paused disables the background and shows the start label on a selected button;
			// running does the reverse.
			if (paused) {
				taxometrBg.setEnabled(false);
				taxometrPauseButton.setSelected(true);
				taxometrPauseButton.setText(R.string.start);
			} else {
				taxometrBg.setEnabled(true);
				taxometrPauseButton.setSelected(false);
				taxometrPauseButton.setText(R.string.pause);
			}
			// Splits seconds into h:m:s by repeated mod and divide; for example, 3725 gives 5 s
			// and 62 min, then 2 min and 1 h, shown as 01:02:05. Hours are not wrapped, so 100
			// hours or more print three digits.
			int total = standSeconds;
			int seconds = total % 60;
			total /= 60;
			int minutes = total % 60;
			total /= 60;
			int hours = total;

			total = totalSeconds;
			int tSeconds = total % 60;
			total /= 60;
			int tMinutes = total % 60;
			total /= 60;
			int tHours = total;

			standTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			totalTextView.setText(String.format("%02d:%02d:%02d", tHours, tMinutes, tSeconds));

			// Converts metres to kilometres with two decimals, e.g. 1234.5 m shows as 1.23 km;
			// String.format uses the default locale, so the decimal separator may be a comma.
			distanceTextView.setText(String.format("%.2f km", distanceMeters / 1000));
			stopTextView.setText(String.format("%d (%.0f km/h)", stopCount, speedKmh));

			Log.v("skat", String.format("Обновление цены: %.2f (%s)", priceKopecks / 100., priceKopecks % 100));

			// Whole amounts drop the fraction: 12300 kopecks shows as 123, while 12345 shows as
			// 123.45.
			if (priceKopecks % 100 == 0) {
				priceTextView.setText(String.valueOf((int) priceKopecks / 100));
			} else {
				priceTextView.setText(String.format("%.2f", priceKopecks / 100.));
			}
			// Preferences are reloaded on every update and stored on the activity before the
			// currency label is read from them.
			callback.activity.busyIndicator = PreferencesLoader.load(callback.activity.getApplicationContext());
			currencyTextView.setText(callback.activity.busyIndicator.currency);
			if (discountText != null) {
				discountTextView.setVisibility(View.VISIBLE);
				discountTextView.setText(discountText);
			} else {
				// INVISIBLE, unlike the GONE used for the stand button, keeps the discount's space
				// in the layout so neighbouring views do not shift.
				discountTextView.setVisibility(View.INVISIBLE);
			}
			TextView kmCostTextView = (TextView) callback.activity.findViewById(R.id.kmCostLabel);
			TextView standCostTextView = (TextView) callback.activity.findViewById(R.id.standCostLabel);
			Button rateNameTextView = (Button) callback.activity.findViewById(R.id.rateName);
			rateNameTextView.setText(rateName);
			// The cost strings are inserted into the localized format resources km_label and
			// stand_label.
			kmCostTextView.setText(String.format(callback.activity.getString(R.string.km_label), kmCostText));
			standCostTextView.setText(String.format(callback.activity.getString(R.string.stand_label), standCostText));

		} catch (Exception ex) {
			Log.d("skat", "!!!! Проблемы обновления таксометра");
			ex.printStackTrace();
			Log.d("skat", Log.getStackTraceString(ex));
		}
	}
}
