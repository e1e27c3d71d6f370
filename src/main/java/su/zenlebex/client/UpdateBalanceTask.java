/*
 * Shows a balance, received as text, in the balanceStatus view using the helper's balanceFormat.
 */
package su.zenlebex.client;

import android.widget.TextView;

    /** Обновляет баланс пользователя */
    class UpdateBalanceTask implements Runnable {
        final ServiceCallback callback;
        private final String balance;

        UpdateBalanceTask(ServiceCallback callback, String balance) {
            this.callback = callback;
            this.balance = balance;
        }

        @Override
        public void run() {
            TextView balanceView = (TextView) callback.activity.findViewById(R.id.balanceStatus);
            // Double.valueOf throws NumberFormatException for non-numeric text and
            // NullPointerException for null. The parsed value then fills balanceFormat.
            balanceView.setText(String.format(callback.activity.getHelper().balanceFormat, Double.valueOf(balance)));
        }
    }
