/*
 * Contract for a route display: it takes a position and an order, returns the position, and redoes
 * its layout on request.
 */
package su.zenlebex.client.ui.widgets.route;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.util.GeoPoint;

public interface RouteModel {
	public abstract void setPosition(Double longitude, Double latitude, Double altitude);
	public abstract void resetLayout();
	public abstract GeoPoint getPosition();
	public abstract void setOrder(Order order);
}
