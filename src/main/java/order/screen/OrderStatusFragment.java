package order.screen;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.authorized.orders.OrderActionFragment;

/**
 * Order on its way or not running here (confirmed, pre-order states, a trip of another order):
 * status, details, route, navigator, chat and reject.
 */
public class OrderStatusFragment extends OrderActionFragment {

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_order_status;
	}

}
