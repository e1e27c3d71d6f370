/*
 * Logs the photo report request and opens the activity's photo report dialog with the stored
 * report message.
 */
package su.zenlebex.client;

import android.util.Log;

class PhotoReportRequest implements Runnable {
    private final ServiceCallback callback;
    private final String reportMessage;

    PhotoReportRequest(ServiceCallback callback, String reportMessage) {
        this.callback = callback;
        this.reportMessage = reportMessage;
    }

    @Override
    public void run() {
        Log.d("skat", "Запускаем фотоотчет по требованию службы");
        callback.activity.showPhotoReportDialog(reportMessage);
    }
}
