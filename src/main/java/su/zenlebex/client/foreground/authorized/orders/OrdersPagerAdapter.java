/*
 * Supplies two pages, each an OrderListFragment: assigned orders at position 0 and pre-orders at
 * 1. Lists are kept per page in ordersByPage, so a page that getItem creates later starts with the
 * latest list. setOrdersForPage also pushes the list into a page that already exists, found by the
 * tag FragmentPagerAdapter gives its fragments.
 */
package su.zenlebex.client.foreground.authorized.orders;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client.R;

public class OrdersPagerAdapter extends FragmentPagerAdapter {

    Context context;
    int containerId;

    FragmentManager fragmentManager;
    Map ordersByPage = new HashMap();

    public OrdersPagerAdapter(Context context, FragmentManager fragmentManager, int containerId) {
        // Behavior 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
        super(fragmentManager, 1);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Rebuilds the "android:switcher:<container>:<id>" tag that FragmentPagerAdapter assigns, so
     * containerId must be the ViewPager's id for lookups to succeed.
     */
    private static String makeFragmentTag(int containerId, long id) {
        return "android:switcher:" + containerId + ":" + id;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.assigned_orders);
            case 1:
                return context.getString(R.string.assigned_pre_orders);
            default:
                return context.getString(R.string.assigned_orders);
        }
    }

    @Override
    public OrderListFragment getItem(int position) {
        OrderListFragment fragment = OrderListFragment.newInstance();
        // A page with no stored list gets null, which the list adapter treats as empty.
        List orders = (List) ordersByPage.get(position);
        fragment.setOrders(orders);
        return fragment;
    }

    public OrderListFragment findFragment(int position) {
        long viewId = getItemId(position);
        String tag = makeFragmentTag(containerId, viewId);
        return (OrderListFragment) fragmentManager.findFragmentByTag(tag);
    }

    public void setAssignedOrders(List orders) {
        this.setOrdersForPage(orders, 0);
    }

    public void setPreOrders(List orders) {
        this.setOrdersForPage(orders, 1);
    }

    public void setOrdersForPage(List orders, int page) {
        this.ordersByPage.put(page, orders);
        // Until the page fragment exists, findFragment returns null and only the stored list is
        // updated.
        OrderListFragment fragment = findFragment(page);
        if (fragment != null) {
            fragment.setOrders(orders);
        }
    }
}
