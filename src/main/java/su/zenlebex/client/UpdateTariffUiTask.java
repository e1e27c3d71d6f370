/*
 * Shows a tariff in the UI: its name on the rateName button and the per-km and standing costs in
 * their labels. Each cost is inserted into its string-resource format.
 */
package su.zenlebex.client;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

    class UpdateTariffUiTask implements Runnable {
        final String tariffName;
        final String kmCost;
        final String standCost;
        final ServiceCallback callback;

        UpdateTariffUiTask(ServiceCallback callback, String tariffName, String kmCost, String standCost) {
            this.callback = callback;
            this.tariffName = tariffName;
            this.kmCost = kmCost;
            this.standCost = standCost;
        }

        @Override
        public void run() {
            Log.d("skat", "Меняем тариф в ui на " + tariffName);
            TextView kmCostLabel = (TextView) callback.activity.findViewById(R.id.kmCostLabel);
            TextView standCostLabel = (TextView) callback.activity.findViewById(R.id.standCostLabel);

            // Only the button's text changes here; ApplyOrderUpdate decides whether it is enabled.
            Button rateName = (Button) callback.activity.findViewById(R.id.rateName);
            rateName.setText(tariffName);

            // The costs are passed as Strings, so km_label and stand_label must take them as text
            // (%s). A numeric specifier such as %d would throw IllegalFormatConversionException.
            kmCostLabel.setText(String.format(callback.activity.getString(R.string.km_label), kmCost));
            standCostLabel.setText(String.format(callback.activity.getString(R.string.stand_label), standCost));
        }
    }
