/*
 * Backs a ListView of orders. setOrders sorts incoming orders with OrderComparator and keeps a
 * copy. getView inflates or reuses an item_order row and fills it in three steps: bindOrder sets
 * texts and visibility, applyColors sets priority and theme colors, and applyTextSizes sets font
 * sizes. Font sizes are fixed at construction from theme dimensions and the "foTextSize"
 * preference, and icons for extras come from a name-to-glyph map loaded once from a JSON asset.
 */
package su.zenlebex.client.foreground.authorized.orders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.ColorUtils;
import utils.CurrencySettings;
import support.StringUtils;
import app.support.ThemeUtils;

import app.orders.OrderStatusChecks;

import java.util.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.ParcelableJsonObject;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.model.PriorityLevel;
import su.zenlebex.client.ui.widgets.OrderItemLayout;
import su.zenlebex.client.ui.widgets.icons.Icon;

import money.MoneyFormat;

class OrderListAdapter extends BaseAdapter {

	Context context;
	/**
	 * Sorted copy of the last list given to setOrders; getItem and getView index into it by
	 * position.
	 */
	private ArrayList orders = new ArrayList();
	/**
	 * Reference point for the distance field in bindOrder; while it is null, every distance view
	 * stays hidden.
	 */
	private Location currentLocation = null;
	final CurrencySettings settings = MoneyFormat.getCurrencySettings(App.getAppContext());
	private boolean showDiscount = false;
	/**
	 * Maps icon names to the glyph strings shown by Icon; it stays empty when the asset cannot be
	 * read or parsed.
	 */
	private Map iconNames;

	/**
	 * The scales below are ratios to this base size, so a user size from getTextSize keeps the
	 * theme's proportions between fields.
	 */
	private final float baseFontSize;
	private final float largeFontScale;
	private final float increasedFontScale;

	private final float textSize;

	private OrderComparator comparator;

	public OrderListAdapter(Context context) {
		this.context = context;
		comparator = new OrderComparator();
		showDiscount = Objects.equals(App.getDefaultPreferences().getString("show_discount", "0"), "1");
		loadIcons();

		// baseFontSize must be set before getTextSize runs, because its "normal" and default cases
		// return it.
		baseFontSize = ThemeUtils.getDimension(context, R.attr.baseFontSize, true);
		float increasedFontSize = ThemeUtils.getDimension(context, R.attr.increasedFontSize, true);
		float largeFontSize = ThemeUtils.getDimension(context, R.attr.largeFontSize, true);

		// For example, a base of 16 and a large size of 24 give largeFontScale 1.5.
		largeFontScale = largeFontSize / baseFontSize;
		increasedFontScale = increasedFontSize / baseFontSize;

		textSize = getTextSize(context);
	}

	/**
	 * Looks up every row widget once, so recycled rows skip findViewById.
	 */
	private OrderViewHolder createHolder(View view) {
		OrderViewHolder holder = new OrderViewHolder();

		holder.layout = view.findViewById(R.id.orderItemLayout);
		holder.statusView = view.findViewById(R.id.orderItemStatus);
		holder.sourceView = view.findViewById(R.id.orderItemSrc);
		holder.routeView = view.findViewById(R.id.orderItemRoute);
		holder.nameView = view.findViewById(R.id.orderItemName);
		holder.counterPartyLayout = view.findViewById(R.id.orderItemCounterPartyLayout);
		holder.counterPartyName = view.findViewById(R.id.orderItemCounterPartyName);

		holder.serviceView = view.findViewById(R.id.orderItemService);

		holder.extrasLayout = view.findViewById(R.id.orderItemExtras);

		holder.amountView = view.findViewById(R.id.orderItemAmount);
		holder.distanceView = view.findViewById(R.id.orderItemDistance);
		holder.timeView = view.findViewById(R.id.orderItemTime);

		holder.commentView = view.findViewById(R.id.orderItemComment);

		return holder;
	}


	/**
	 * With no priority level, the theme's default colors are applied.
	 */
	public void applyColors(OrderViewHolder holder, View view, Order order) {
		holder.layout.setActive(order.isActive());

		// Priority colors override theme colors separately: a level with only a foreground color
		// keeps the theme background, and the reverse.
		PriorityLevel priorityLevel = order.getPriority();

		int globalInfoColor = ThemeUtils.resolveColor(context, R.attr.noteFontColor);
		int baseFontColor = ThemeUtils.resolveColor(context, R.attr.baseFontColor);

		Integer priorityFgColor = priorityLevel != null ? priorityLevel.getFgColorValue() : null;
		if (priorityFgColor != null) {
			globalInfoColor = priorityFgColor;
			baseFontColor = priorityFgColor;
		}

		int bg = ThemeUtils.resolveColor(context, R.attr.defaultButtonBackground);
		Integer priorityBgColor = priorityLevel != null ? priorityLevel.getBgColorValue() : null;
		if (priorityBgColor != null) {
			bg = priorityBgColor;
		}
		view.setBackgroundColor(bg);

		// A missing or "dark" theme lightens the source address color by 0.2; any other theme
		// darkens it by 0.2.
		String theme = App.getDefaultPreferences().getString("theme", "dark");

		if (theme == null || theme.equals("dark")) {
			holder.sourceView.setTextColor(ColorUtils.lighten(baseFontColor, 0.2));
		} else {
			holder.sourceView.setTextColor(ColorUtils.darken(baseFontColor, 0.2));
		}

		holder.routeView.setTextColor(baseFontColor);
		holder.nameView.setTextColor(baseFontColor);
		holder.serviceView.setTextColor(baseFontColor);
		holder.amountView.setTextColor(baseFontColor);
		holder.timeView.setTextColor(baseFontColor);
		holder.distanceView.setTextColor(baseFontColor);
		// Only the comment uses the note color, so a priority foreground color tints it as well.
		holder.commentView.setTextColor(globalInfoColor);
	}

	public void bindOrder(OrderViewHolder holder, Order order) {
		holder.statusView.setText(order.getStatusText(context));
		holder.statusView.setVisibility(StringUtils.isEmpty(holder.statusView.getText()) ? View.GONE : View.VISIBLE);
		holder.sourceView.setText(
				order.getFrom() != null ?
						order.getFrom().formatAddress(context) :
						context.getResources().getString(R.string.point_has_coordinates_only)
		);
		// The source line is hidden whenever the order has no from place.
		holder.sourceView.setVisibility(order.getFrom() != null ? View.VISIBLE : View.GONE);

		// Route lines are the waypoints in order, then the destination, and blank addresses are
		// skipped. Two waypoints and a destination give three lines joined by newlines; with no
		// usable address the view is hidden.
		List<String> routeLines = new ArrayList<>();
		if (order.hasWaypoints()) {
			for (Place waypoint : (List<Place>) order.getWaypoints()) {
				String waypointText = waypoint.formatAddress(context);
				if (!StringUtils.isBlank(waypointText)) {
					routeLines.add(waypointText);
				}
			}
		}

		if (order.getDestination() != null) {
			String destinationText = order.getDestination().formatAddress(context);
			if (!StringUtils.isBlank(destinationText)) {
				routeLines.add(destinationText);
			}
		}

		holder.routeView.setText(StringUtils.join(routeLines, "\n"));
		holder.routeView.setVisibility(StringUtils.isEmpty(holder.routeView.getText()) ? View.GONE : View.VISIBLE);

		holder.nameView.setText(order.hasClient() ? order.getClient().getName() : "");
		holder.nameView.setVisibility(order.hasClient() ? View.VISIBLE : View.GONE);

		holder.counterPartyLayout.setVisibility((order.hasClient() && order.getClient().hasCounterParty()) ? View.VISIBLE : View.GONE);
		if (order.hasClient() && order.getClient().hasCounterParty()) {
			holder.counterPartyName.setText(order.getClient().getCounterPartyName());
			holder.counterPartyLayout.setVisibility(View.VISIBLE);
		} else {
			holder.counterPartyLayout.setVisibility(View.GONE);
		}

		holder.serviceView.setText(order.hasService() ? order.getService().getName() : "");
		holder.serviceView.setVisibility(StringUtils.isEmpty(holder.serviceView.getText()) ? View.GONE : View.VISIBLE);

		holder.extrasLayout.setVisibility(order.hasExtras() ? View.VISIBLE : View.GONE);
		// Icons are rebuilt on every bind, so the container is cleared first to drop icons left
		// over from a recycled row.
		holder.extrasLayout.removeAllViews();

		if (order.hasExtras()) {
			for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
				GlobalExtra extraInfo = extra.getGlobalExtra();

				// An extra with no global info, or whose icon name has no entry in iconNames, is
				// skipped without a placeholder.
				if (extraInfo == null) {
					continue;
				}

				String extraIcon = (String) this.iconNames.get(extraInfo.getIconName());
				if (StringUtils.isBlank(extraIcon)) {
					continue;
				}

				Icon icon = new Icon(this.context);
				icon.setText(extraIcon);
				// Color.parseColor throws IllegalArgumentException for a color string it cannot
				// parse.
				icon.setTextColor(Color.parseColor(extraInfo.getIconColor()));
				icon.setPadding(0, 0, icon.toPx(7), 0);
				icon.setTextSize(ThemeUtils.getDimension(this.context, R.attr.increasedFontSize, true));

				holder.extrasLayout.addView(icon);
			}
		}

		String totalFare = order.getTotalFare().toString();
		holder.amountView.setText(MoneyFormat.format(this.context, totalFare));
		// The amount is hidden only when the fare's string form is exactly "0".
		holder.amountView.setVisibility(totalFare.equals("0") ? View.GONE : View.VISIBLE);

		// Distance needs a reserved order, a current location and a from place with both
		// coordinates non-zero. Location.distanceTo returns meters, and the raw float is shown.
		if (order.isReserved() && currentLocation != null && order.hasFrom() && order.getFrom().getLatitude() != 0 && order.getFrom().getLongitude() != 0) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLongitude(order.getFrom().getLongitude());
			location.setLatitude(order.getFrom().getLatitude());

			float distance = currentLocation.distanceTo(location);

			holder.distanceView.setText(String.valueOf(distance));
			holder.distanceView.setVisibility(View.VISIBLE);
		} else {
			holder.distanceView.setVisibility(View.GONE);
		}

		// Reserved orders show the reservation time and others the registration time; a missing
		// date leaves the text empty, which hides the view.
		if (order.isReserved()) {
			holder.timeView.setText(order.getReservation() != null ? order.getReservationText() : "");
		} else {
			holder.timeView.setText(order.getRegistered() != null ? order.getRegisteredText() : "");
		}
		holder.timeView.setVisibility(StringUtils.isEmpty(holder.timeView.getText()) ? View.GONE : View.VISIBLE);

		// The note is trimmed, so a note of only whitespace hides the comment view.
		holder.commentView.setText(order.getNote().trim());
		holder.commentView.setVisibility(StringUtils.isEmpty(holder.commentView.getText()) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Maps the "foTextSize" preference to a size: micro 10, small 14, big 20, large 26. The values
	 * normal, null or any unknown code give baseFontSize.
	 */
	public float getTextSize(Context context) {
		SharedPreferences preferences = App.getPreferencesFor(context);
		String sizeCode = preferences.getString("foTextSize", "normal");

		float size = baseFontSize;
		if (sizeCode == null) {
			return size;
		}

		switch (sizeCode)
		{
			case "micro":
				size = 10.0F;
				break;
			case "small":
				size = 14.0F;
				break;
			// default falls through into the normal case.
			default:
			case "normal":
				size = baseFontSize;
				break;
			case "large":
				size = 26.0F;
				break;
			case "big":
				size = 20.0F;
				break;
		}
		return size;
	}

	/**
	 * Reads the whole fontawesome.json asset into a buffer sized by available(), then converts the
	 * JSON object to a map. On IOException or JSONException the map stays empty, and extras then
	 * show no icons.
	 */
	public void loadIcons() {
		iconNames = new HashMap();
		try {
			InputStream inputStream = this.context.getAssets().open("fonts/fontawesome.json");
			byte[] buffer = new byte[inputStream.available()];
			int bytesRead = inputStream.read(buffer);
			inputStream.close();

			if (bytesRead > -1) {
				JSONObject json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
				iconNames = ParcelableJsonObject.toMap(json);
			}
		} catch (IOException | JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Collections.sort reorders the caller's list in place before it is copied, and a null list
	 * just clears the adapter; notifyDataSetChanged makes the ListView redraw.
	 */
	public void setOrders(List orders) {
		this.orders.clear();
		if (orders != null) {
			Collections.sort(orders, comparator);
			this.orders.addAll(orders);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Sizes are the user size times the theme ratios. For example, textSize 14 with
	 * increasedFontScale 1.25 gives 17.5 for route and amount, while the plain fields get 14.
	 */
	public void applyTextSizes(OrderViewHolder holder) {
		holder.sourceView.setTextSize(textSize * largeFontScale);

		holder.routeView.setTextSize(textSize * increasedFontScale);

		holder.statusView.setTextSize(textSize);
		holder.distanceView.setTextSize(textSize);
		holder.commentView.setTextSize(textSize);

		holder.serviceView.setTextSize(textSize);

		holder.amountView.setTextSize(textSize * increasedFontScale);

		holder.nameView.setTextSize(textSize);
		holder.counterPartyName.setTextSize(textSize);
		holder.timeView.setTextSize(textSize);
		holder.commentView.setTextSize(textSize);
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an order's id changes whenever a new sorted list moves it.
		return position;
	}

	/**
	 * Binding happens before colors and sizes; colors and text sizes are always applied.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Order order = (Order) getItem(position);

		OrderViewHolder holder;

		// New rows are inflated and get a holder as their tag; recycled rows reuse that holder.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_order, parent, false);
			holder = this.createHolder(view);
			view.setTag(holder);
		} else {
			holder = (OrderViewHolder) view.getTag();
		}

		if (holder != null) {
			this.bindOrder(holder, order);
			this.applyColors(holder, view, order);
			this.applyTextSizes(holder);
		}

		return view;
	}

	/**
	 * Sort order: reserved orders first, and those that have reservation times by time ascending.
	 * Next comes the status rank, then the confirmation time, or the id when either confirmation
	 * time is missing.
	 */
	public static class OrderComparator implements Comparator {

		/**
		 * Ranks statuses for sorting, lowest first: null 0, status 4 gets 1, accepted 2, waiting
		 * 3, cancelled 5 and anything else 4. The checks run in this order, so a status matching
		 * several predicates gets the first rank it meets.
		 */
		private int priorityRank(Integer status) {
			if (status == null) {
				return 0;
			}

			if (status == 4) {
				return 1;
			}
			if (OrderStatusChecks.isAcceptedStatus(status)) {
				return 2;
			}
			if (OrderStatusChecks.isWaitingStatus(status)) {
				return 3;
			}
			if (OrderStatusChecks.isCancelStatus(status)) {
				return 5;
			}
			return 4;
		}

		/**
		 * Clamps a difference to -1, 0 or 1.
		 */
		private int sign(int value) {
			if (value == 0) {
				return value;
			}
			return value > 0 ? 1 : -1;
		}

		public int compareOrders(Order lhs, Order rhs) {
			// Two reserved orders with times are compared in whole rounded seconds. Times 400 ms
			// apart round to 0, and the comparator returns 0 without any further tie-break.
			if (lhs.isReserved() && lhs.isReserved() == rhs.isReserved() && lhs.getReservation() != null && rhs.getReservation() != null) {
				return sign((int) Math.round((lhs.getReservation().getTime() - rhs.getReservation().getTime()) / 1000.0));
			}

			// Reserved orders come before unreserved ones; two reserved orders where either lacks
			// a reservation time fall through to the status rank.
			if (lhs.isReserved() != rhs.isReserved()) {
				return lhs.isReserved() ? -1 : 1;
			}

			int lhsPriority = priorityRank(lhs.getStatus());
			int rhsPriority = priorityRank(rhs.getStatus());
			if (lhsPriority != rhsPriority) {
				return sign(lhsPriority - rhsPriority);
			}

			// Without both confirmation times, the lower order id comes first.
			if (lhs.getConfirmed() == null || rhs.getConfirmed() == null) {
				return sign(lhs.getId() - rhs.getId());
			}

			return sign((int) Math.round((lhs.getConfirmed().getTime() - rhs.getConfirmed().getTime()) / 1000.0));
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareOrders((Order) lhs, (Order) rhs);
		}
	}

	/**
	 * Holds the row widgets found by createHolder; it is stored as the row view's tag.
	 */
	static class OrderViewHolder {
		OrderItemLayout layout;
		TextView statusView;
		TextView sourceView;
		TextView routeView;
		TextView nameView;
		LinearLayout counterPartyLayout;
		TextView counterPartyName;
		TextView serviceView;
		LinearLayout extrasLayout;
		TextView amountView;
		TextView distanceView;
		TextView timeView;
		TextView commentView;
	}

}
