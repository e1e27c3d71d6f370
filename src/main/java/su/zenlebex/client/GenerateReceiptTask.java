/*
 * Shows the progress dialog with a receipt message and starts a 20-second timeout. If the dialog
 * is still showing when the timeout fires, the dialog is cancelled and a check_register_fail toast
 * appears. Closing the dialog earlier avoids the toast.
 */
package su.zenlebex.client;

import android.os.Handler;
import android.widget.Toast;

    class GenerateReceiptTask implements Runnable {
        final ServiceCallback callback;

        GenerateReceiptTask(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.progressDialog2.setMessage("Генерируем чек...");
            callback.activity.progressDialog2.show();

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback.activity.progressDialog2.isShowing()) {
                        callback.activity.progressDialog2.cancel();
                        Toast.makeText(callback.activity, callback.activity.getString(R.string.check_register_fail), Toast.LENGTH_LONG).show();
                    }
                }
            }, 20000);

        }
    }
