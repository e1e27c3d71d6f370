/*
 * Holds immutable geographic values; Coordinate keeps latitude and longitude as final doubles, set
 * once by its constructor.
 */
package su.zenlebex.client.util;

/**
 * Geographic value types.
 */
public final class Geometry {

	private Geometry() {
	}

	/** A polygon vertex, in degrees. */
	public static class Coordinate {
		public final double latitude;
		public final double longitude;

		public Coordinate(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
}
