/*
 * Has one method and no state; the implementing screen decides what refresh reloads.
 */
package app.support;

/**
 * A screen holding order lists; a list's pull-to-refresh asks it to reload them.
 */
public interface OrderListHost {

	void refresh();
}
