/*
 * Adds Euclidean distance to android.graphics.Point; offsets of 3 and 4 pixels give 5.0.
 */
package su.zenlebex.client.util;

/**
 * A point on screen, in pixels.
 */
public class Point extends android.graphics.Point {

	public Point() {
	}

	public Point(int x, int y) {
		super(x, y);
	}

	public double distanceTo(Point other) {
		return Math.hypot(other.x - x, other.y - y);
	}
}
