/*
 * Supplies the list and map pages to a ViewPager2 and forwards order lists to them. createFragment
 * instantiates the page class for a position and seeds it with the current list; setOrders stores
 * a new list and updates each page already present in the host's child fragment manager.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.support.Logger;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;

class FreeOrdersPagerAdapter extends FragmentStateAdapter {
	// Page fragments in tab order: list, map
	private static final List pageClasses = new ArrayList() {{
		add(FreeOrdersListFragment.class);
		add(FreeOrdersMapFragment.class);
	}};
	FragmentManager fragmentManager;
	List orders;

	public FreeOrdersPagerAdapter(Fragment fragment) {
		super(fragment);
		fragmentManager = fragment.getChildFragmentManager();
	}

	@Override
	public Fragment createFragment(int position) {
		Class<?> clazz = (Class<?>) pageClasses.get(position);
		try {
			// Reflective newInstance needs a public no-argument constructor; on failure the error
			// is logged and null returned.
			FreeOrdersPageFragment fragment = (FreeOrdersPageFragment) clazz.newInstance();
			// Seeding here means a page created after a list arrived starts with it.
			fragment.updateOrders(orders);
			return fragment;
		} catch (IllegalAccessException | InstantiationException ex) {
			Logger.error("ViewPagerFragmentStateAdapter", ex);
			return null;
		}
	}

	@Override
	public int getItemCount() {
		return pageClasses.size();
	}

	public TabLayoutMediator.TabConfigurationStrategy tabConfigurator() {
		return new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int position) {
				// Positions follow pageClasses order; any other position would keep an untitled
				// tab.
				switch (position) {
					case 0:
						tab.setText(R.string.list);
						break;
					case 1:
						tab.setText(R.string.map);
						break;
				}
			}
		};
	}

	public void setOrders(List orders) {
		this.orders = orders;
		int capacity = getItemCount();
		for (int i=0;i<capacity;i++) {
			// ViewPager2 tags its page fragments as "f" + item id
			String tag = "f" + getItemId(i);
			Fragment f = fragmentManager.findFragmentByTag(tag);
			// Pages not created yet are skipped; createFragment seeds them later.
			if (f == null)
				continue;
			((FreeOrdersPageFragment)f).updateOrders(orders);
		}
		notifyDataSetChanged();
	}
}
