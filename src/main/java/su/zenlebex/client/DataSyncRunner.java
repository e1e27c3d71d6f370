/*
 * Reloads tariffs from the activity's service into the tariff dialog and the taximeter tariff
 * dialog, then shows a short data_synced toast.
 */
package su.zenlebex.client;

import android.os.RemoteException;
import android.widget.Toast;

class DataSyncRunner implements Runnable {
    private final ServiceCallback callback;

    DataSyncRunner(ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.activity.showTariffDialog(callback.activity.service.getTariffs());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Each dialog calls getTariffs inside its own try, so a RemoteException on the first still
        // lets the second dialog and the toast run.
        try {
            callback.activity.showTaximeterTariffDialog(callback.activity.service.getTariffs());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Toast.makeText(callback.activity.getBaseContext(), R.string.data_synced, Toast.LENGTH_SHORT).show();
    }
}
