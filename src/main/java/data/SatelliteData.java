/*
 * One GPS satellite's state copied from android.location.GpsSatellite: its PRN as the id, whether
 * it was used in the fix, and its signal-to-noise ratio.
 */
package data;

public class SatelliteData extends ExtraBase {
    public Integer id;
    public boolean usedInFix;
    public float signalToNoiseRatio;

    public SatelliteData() {
    }

    public SatelliteData(android.location.GpsSatellite satellite) {
        id = satellite.getPrn();
        usedInFix = satellite.usedInFix();
        signalToNoiseRatio = satellite.getSnr();
    }

    @Override
    public Object getId() {
        return id;
    }
}
