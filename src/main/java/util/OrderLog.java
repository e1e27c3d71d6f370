/*
 * Writes a single info line to the app Logger when an order offer runs out without the driver
 * answering.
 */
package util;

import app.support.Logger;
import su.zenlebex.client.service.SkatService;

/**
 * Log lines about an order's course that nothing else records.
 */
public final class OrderLog {

	private OrderLog() {
	}

	/** An offer the driver let run out. */
	public static void logTimeout(SkatService service, Integer orderId) {
		// For orderId 42 the line is "Order #42 timed out"; a null id prints as "Order #null timed
		// out".
		Logger.info("OrderLog", "Order #" + orderId + " timed out");
	}
}
