/*
 * Supplies a list view with free orders and puts one separator row between the orders that stay
 * visible and the rest. setOrders and setService put a batch in pendingOrders and call reload.
 * reload takes distances from a shared static cache, or asks the bound service for them in batches
 * of up to 100 with a timeout. When the last reply or the timeout arrives, publishDistances fills
 * any remaining gaps with straight-line distances, swaps the batch into orders and distances,
 * sorts, and notifies the view. Service replies and the timeout run on the main looper, and a
 * generation counter makes stale replies leave the shown list alone.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import money.MoneyFormat;
import app.prefs.SettingsReader;
import app.support.ColorUtils;
import utils.MoneyFormatter;
import support.StringUtils;
import app.support.ThemeUtils;

import java.util.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.ParcelableJsonObject;
import su.zenlebex.client.service.SkatServiceBinder2;
import su.zenlebex.client.ui.widgets.icons.Icon;

/**
 * Row positions are the sorted orders plus, when some orders are not visible, one separator row at
 * separatorPosition.
 */
public class FreeOrdersAdapter extends BaseAdapter {
//динамические настройки
	Context context;
	/**
	 * Displayed orders, replaced only by publishDistances and kept sorted by sortOrders.
	 */
	private ArrayList<FreeOrder> orders;

	/**
	 * Maps an icon name to its glyph string, read from an asset; stays empty if loading fails,
	 * which makes bindOrder skip every extra icon.
	 */
	private Map iconGlyphs;

	private MoneyFormatter fontSettings;
	private SkatServiceBinder2 remoteService;
	/**
	 * When true, home orders count as visible and so sit above the separator.
	 */
	private boolean homeOverride = false;

	private boolean sortByDistance = false;
	/**
	 * Used for distance sorting only before service distances are ready.
	 */
	private OrderRankComparator rankComparator;
	private boolean showDistance = false;

//геолокация
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so it is shared by every adapter instance; keys come from buildCacheKey and values
	 * are CachedDistance entries.
	 */
	private static final Map DISTANCE_CACHE = new HashMap();
	/**
	 * Batch waiting for distances; null when nothing is pending, and reload and publishDistances
	 * then do nothing.
	 */
	private List<FreeOrder> pendingOrders;
	/**
	 * Distance in metres per displayed order, or -1 when it could not be computed.
	 */
	private Map distances = new HashMap();
	/**
	 * Distances collected for pendingOrders, which become distances on publish.
	 */
	private Map pendingDistances;
	private Location userLocation;
	/**
	 * True only when the service exists and reports itself authorized at the last reload.
	 */
	private boolean distancesReady;
	/**
	 * Bumped by reload and publishDistances; a callback or timeout captures it and acts only if it
	 * is still unchanged.
	 */
	private int generation;
	/**
	 * Number of service batches not yet answered for the current generation; publishing happens
	 * when it reaches zero.
	 */
	private int pendingRequests;
	private Runnable timeoutTask;
	/**
	 * Count of visible orders, which is also the index of the separator row; it equals
	 * orders.size() when there is no separator.
	 */
	private int separatorPosition;

//габариты
	private final float baseFontSize;
	private final float increasedFontSize;
	private final float largeFontSize;
	private float textSize;
	/**
	 * Ratios of the theme sizes to the base size, applied to the chosen textSize; for example,
	 * with base 16 and large 24 the ratio is 1.5.
	 */
	private final float increasedFontScale;
	private final float largeFontScale;

	/**
	 * Both distance preferences default to "1", so distances are shown and used for sorting unless
	 * they are switched off.
	 */
	public FreeOrdersAdapter(Context context) {
		this.context = context;
		this.orders = new ArrayList<>();
		this.rankComparator = new OrderRankComparator();
		this.fontSettings = MoneyFormat.getFormatter(context);
		var prefs = App.getDefaultPreferences();
		this.showDistance = Objects.equals(prefs.getString("new_fo_showdist",
			"1"), "1");
		this.sortByDistance = Objects.equals(prefs.getString("new_fo_distsort",
			"1"), "1");
		this.loadIconGlyphs();
		this.baseFontSize = ThemeUtils.getDimension(context,
			R.attr.baseFontSize, true);
		this.increasedFontSize = ThemeUtils.getDimension(context,
			R.attr.increasedFontSize, true);
		this.largeFontSize = ThemeUtils.getDimension(context,
			R.attr.largeFontSize, true);
		this.largeFontScale = largeFontSize / baseFontSize;
		this.increasedFontScale = increasedFontSize / baseFontSize;
		// textSize is fixed here; a later change to the preference is not picked up by this
		// instance.
		this.textSize = this.resolveTextSize();
	}

	/**
	 * Maps the preference to a fixed size: micro 10, small 14, big 20, large 26; a null or unknown
	 * value falls back to the theme base size.
	 */
	public float resolveTextSize() {
		var size = App.getDefaultPreferences().getString("foTextSize",
			"normal");
		if (size == null) return baseFontSize;
		switch (size) {
			case "micro":
				return 10F;
			case "small":
				return 14F;
			case "big":
				return 20F;
			case "large":
				return 26F;
			default:
				return baseFontSize;
		}
	}

	/**
	 * Fills a recycled row from one order, so every view is given an explicit visibility on each
	 * call instead of relying on the state left by the previous order.
	 */
	public void bindOrder(ItemViewHolder holder, FreeOrder order) {
		holder.sourceText.setText(!StringUtils.isEmpty(order.getSrc())
			? order.getSrc()
			: context.getResources().getString(R.string.point_has_coordinates_only));

		holder.destinationText.setText(order.getDst());
		holder.destinationText.setVisibility(StringUtils.isEmpty(order.getDst())
			? View.GONE : View.VISIBLE);

		holder.nameText.setText(order.getName());
		// The name row also stays visible for counterparty-only orders, because the counterparty
		// branch below writes into it.
		holder.nameText.setVisibility((StringUtils.isEmpty(order.getName())
			&& StringUtils.isEmpty(order.getCounterparty())) ? View.GONE : View.VISIBLE);

		holder.serviceText.setText(order.getService());
		holder.serviceText.setVisibility(StringUtils.isEmpty(order.getService())
			? View.GONE : View.VISIBLE);

		holder.distanceProgress.setVisibility(View.GONE);
		// Service distances are used only once they are ready; until then the order's own distance
		// field is shown, and 0 counts as missing.
		if (distancesReady && showDistance) {
			var distance = (Double) distances.get(order);
			// a known key without a value means the distance is still being requested
			boolean loading = distances.containsKey(order)
				&& distance == null;
			holder.distanceProgress.setVisibility(loading
				? View.VISIBLE : View.GONE);
			holder.distanceText.setVisibility(loading
				? View.GONE : View.VISIBLE);
			// Metres become kilometres for the string resource, e.g. 2345 gives 2.345; a negative
			// or missing value shows the unavailable text.
			holder.distanceText.setText(distance != null && distance >= 0
				? context.getString(R.string.order_distance_km,
				distance / 1000)
				: context.getString(R.string.order_distance_unavailable));
		} else if (order.getDistance() == 0 || !showDistance) {
			holder.distanceText.setVisibility(View.GONE);
		} else {
			holder.distanceText.setVisibility(View.VISIBLE);
			// Fixed US locale, e.g. 1234 gives "1.23km".
			holder.distanceText.setText(String.format(Locale.US,
				"%.2fkm", order.getDistance() / 1000));
		}

		holder.regTimeText.setText(order.getRegtime());
		holder.regTimeText.setVisibility(StringUtils.isEmpty(order.getRegtime())
			? View.GONE : View.VISIBLE);

		holder.commentText.setText(order.getComment().trim());
		holder.commentText.setVisibility(StringUtils.isEmptyText(holder.commentText.getText())
			? View.GONE : View.VISIBLE);

		var total = order.getTotal();
		// A non-null total is formatted as money; otherwise the raw amount string is shown as it
		// is.
		var amount = total != null
			? String.format("%s", MoneyFormat.format(context, total, true)) : order.getAmount();
		if (StringUtils.isEmpty(amount)) {
			holder.amountText.setVisibility(View.GONE);
		} else {
			holder.amountText.setText(amount);
			holder.amountText.setVisibility(View.VISIBLE);
		}

		var ampn = order.note;
		if (StringUtils.isEmpty(ampn)) {
			holder.approximateAmountText.setVisibility(View.GONE);
		} else {
			holder.approximateAmountText.setText(String.format("~%s",
				MoneyFormat.format(context, ampn, true)));
			holder.approximateAmountText.setVisibility(View.VISIBLE);
		}

		// Icons from the previously bound order must be removed before new ones are added to the
		// reused container.
		holder.extrasContainer.removeAllViews();
		if (!order.extras.isEmpty()) {
			for (GlobalExtra extra : order.extras) {
				if (extra.getIconName() == null)
					continue;
				var glyph = (String) iconGlyphs.get(extra.getIconName());
				if (StringUtils.isEmpty(glyph)) continue;
				var icon = new Icon(context);
				icon.setText(glyph);
				icon.setTextColor(Color.parseColor(extra.getIconColor()));
				icon.setPadding(0, 0, icon.toPx(7), 0);
				icon.setTextSize(ThemeUtils.getDimension(context,
					R.attr.increasedFontSize, true));
				holder.extrasContainer.addView(icon);
			}
		}

		// Counterparty replaces the name text, giving "counterparty (name)" when both are present.
		if (!StringUtils.isEmpty(order.getCounterparty())) {
			holder.counterPartyIcon.setVisibility(View.VISIBLE);
			if (StringUtils.isEmpty(order.getName()))
				holder.nameText.setText(order.getCounterparty());
			else holder.nameText.setText(String.format("%s (%s)",
					order.getCounterparty(), order.name));
		} else holder.counterPartyIcon.setVisibility(View.GONE);

		holder.abandonedIcon.setVisibility(order.isAbandoned()
			? View.VISIBLE : View.GONE);

		// The status row is shown only for orders whose isAvailable() is false.
		if (order.isAvailable()) {
			holder.unavailableRow.setVisibility(View.GONE);
		} else {
			holder.unavailableText.setText(getStatusText(context, order));
			holder.unavailableRow.setVisibility(View.VISIBLE);
		}

		holder.homeImage.setVisibility(order.isHome() ? View.VISIBLE : View.GONE);
		holder.homeStripe.setVisibility(order.isHome() ? View.VISIBLE : View.GONE);

	}

	/**
	 * Theme colors apply by default; an order's own foreground color replaces both text colors
	 * unless the order is a home order.
	 */
	public void applyColors(ItemViewHolder holder, View view,  FreeOrder order) {
		var tColorNote = ThemeUtils.resolveColor(context, R.attr.noteFontColor);
		var tColorDef = ThemeUtils.resolveColor(context, R.attr.baseFontColor);

		if (order.getForegroundColor() != null
			&& !order.isHome()) {
			tColorNote = order.getForegroundColor();
			tColorDef = tColorNote;
		}

		var defaultBg = ThemeUtils.resolveColor(context,
			R.attr.defaultButtonBackground);

		var backgroundColor = order.getBackgroundColor() != null
			? order.getBackgroundColor() : defaultBg;

		var destinationColor = ThemeUtils.resolveColor(context,
			R.attr.homeUnavailableAccent, true);

		// Home orders always use the theme's home background and ignore the order's own background
		// color.
		view.setBackgroundColor(order.isHome()
			? ThemeUtils.resolveColor(context, R.attr.homeUnavailableBackground, true)
			: backgroundColor);

		var theme = App.getDefaultPreferences().getString("theme", "dark");
		// A null theme falls into the darken branch, the same as "dark".
		if (theme != null && !theme.equals("dark"))
			holder.sourceText.setTextColor(ColorUtils.lighten(tColorDef, .2));
		else holder.sourceText.setTextColor(ColorUtils.darken(tColorDef, .2));

		holder.destinationText.setTextColor(tColorDef);
		holder.nameText.setTextColor(tColorDef);
		holder.serviceText.setTextColor(tColorDef);
		holder.regTimeText.setTextColor(tColorDef);
		holder.distanceText.setTextColor(tColorDef);

		holder.counterPartyIcon.setTextColor(tColorDef);

		holder.commentText.setTextColor(tColorNote);
		holder.amountText.setTextColor(tColorNote);
		holder.approximateAmountText.setTextColor(tColorNote);

		holder.unavailableText.setTextColor(
			order.isHome() ? destinationColor : tColorNote);

		ImageViewCompat.setImageTintList(holder.homeImage, ColorStateList.valueOf(destinationColor));
	}

	/**
	 * Home orders get the fixed home text; other orders get their own message if set, else the
	 * generic unavailable text.
	 */
	public static String getStatusText(Context context, FreeOrder order) {
		if (order.isHome()) return context.getString(R.string.free_order_home_unavailable);
		if (!StringUtils.isEmpty(order.getUnavailableMessage())) return order.getUnavailableMessage();
		return context.getString(R.string.free_order_unavailable);
	}

	/**
	 * Looks up every child view once per inflated row; the holder is then stored as the view's
	 * tag.
	 */
	private ItemViewHolder createHolder(View convertView) {
		var holder = new ItemViewHolder();
		holder.sourceText = (TextView) convertView.findViewById(R.id.freeOrderItemSrc);
		holder.destinationText = (TextView) convertView.findViewById(R.id.freeOrderItemDst);
		holder.counterPartyIcon = (Icon) convertView.findViewById(R.id.freeOrderItemCounterPartyIcon);
		holder.abandonedIcon = (Icon) convertView.findViewById(R.id.freeOrderItemAbandonedIcon);
		holder.nameText = (TextView) convertView.findViewById(R.id.freeOrderItemName);
		holder.serviceText = (TextView) convertView.findViewById(R.id.freeOrderItemService);
		holder.extrasContainer = (ViewGroup) convertView.findViewById(R.id.freeOrderItemExtras);
		holder.amountText = (TextView) convertView.findViewById(R.id.freeOrderItemAmount);
		holder.approximateAmountText = (TextView) convertView.findViewById(R.id.freeOrderItemApproximateAmount);
		holder.distanceText = (TextView) convertView.findViewById(R.id.freeOrderItemDistance);
		holder.distanceProgress = convertView.findViewById(R.id.freeOrderItemDistanceProgress);
		holder.regTimeText = (TextView) convertView.findViewById(R.id.freeOrderItemRegtime);
		holder.commentText = (TextView) convertView.findViewById(R.id.freeOrderItemComment);
		holder.unavailableText = (TextView) convertView.findViewById(R.id.freeOrderItemUnavailable);
		holder.unavailableRow = convertView.findViewById(R.id.freeOrderItemUnavailableRow);
		holder.homeStripe = convertView.findViewById(R.id.freeOrderItemHomeStripe);
		holder.homeImage = (ImageView) convertView.findViewById(R.id.freeOrderItemHomeImage);
		return holder;
	}

	private boolean hasSeparator() {
		return separatorPosition < orders.size();
	}
	/**
	 * Visible orders are placed above the separator.
	 */
	private boolean isVisible(FreeOrder order) {
		return order.isAvailable() || (homeOverride && order.isHome());
	}
	private boolean isSeparatorPosition(int position) {
		return hasSeparator() && position == separatorPosition;
	}
	/**
	 * Sorts first by distance, then sorts again by rank; because Collections.sort is stable,
	 * distance order survives inside each rank group.
	 */
	private void sortOrders() {
		if (sortByDistance) {
			if (distancesReady) {
				Collections.sort(orders, (first, second) -> Double.compare(
					getDistance(first), getDistance(second)));
			} else {
				Collections.sort(orders, rankComparator);
			}
		}
		// Rank puts available orders first, then home orders, then the rest, so visible orders
		// always form a prefix of the list.
		Collections.sort(orders, (first, second) -> Integer.compare(
			getSortRank(first), getSortRank(second)));
		// Example: 5 orders with 3 visible give separatorPosition 3, so the separator is row 3 and
		// the list has 6 rows.
		separatorPosition = 0;
		for (var order : orders) {
			if (isVisible(order)) separatorPosition++;
		}
	}
	/**
	 * Missing or negative distances become Double.MAX_VALUE, so those orders sort last within
	 * their rank.
	 */
	private double getDistance(FreeOrder order) {
		var distance = (Double) distances.get(order);
		return distance != null && distance >= 0 ? distance : Double.MAX_VALUE;
	}
	private static int getSortRank(FreeOrder order) {
		if (order.isAvailable()) return 0;
		if (order.isHome()) return 1;
		return 2;
	}
	/**
	 * An order at exactly 0,0 is treated as having no coordinates.
	 */
	private static boolean hasCoordinates(FreeOrder order) {
		return order.getLat() != 0 || order.getLon() != 0;
	}
	/**
	 * Key combines the order's own distance field with its coordinates, so the same point in
	 * another order reuses the entry.
	 */
	private static String buildCacheKey(FreeOrder order) {
		return order.getDistance() + ":" + order.getLat() + ":" + order.getLon();
	}
	/**
	 * Above 200 entries, keeps only keys for the pending batch; this needs pendingOrders to be
	 * non-null, which reload makes sure of before calling it.
	 */
	private void trimDistanceCache() {
		if (DISTANCE_CACHE.size() <= 200) return;
		var active = new HashSet();
		for (var order : pendingOrders)
			active.add(buildCacheKey(order));
		DISTANCE_CACHE.keySet().retainAll(active);
	}

	/**
	 * Starts a new generation so replies and timeouts from earlier requests no longer touch the
	 * pending state.
	 */
	private void reload() {
		generation++;
		pendingRequests = 0;
		if (timeoutTask != null)
			mainHandler.removeCallbacks(timeoutTask);
		timeoutTask = null;

		if (pendingOrders == null) return;
		pendingDistances = new HashMap();
		userLocation = null;
		distancesReady = false;
		var missing = new ArrayList<FreeOrder>();
		try {
			// Without an authorized service nothing is requested, and the list is published at
			// once with no distances.
			distancesReady = remoteService != null && remoteService.isAuthorized();
			if (distancesReady && (showDistance || sortByDistance)) {
				userLocation = remoteService.getLastLocation();
				var radius = SettingsReader.getDistanceCacheRadius(App.getDefaultPreferences());
				for (var order : pendingOrders) {
					// No user location or no order coordinates gives -1, which is shown as
					// unavailable and sorted last.
					if (userLocation == null || !hasCoordinates(order)) {
						pendingDistances.put(order, -1D);
						continue;
					}
					// A cached distance is reused only when the user is within the configured
					// radius of where it was measured.
					var cached = (CachedDistance) DISTANCE_CACHE.get(buildCacheKey(order));
					if (cached != null && cached
						.location.distanceTo(userLocation) <= radius) {
						pendingDistances.put(order, cached.distance);
					} else {
						missing.add(order);
					}
				}
			}
		} catch (RemoteException e) {
			// A service failure marks every order unavailable and cancels all requests.
			missing.clear();
			for (var order : pendingOrders)
				pendingDistances.put(order, -1D);
		}
		trimDistanceCache();
		// Everything was answered from the cache or marked unavailable, so there is nothing to
		// wait for.
		if (missing.isEmpty()) {
			publishDistances();
			return;
		}
		var expectedGeneration = generation;
		// On timeout, publishes whatever has arrived, unless a reload or publish has happened
		// since.
		timeoutTask = () -> {
			if (expectedGeneration == generation)
				publishDistances();
		};
		mainHandler.postDelayed(timeoutTask,
			SettingsReader.getDistanceTimeoutMillis(App.getDefaultPreferences()));
		// distances are requested in batches of 100 orders
		for (var start = 0; start < missing.size();) {
			// Example: 250 missing orders give batches 0–100, 100–200 and 200–250.
			var end = Math.min(start + 100, missing.size());
			requestDistances(missing.subList(start, end), expectedGeneration);
			start = end;
		}
	}

	private void requestDistances(List<FreeOrder> requestOrders, int expectedGeneration) {
		// Copies the sublist, because a subList view stays tied to the list it came from.
		var request = new ArrayList<>(requestOrders);
		var requestLocation = userLocation;
		// Interleaved pairs: order i puts its latitude at 2i and its longitude at 2i+1.
		var points = new double[request.size() * 2];
		for (var i = 0; i < request.size(); i++) {
			points[i * 2] = request.get(i).getLat();
			points[i * 2 + 1] = request.get(i).getLon();
		}
		// Counted before the call so that a reply or failure can bring it back to zero.
		pendingRequests++;
		try {
			// The reply is delivered on mainHandler, the same thread that runs reload and the
			// timeout.
			remoteService.reportLocation(requestLocation, points,
				new ResultReceiver(mainHandler) {
					@Override
					protected void onReceiveResult(int resultCode,
					Bundle resultData) {
						double[] values = null;
						if (resultCode == 0 && resultData != null)
							values = resultData.getDoubleArray("d");
						// The result is used only when it has one value per requested order;
						// otherwise every order in the batch falls back to straight-line distance
						// on publish.
						if (values != null && values.length == request.size()) {
							for (var i = 0; i < values.length; i++) {
								var order = request.get(i);
								// Negative values are neither cached nor stored, so publish
								// computes a straight-line distance for those orders.
								if (values[i] < 0) continue;
								// The cache is updated even for a stale generation; the entry
								// records the location used for the request, not the current one.
								DISTANCE_CACHE.put(buildCacheKey(order),
									new CachedDistance(requestLocation, values[i]));
								if (expectedGeneration == generation)
									pendingDistances.put(order, values[i]);
							}
						}
						if (expectedGeneration == generation) {
							// This local variable hides the field; the new count is written back
							// to the field on the next line.
							var pendingRequests = FreeOrdersAdapter
								.this.pendingRequests - 1;
							FreeOrdersAdapter.this.pendingRequests = pendingRequests;
							if (pendingRequests == 0)
								publishDistances();
						}
					}
				});
		} catch (RemoteException e) {
			// A failed call counts as answered, so its orders fall back to straight-line distance.
			pendingRequests--;
			if (pendingRequests == 0) publishDistances();
		}
	}

	/**
	 * Finishes a batch: fills gaps, swaps it in, sorts and notifies; it can be reached from
	 * reload, a reply or the timeout.
	 */
	private void publishDistances() {
		if (pendingOrders == null) return;
		// Bumping the generation here makes late replies and the timeout for this batch do
		// nothing.
		generation++;
		if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
		timeoutTask = null;
		for (var order : pendingOrders) {
			// Orders still without an entry get the straight-line distance from the user's last
			// location, in metres.
			if (userLocation != null && !pendingDistances.containsKey(order)) {
				var target = new Location("");
				target.setLatitude(order.getLat());
				target.setLongitude(order.getLon());
				pendingDistances.put(order, (double) userLocation.distanceTo(target));
			}
		}
		orders.clear();
		orders.addAll(pendingOrders);
		// The collected map becomes the displayed one; its pending reference is cleared next so
		// later writes cannot reach it.
		distances = pendingDistances;
		pendingOrders = null;
		pendingDistances = null;
		sortOrders();
		notifyDataSetChanged();
	}

	/**
	 * Copies the given list; null is treated as an empty list.
	 */
	public void setOrders(List orders) {
		pendingOrders = new ArrayList<>();
		if (orders != null) pendingOrders.addAll(orders);
		reload();
	}

	public void setService(SkatServiceBinder2 service) {
		remoteService = service;
		try {
			// The service's answer for this name decides whether home orders count as visible.
			homeOverride = service != null
				&& service.isNameTaken("home.override");
		} catch (RemoteException e) {
			homeOverride = false;
		}
		// With no batch pending, the shown orders are queued again so that distances and
		// visibility are recomputed for the new service.
		if (pendingOrders == null) pendingOrders = new ArrayList<>(orders);
		reload();
	}

	/**
	 * Reads the whole asset with one read sized by available(); on an I/O or JSON error the empty
	 * map is kept.
	 */
	public void loadIconGlyphs() {
		this.iconGlyphs = new HashMap();
		try {
			InputStream stream = context.getAssets()
				.open("fonts/fontawesome.json");
			var buffer = new byte[stream.available()];
			var result = stream.read(buffer);
			stream.close();
			// read returns -1 only at end of stream; in that case the map stays empty.
			if (result > -1)
				iconGlyphs = ParcelableJsonObject.toMap(
					new JSONObject(new String(buffer,
						StandardCharsets.UTF_8)));
		} catch (IOException | JSONException out) {
			out.printStackTrace();
		}
	}

	/**
	 * Example: textSize 14 with a 1.5 large ratio gives 21 for the source text.
	 */
	public void applyTextSizes(ItemViewHolder holder) {
		holder.sourceText.setTextSize(this.textSize * largeFontScale);
		holder.destinationText.setTextSize(this.textSize * increasedFontScale);
		holder.distanceText.setTextSize(this.textSize);
		holder.commentText.setTextSize(this.textSize);
		holder.nameText.setTextSize(this.textSize);
		holder.serviceText.setTextSize(this.textSize);
		holder.amountText.setTextSize(this.textSize * increasedFontScale);
		holder.approximateAmountText.setTextSize(this.textSize * increasedFontScale);
		holder.regTimeText.setTextSize(this.textSize);
		holder.unavailableText.setTextSize(this.textSize);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Two view types keep recycled views apart, so a separator's convertView is always a
		// separator view.
		if (isSeparatorPosition(position)) {
			if (convertView == null)
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_free_orders_separator, parent, false);
			((TextView) convertView).setTextSize(this.textSize);
			return convertView;
		}
		// getItem already shifts positions past the separator to list indexes.
		return getOrderView((FreeOrder) getItem(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSeparatorPosition(position) ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Tells the list that disabled rows exist only when a separator is shown.
		return !hasSeparator();
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSeparatorPosition(position);
	}

	@Override
	public int getCount() {
		// One extra row for the separator; with no orders there is no separator, so the count is
		// 0.
		return orders.size() + (hasSeparator() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		if (isSeparatorPosition(position)) return null;
		// Rows after the separator map one index back, e.g. row 4 gives orders.get(3) when the
		// separator is row 3.
		return orders.get(hasSeparator()
			&& position > separatorPosition ? position - 1 : position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getOrderView(FreeOrder order, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// Inflates a new row and stores its holder as the tag; a recycled row reuses the holder
		// from its tag.
		if (convertView == null) {
			convertView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.item_free_order, parent, false);

			holder = this.createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		if (holder != null) {
			this.bindOrder(holder, order);
			this.applyColors(holder, convertView, order);
			this.applyTextSizes(holder);
		}

		// Orders where both isAvailable() and isHome() are false are dimmed to half
		// opacity.
		convertView.setAlpha(!order.isAvailable()
			&& !order.isHome() ? 0.5F : 1.0F);

		return convertView;
	}
	/**
	 * Caches a row's child views so that binding does not repeat findViewById on each call.
	 */
	static class ItemViewHolder {
		TextView sourceText;
		TextView destinationText;
		Icon counterPartyIcon;
		Icon abandonedIcon;
		TextView nameText;
		TextView serviceText;
		ViewGroup extrasContainer;
		TextView amountText;
		TextView approximateAmountText;
		TextView distanceText;
		View distanceProgress;
		TextView regTimeText;
		TextView commentText;
		TextView unavailableText;
		View unavailableRow;
		View homeStripe;
		ImageView homeImage;
	}

	/**
	 * Orders by rounded distance field ascending, with a zero distance treated as the farthest.
	 */
	public static class OrderRankComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareOrders((FreeOrder) o1, (FreeOrder) o2);
		}

		public int compareOrders(FreeOrder order1, FreeOrder order2) {
			// Example: 1500.4 rounds to 1500 and 0 becomes 999,999,999, so the order at 1500 comes
			// first.
			var distance1 = Math.round(order1.dist);
			if (distance1 == 0) distance1 = 999_999_999;

			var distance2 = Math.round(order2.dist);
			if (distance2 == 0) distance2 = 999_999_999;

			return distance1 - distance2;
		}
	}
	/**
	 * Distance result paired with the user location it was measured from, used for the radius
	 * check in reload.
	 */
	private static class CachedDistance {
		final Location location;
		final double distance;
		CachedDistance(Location location, double distance) {
			this.location = location;
			this.distance = distance;
		}
	}
}
