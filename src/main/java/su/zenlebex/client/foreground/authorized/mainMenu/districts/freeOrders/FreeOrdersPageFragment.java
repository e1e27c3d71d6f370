/*
 * Base for the pager's pages; the pager adapter pushes each new order list through updateOrders.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import java.util.List;

import su.zenlebex.client.foreground.BaseFragment;

abstract class FreeOrdersPageFragment extends BaseFragment {
    abstract public void updateOrders(List orders);
}
