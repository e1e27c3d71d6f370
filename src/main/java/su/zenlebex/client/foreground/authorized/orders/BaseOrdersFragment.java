/*
 * Empty abstract base that OrderListFragment extends, adding nothing to BaseFragment.
 */
package su.zenlebex.client.foreground.authorized.orders;

import su.zenlebex.client.foreground.BaseFragment;

abstract class BaseOrdersFragment extends BaseFragment {
}
