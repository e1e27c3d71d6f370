/*
 * Adds nothing to OrderActionFragment except using fragment_order_loading as the screen's layout.
 */
package order.screen;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.authorized.orders.OrderActionFragment;

public class OrderLoadingFragment extends OrderActionFragment {

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_order_loading;
	}

}
