/*
 * Holds one on/off flag that starts on; it is volatile so that a write from one thread is seen by
 * readers on other threads.
 */
package su.zenlebex.client.service;

/**
 * Whether the running order's track goes out with the periodic GPS report. The binder's
 * setLocationEnabled sets it, with the location updates.
 */
public class TrackRecorder {
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
