/*
 * Extends PointF with a heading angle. The double inputs are narrowed to float, so precision
 * beyond float's roughly seven significant digits is lost.
 */
package su.zenlebex.client.util;

import android.graphics.PointF;

/**
 * A map position: x is longitude, y is latitude, with the heading in degrees.
 */
public class GeoPoint extends PointF {

	public float rotationAngle;

	public GeoPoint(double x, double y) {
		super((float) x, (float) y);
	}

	public GeoPoint(double x, double y, double rotationAngle) {
		this(x, y);
		this.rotationAngle = (float) rotationAngle;
	}

	public void set(double x, double y, double rotationAngle) {
		set((float) x, (float) y);
		this.rotationAngle = (float) rotationAngle;
	}
}
