package order.screen;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.authorized.orders.OrderActionFragment;

/**
 * Any other status: the status text and the details only.
 */
public class OrderDefaultFragment extends OrderActionFragment {

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_order_default;
	}

}
