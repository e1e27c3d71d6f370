/*
 * Checks two list adapters under Robolectric by calling getView and reading the TextViews it
 * builds. RegionsAdapter joins each district's counts with the driver's position in it.
 * FreeOrdersAdapter puts available orders first, then a null separator row, then the rest.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import homepoint.RegionsAdapter;
import su.zenlebex.client.R;
import su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders.FreeOrdersAdapter;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.Region;

/** What the district grid and the free-order list show. */
@RunWith(RobolectricTestRunner.class)
public class DistrictAdaptersTest {
	/**
	 * Wraps the app in its theme so the adapters' layouts inflate with that theme's attributes.
	 */
	private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.SkatTheme_Default);
	private final FrameLayout parent = new FrameLayout(context);

	/**
	 * Passes no convertView, so each call inflates a fresh row; the parent only supplies layout
	 * parameters.
	 */
	private String cell(RegionsAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, parent).findViewById(R.id.regionItemContentText)).getText().toString();
	}

	@Test
	public void theDistrictWhereTheDriverStandsShowsItsPositionBeforeTheCounts() {
		Region center = new Region(), north = new Region();
		center.id = 1;
		center.name = "Center";
		north.id = 2;
		RegionsAdapter adapter = new RegionsAdapter(context);
		adapter.setRegions(Arrays.asList(center, north));
		// Region 1 gets counts 4 and 2 and position 3, giving "3/4:2". Region 2 has no counts and
		// shows "0:0". Clearing the selected region drops the position prefix, leaving "4:2".
		adapter.setRegionCounts(1, 4, 2);
		adapter.setSelected(1, 3);
		assertEquals("3/4:2", cell(adapter, 0));
		assertEquals("0:0", cell(adapter, 1));
		adapter.setSelectedRegion(null);
		assertEquals("4:2", cell(adapter, 0));
	}

	@Test
	public void unavailableOrdersComeAfterTheSeparator() {
		FreeOrder taken = new FreeOrder("7|1|200|Gagarina 3||||||||0|||||||busy|Taken", true, Collections.emptyList());
		FreeOrder free = new FreeOrder("8|1|350|Lenina 1|Mira 5", true, Collections.emptyList());
		FreeOrdersAdapter adapter = new FreeOrdersAdapter(context);
		adapter.setOrders(Arrays.asList(taken, free));
		// Two orders plus the separator make three rows; the free order moves ahead of the taken
		// one although it was listed second.
		assertEquals(3, adapter.getCount());
		assertEquals(free, adapter.getItem(0));
		assertNull(adapter.getItem(1));
		assertEquals(taken, adapter.getItem(2));
		assertEquals("Lenina 1", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.freeOrderItemSrc)).getText().toString());
	}
}
