/*
 * Reads the qrCode string from a JSON reply and prints the order's invoice with it.
 */
package su.zenlebex.client;

import android.util.Log;

import org.json.JSONObject;

    class ParseQrCodeTask implements Runnable {
        final int orderId;
        final String json;
        final ServiceCallback callback;

        ParseQrCodeTask(ServiceCallback callback, String json, int orderId) {
            this.callback = callback;
            this.json = json;
            this.orderId = orderId;
        }

        @Override
        public void run() {
            // Malformed JSON, a missing qrCode key or an exception from printInvoice is only
            // logged with its stack trace.
            try {
                String qrCode = (new JSONObject(json)).getString("qrCode");
                callback.activity.printInvoice(orderId, qrCode);
            } catch (Exception ex) {
                Log.e("skat", Log.getStackTraceString(ex));
            }
        }
    }
