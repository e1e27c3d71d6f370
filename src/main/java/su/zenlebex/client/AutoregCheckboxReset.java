/*
 * Runnable that forwards a reset of free order counts to the location tracker, then unchecks the
 * autoreg button when the autoreg_button_mode preference is "1" and autoreg_activated is true.
 */
package su.zenlebex.client;

import android.widget.CheckBox;

class AutoregCheckboxReset implements Runnable {
    private final ServiceCallback callback;
    private final int oldCount;
    private final int newCount;

    AutoregCheckboxReset(ServiceCallback callback, int oldCount, int newCount) {
        this.callback = callback;
        this.oldCount = oldCount;
        this.newCount = newCount;
    }

    @Override
    public void run() {
        callback.activity.locationTracker.onFreeOrderCountsReset(oldCount, newCount);
        boolean autoreg_mode = callback.activity.prefs.getString("autoreg_button_mode", "0").equals("1");
        boolean autoreg_activated = callback.activity.prefs.getBoolean("autoreg_activated", false);
        // Both preferences must hold; with their defaults ("0" and false) the checkbox is left as
        // it is.
        if (autoreg_mode && autoreg_activated) {
            // снимаем чекбокс
            ((CheckBox) callback.activity.findViewById(R.id.autoreg_button)).setChecked(false);
        }
    }
}
