/*
 * Draws an order's route as a vertical list of place names and addresses, with a connecting line,
 * a ring at each stop and an optional marker for the current position. One method, renderRoute,
 * serves both passes: onMeasure calls it without a canvas, so the inner TextPainter only measures
 * wrapped lines and sets contentBounds; onDraw calls it with a canvas, so it paints and records
 * the ring centres in routePoints. setOrder and setPosition clear contentBounds, which forces the
 * next measure to rerun the layout. nearestPlace maps a point in view coordinates, such as
 * touchPoint, back to one of the order's places using the routePoints from the last draw.
 */
package su.zenlebex.client.ui.widgets.route;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.support.Logger;
import support.StringUtils;
import app.support.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.util.GeoPoint;
import su.zenlebex.client.util.Point;

/**
 * Отображает маршрут в виде текста
 */
public class TextRouteView extends View implements RouteModel {

	private Context context;
	/**
	 * Starts non-null, so the position marker logic can run before setPosition is ever called;
	 * setPosition with a null coordinate clears it.
	 */
	private GeoPoint position = new GeoPoint(53.273735, 56.8681171);
	/**
	 * Starts null and is dereferenced by onDraw and renderRoute, so setOrder must be called before
	 * the view is measured or drawn, except in edit mode where initPaints loads a sample order.
	 */
	private Order order = null;
	/**
	 * Ring centres from the last draw, in route order, with index 0 being the origin; only the
	 * drawing pass replaces this list, and nearestPlace reads it.
	 */
	private List routePoints = new ArrayList();
	public Point touchPoint = new Point();
	/**
	 * Gates the position marker; setShowPosition does not invalidate the view, so a change shows
	 * only on the next draw.
	 */
	private boolean showPosition = false;
	/**
	 * Union of the text rectangles from the last renderRoute; null means onMeasure must recompute
	 * the layout.
	 */
	Rect contentBounds = null;
	/**
	 * Measure spec from the last layout pass; onMeasure reruns renderRoute only when one of these
	 * differs or contentBounds is null.
	 */
	Integer lastWidthMode = null;
	Integer lastWidthSize = null;
	Integer lastHeightMode = null;
	Integer lastHeightSize = null;

	/**
	 * Note paints draw names and base paints draw addresses; the large sizes are used for the
	 * origin, and largeBasePaint also draws the line and the rings.
	 */
	Paint largeBasePaint;
	Paint largeNotePaint;
	Paint basePaint;
	Paint notePaint;

	public TextRouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	private void drawRoute(Canvas canvas) {
		renderRoute(canvas, null, null);
	}

	/**
	 * Measures the route text and, when a canvas is given, draws it.
	 */
	private void renderRoute(Canvas canvas, Integer width, Integer height) {
		// Without an origin it returns before touching contentBounds, so after resetLayout
		// onMeasure reports a wrapped size of zero.
		if (!this.order.hasFrom()) {
			return;
		}
		// True for the measuring pass, where each TextPainter only measures and nothing is painted
		// or stored.
		boolean flag = canvas == null;
		// Null means the measure spec was UNSPECIFIED or the call came from onDraw, so the view's
		// current size is used.
		if (width == null) {
			width = getWidth();
		}
		if (height == null) {
			height = getHeight();
		}
		TextPainter p1 = new TextPainter(canvas, largeNotePaint);
		TextPainter p2 = new TextPainter(canvas, largeBasePaint);
		TextPainter p3 = new TextPainter(canvas, notePaint);
		TextPainter p4 = new TextPainter(canvas, basePaint);
		// All geometry scales with the large note line height; for a line height of 40 px, ringR
		// is 10, littleRingR 6, leftMargin round(10 + 20) = 30, topMargin 10 and paraMargin 14.
		float ringR = (float) p1.getLineHeight() * 0.25f;
		float littleRingR = (float) p1.getLineHeight() * 0.15f;
		int leftMargin = Math.round(ringR + (float) p1.getLineHeight() * 0.5f);
		int topMargin = Math.round(ringR);
		int paraMargin = Math.round((float) p1.getLineHeight() * 0.35f);
		// A zero size, as before the first layout, lifts the wrap and height limit by using
		// Integer.MAX_VALUE; otherwise text runs from leftMargin to width minus leftMargin, so a
		// 300 px view with a 30 px margin wraps at 240 px.
		int boundsRight = width == 0 ? 0x7fffffff : width - leftMargin;
		int boundsBottom = height == 0 ? 0x7fffffff : height;
		Rect bounds = new Rect(leftMargin, 0, boundsRight, boundsBottom);
		List points = new ArrayList();
		contentBounds = new Rect(0, 0, leftMargin, 0);
		Place from = this.order.getFrom();
		// Each ring centre sits at x = topMargin, so a ring of radius ringR reaches the left edge,
		// and half a line height below the top of its place's first text line.
		points.add(new Point(topMargin, bounds.top + Math.round((float) p1.getLineHeight() * 0.5f)));
		if (!StringUtils.isEmpty(from.getName())) {
			Rect fromNameBounds = p1.drawText(from.getName(), bounds, true, flag);
			contentBounds.union(fromNameBounds);
			// Each block moves the top of the free area down to the bottom of everything laid out
			// so far, which stacks the blocks.
			bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
		}
		if (!StringUtils.isEmpty(from.toString())) {
			Rect fromAddressBounds = p2.drawText(from.formatAddress(getContext()), bounds, true, flag);
			contentBounds.union(fromAddressBounds);
			bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
		} else if (StringUtils.isEmpty(from.getName())) {
			String address = getContext().getString(R.string.point_has_coordinates_only);
			Rect fromHintBounds = p2.drawText(address, bounds, true, flag);
			contentBounds.union(fromHintBounds);
			bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
		}
		// paraMargin separates the origin block from the first stop.
		bounds.set(bounds.left, bounds.top + paraMargin, bounds.right, bounds.bottom);
		List waypoints = this.order.getWaypoints();
		if (waypoints != null && waypoints.size() > 0) {
			for (int idx = 0; idx < waypoints.size(); ++idx) {
				Place stop = (Place) waypoints.get(idx);
				// A waypoint with neither a name nor an address gets no ring and no text; the same
				// test is used again below when building places.
				if (!StringUtils.isEmpty(stop.getName()) || !StringUtils.isEmpty(stop.toString())) {
					points.add(new Point(topMargin, bounds.top + Math.round((float) p3.getLineHeight() * 0.5f)));
				}
				if (!StringUtils.isEmpty(stop.getName())) {
					Rect stopNameBounds = p3.drawText(stop.getName(), bounds, true, flag);
					contentBounds.union(stopNameBounds);
					bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
				}
				if (!StringUtils.isEmpty(stop.toString())) {
					Rect stopAddressBounds = p4.drawText(stop.formatAddress(getContext()), bounds, true, flag);
					contentBounds.union(stopAddressBounds);
					bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
				}
				if (!StringUtils.isEmpty(stop.getName()) || !StringUtils.isEmpty(stop.toString())) {
					bounds.set(bounds.left, bounds.top + paraMargin, bounds.right, bounds.bottom);
				}
			}
		}
		if (this.order.hasDestination()) {
			Place dest = this.order.getDestination();
			// The destination gets a ring whenever hasDestination holds, even with no name or
			// address, in which case the coordinates-only hint is drawn.
			points.add(new Point(topMargin, bounds.top + Math.round((float) p3.getLineHeight() * 0.5f)));
			if (!StringUtils.isEmpty(dest.getName())) {
				Rect destNameBounds = p3.drawText(dest.getName(), bounds, true, flag);
				contentBounds.union(destNameBounds);
				bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
			}
			if (!StringUtils.isEmpty(dest.toString())) {
				Rect destAddressBounds = p4.drawText(dest.formatAddress(getContext()), bounds, true, flag);
				contentBounds.union(destAddressBounds);
				bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
			} else if (StringUtils.isEmpty(dest.getName())) {
				String coordStr = getContext().getString(R.string.point_has_coordinates_only);
				Rect destHintBounds = p2.drawText(coordStr, bounds, true, flag);
				contentBounds.union(destHintBounds);
				bounds.set(bounds.left, contentBounds.bottom, bounds.right, bounds.bottom);
			}
		}
		// Only the drawing pass paints the line, rings and marker and publishes the points.
		if (flag == false) {
			if (points.size() > 1) {
				Point firstPoint = (Point) points.get(0);
				Point lastPoint = (Point) points.get(points.size() - 1);
				// The same segment is drawn at x - 1, x and x + 1, giving a line three pixels wide
				// from the origin ring to the last ring.
				canvas.drawLine((float) firstPoint.x, (float) firstPoint.y, (float) lastPoint.x, (float) lastPoint.y, largeBasePaint);
				canvas.drawLine((float) (firstPoint.x - 1), (float) firstPoint.y, (float) (lastPoint.x - 1), (float) lastPoint.y, largeBasePaint);
				canvas.drawLine((float) (firstPoint.x + 1), (float) firstPoint.y, (float) (lastPoint.x + 1), (float) lastPoint.y, largeBasePaint);
				canvas.drawCircle((float) firstPoint.x, (float) firstPoint.y, ringR, largeBasePaint);
				// The origin gets the large ring and every later point a small one; the origin
				// point is put back at index 0 after the rings.
				points.remove(0);
				Iterator pointIt = points.iterator();
				for (; pointIt.hasNext(); ) {
					Point wp = (Point) pointIt.next();
					canvas.drawCircle((float) wp.x, (float) wp.y, littleRingR, largeBasePaint);
				}
				points.add(0, firstPoint);
				if (position != null) {
					// Built in route order with the waypoint test used for points, and its indexes
					// are then used to pick rings from points.
					List places = new ArrayList();
					if (this.order.getFrom() != null) {
						places.add(this.order.getFrom());
					}
					if (waypoints != null && waypoints.size() > 0) {
						for (Iterator placeIt = waypoints.iterator(); placeIt.hasNext(); ) {
							Place itPlace = (Place) placeIt.next();
							if (itPlace != null && (!StringUtils.isEmpty(itPlace.toString()) || !StringUtils.isEmpty(itPlace.getName()))) {
								places.add(itPlace);
							}
						}
					}
					if (this.order.getDestination() != null && (!StringUtils.isEmpty(this.order.getDestination().toString()) || !StringUtils.isEmpty(this.order.getDestination().getName()))) {
						places.add(this.order.getDestination());
					}
					if (places.size() > 1 && position != null) {
						List sortedPlaces = new ArrayList(places);
						// Ranks places by squared distance to the position, nearest first; the
						// squared values also feed the percentage below.
						Collections.sort(sortedPlaces, new Comparator<Place>() {
							@Override
							public int compare(Place p1, Place p2) {
								double dist1 = p1.distanceSquaredTo(position);
								double dist2 = p2.distanceSquaredTo(position);
								if (dist1 == dist2) {
									return 0;
								} else if (dist1 < dist2) {
									return -1;
								} else {
									return 1;
								}
							}
						});
						Place primaryPlace = (Place) sortedPlaces.get(0);
						int primaryIdx = places.indexOf(primaryPlace);
						// The secondary place is the route neighbour of the nearest place that
						// ranks closer to the position; with only a following neighbour it is that
						// one, and with only a preceding one it stays the second nearest overall.
						int prevSortedIdx = -1;
						if (primaryIdx > 0) {
							prevSortedIdx = sortedPlaces.indexOf(places.get(primaryIdx - 1));
						}
						int nextSortedIdx = -1;
						if (primaryIdx < places.size() - 1) {
							nextSortedIdx = sortedPlaces.indexOf(places.get(primaryIdx + 1));
						}
						Place secondaryPlace = (Place) sortedPlaces.get(1);
						if ((prevSortedIdx != -1) && (nextSortedIdx != -1)) {
							secondaryPlace = (Place) sortedPlaces.get(Math.min(prevSortedIdx, nextSortedIdx));
						} else if ((prevSortedIdx == -1) && (nextSortedIdx != -1)) {
							secondaryPlace = (Place) sortedPlaces.get(nextSortedIdx);
						}
						int primaryPlaceIdx = places.indexOf(primaryPlace);
						Point ap1 = null;
						if (primaryPlaceIdx > -1) {
							ap1 = (Point) points.get(primaryPlaceIdx);
						}
						if (showPosition && (ap1 != null)) {
							double closestDist = primaryPlace.distanceSquaredTo(position);
							Logger.log("TextRouteView", "Distance to closest place " + closestDist);
							if (secondaryPlace != null) {
								double secondDist = secondaryPlace.distanceSquaredTo(position);
								Logger.log("TextRouteView", "Distance to second closest place " + secondDist);
								Logger.log("TextRouteView", "Closest place is " + ((Place) places.get(primaryPlaceIdx)).toString());
								int secondaryPlaceIdx = places.indexOf(secondaryPlace);
								if (secondaryPlaceIdx != -1) {
									Logger.log("TextRouteView", "Second closest place is " + ((Place) places.get(secondaryPlaceIdx)).toString());
									Point ap2 = (Point) points.get(secondaryPlaceIdx);
									// The marker sits between the two rings at the share of
									// squared distance: closestDist 1 and secondDist 3 give 25
									// percent, so with rings at y 100 and 180 the offset is
									// round(25 * 80 / 100) = 20 and the marker is drawn at y 120.
									double percent = closestDist * 100.0D / (secondDist + closestDist);
									Logger.log("TextRouteView", "Distance in percent from closest place " + percent + "%");
									int offsetY = (int) Math.round(percent * ((double) (ap2.y - ap1.y)) / 100.0D);
									canvas.drawCircle((float) ap1.x, (float) (ap1.y + offsetY), littleRingR, largeNotePaint);
								} else {
									Logger.log("TextRouteView", "Second closest place does not exists");
								}
							} else {
								canvas.drawCircle((float) ap1.x, (float) ap1.y, littleRingR, largeNotePaint);
							}
						}
					}
				}
			} else if (points.size() > 0) {
				Point singlePoint = (Point) points.get(0);
				canvas.drawCircle((float) singlePoint.x, (float) singlePoint.y, ringR, largeBasePaint);
			}
			// nearestPlace reads these, so it finds nothing until the view has been drawn.
			routePoints = points;
		}
	}

	/**
	 * Sizes and colours come from theme attributes; the large and base pairs differ only in text
	 * size, and the base and note pairs only in colour.
	 */
	private void initPaints() {
		largeBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		largeBasePaint.setColor(ThemeUtils.resolveColor(getContext(), R.attr.baseFontColor));
		largeBasePaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.largeFontSize));
		largeNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		largeNotePaint.setColor(ThemeUtils.resolveColor(getContext(), R.attr.noteFontColor, true));
		largeNotePaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.largeFontSize));
		basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		basePaint.setColor(ThemeUtils.resolveColor(getContext(), R.attr.baseFontColor));
		basePaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.baseFontSize));
		notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		notePaint.setColor(ThemeUtils.resolveColor(getContext(), R.attr.noteFontColor, true));
		notePaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.baseFontSize));
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_DOWN the point is kept for nearestPlace, and returning false
				// lets click handling go on.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchPoint.set((int) event.getX(), (int) event.getY());
				}
				return false;
			}
		});
		// In the layout editor a sample order is loaded, so the preview has content and order is
		// not null.
		if (isInEditMode()) {
			loadSampleOrder();
		}
	}

	@Override
	public void setPosition(Double longitude, Double latitude, Double altitude) {
		if ((longitude != null) && (latitude != null)) {
			if (position == null) {
				position = new GeoPoint(latitude.doubleValue(), longitude.doubleValue(), altitude.doubleValue());
			} else {
				position.set(latitude, longitude, altitude);
			}
		} else {
			position = null;
		}
		resetLayout();
	}

	@Override
	public void resetLayout() {
		// Clearing contentBounds makes onMeasure recompute even with an unchanged spec;
		// requestLayout triggers that measure and invalidate the redraw.
		contentBounds = null;
		invalidate();
		requestLayout();
	}

	/**
	 * Finds the ring nearest to a point in view coordinates and maps its index to a place: 0 is
	 * the origin, 1 up to the waypoint count is a waypoint, anything later is the destination.
	 * Returns null before the first draw, or when the nearest ring is 1000 or more away by
	 * Point.distanceTo.
	 */
	public Place nearestPlace(Point p) {
		if ((routePoints != null) && (routePoints.size() != 0)) {
			// Sorting a copy keeps routePoints in route order for the indexOf below.
			List sortedPoints = new ArrayList(routePoints);
			Collections.sort(sortedPoints, new Comparator<Point>() {
				@Override
				public int compare(Point p1, Point p2) {
					if (p1.distanceTo(p) < p2.distanceTo(p)) {
						return -1;
					}
					return 1;
				}
			});
			Point nearestPlaceCordinate = (Point) sortedPoints.get(0);
			double distance = p.distanceTo(nearestPlaceCordinate);
			if (distance < 1000.0D) {
				int placeIdx = routePoints.indexOf(nearestPlaceCordinate);
				if (placeIdx == 0) {
					return this.order.getFrom();
				} else if ((this.order.hasWaypoints()) && (placeIdx <= this.order.getWaypoints().size())) {
					return (Place) this.order.getWaypoints().get(placeIdx - 1);
				} else {
					return this.order.getDestination();
				}
			}
		}
		return null;
	}

	public Order getOrder() {
		return order;
	}

	@Override
	public GeoPoint getPosition() {
		return position;
	}

	protected int getThemeId() {
		// In edit mode a fixed style is used instead of the one ThemeUtils reports.
		if (isInEditMode()) {
			return R.style.SkatTheme_Default;
		}
		return ThemeUtils.getThemeId(getContext());
	}

	/**
	 * Builds an order with an origin, three waypoints and a destination, where two waypoints have
	 * no name, so previews show stops both with a name and with an address only; setOrder then
	 * resets the layout.
	 */
	public void loadSampleOrder() {
		Order sampleOrder = new Order();
		Place origin = new Place(Double.valueOf(52.39555D), Double.valueOf(55.748767D));
		origin.setName("Музей экологии и охраны природы");
		origin.setStreet("Шамиля Усманова");
		origin.setHouse("31/13");
		sampleOrder.setOrigin(origin);
		Place destination = new Place(Double.valueOf(52.429633D), Double.valueOf(55.740521D));
		destination.setName("Электротехника в быту");
		destination.setStreet("Холмогорова");
		destination.setHouse("70");
		sampleOrder.setDestination(destination);
		List order_waypoints = new ArrayList();
		Place place1 = new Place(Double.valueOf(53.213089D), Double.valueOf(56.872344D));
		place1.setStreet("Майская");
		place1.setHouse("15");
		order_waypoints.add(place1);
		Place place2 = new Place(Double.valueOf(52.416501D), Double.valueOf(55.731484D));
		place2.setName("Велик");
		place2.setStreet("Орджоникидзе");
		place2.setHouse("22");
		order_waypoints.add(place2);
		Place place3 = new Place(Double.valueOf(53.200055D), Double.valueOf(56.851623D));
		place3.setStreet("Оружейника Драгунова");
		place3.setHouse("68");
		order_waypoints.add(place3);
		sampleOrder.setWaypoints(order_waypoints);
		setOrder(sampleOrder);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (order.hasFrom() == false) {
			return;
		}
		drawRoute(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// The layout reruns only when it was cleared or the spec changed, because renderRoute
		// wraps text to the width on offer.
		if ((contentBounds == null)
				|| (lastWidthMode == null) || (lastWidthSize == null) || (lastHeightMode == null) || (lastHeightSize == null) || (lastWidthMode.intValue() != widthMode) || (lastWidthSize.intValue() != widthSize) || (lastHeightMode.intValue() != heightMode) || (lastHeightSize.intValue() != heightSize)) {
			Integer passWidth = null;
			Integer passHeight = null;
			// UNSPECIFIED passes null, so renderRoute falls back to the current size, which is
			// zero, and therefore unlimited, until the view has been laid out.
			if ((widthMode == MeasureSpec.EXACTLY) || (widthMode == MeasureSpec.AT_MOST)) {
				passWidth = Integer.valueOf(widthSize);
			}
			if ((heightMode == MeasureSpec.EXACTLY) || (heightMode == MeasureSpec.AT_MOST)) {
				passHeight = Integer.valueOf(heightSize);
			}
			renderRoute(null, passWidth, passHeight);
			lastWidthMode = widthMode;
			lastWidthSize = widthSize;
			lastHeightMode = heightMode;
			lastHeightSize = heightSize;
		}
		int desiredWidth = 0;
		int desiredHeight = 0;
		if (contentBounds != null) {
			// Adding the left edge to the right edge leaves as much room after the content as
			// before it; for content from x 30 to 200 the desired width is 230, and height works
			// the same way.
			desiredWidth = contentBounds.left + contentBounds.right;
			desiredHeight = contentBounds.top + contentBounds.bottom;
		}
		// EXACTLY keeps the offered size, AT_MOST caps the content size at it, and UNSPECIFIED
		// takes the content size.
		if (widthMode != MeasureSpec.EXACTLY) {
			if (widthMode == MeasureSpec.AT_MOST) {
				widthSize = Math.min(widthSize, desiredWidth);
			} else {
				widthSize = desiredWidth;
			}
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			if (heightMode == MeasureSpec.AT_MOST) {
				heightSize = Math.min(heightSize, desiredHeight);
			} else {
				heightSize = desiredHeight;
			}
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public void setOrder(Order order) {
		this.order = order;
		resetLayout();
	}

	public void setShowPosition(boolean flag) {
		showPosition = flag;
	}

	/**
	 * Draws or measures word-wrapped text with one paint.
	 */
	private class TextPainter {

		/**
		 * renderRoute pairs a null canvas with measureOnly true, so drawTextLine never paints on a
		 * null canvas.
		 */
		public TextPainter(Canvas canvas, Paint paint) {
			this.canvas = canvas;
			this.paint = paint;
		}

		/**
		 * Greedy word wrap: words split on runs of whitespace are joined with single spaces while
		 * the line fits maxWidth, and a word that would overflow starts a new line. With "a b c"
		 * and room only for "a b", the result is ["a b", "c"]. Empty input and single words come
		 * back unsplit, even when wider than maxWidth.
		 */
		private List splitLines(String s, int maxWidth) {
			List lines = new ArrayList();
			if (StringUtils.isEmpty(s)) {
				lines.add(s);
				return lines;
			}
			String[] tokens = s.split("\\s+");
			if (tokens.length < 2) {
				lines.add(s);
				return lines;
			}
			String nextToken = tokens[0];
			String res = "";
			boolean flag = false;
			for (int idx = 1; idx < tokens.length; ++idx) {
				res = nextToken + " " + tokens[idx];
				if (measureWidth(res) > maxWidth) {
					lines.add(nextToken);
					nextToken = tokens[idx];
					flag = true;
				} else {
					nextToken = res;
					flag = false;
				}
			}
			// When the last word fitted, res equals nextToken; otherwise the last word alone is
			// still pending and is added here.
			if (flag == false) {
				lines.add(res);
			} else {
				lines.add(nextToken);
			}
			return lines;
		}

		private Rect drawTextLine(String s, int x, int y, boolean measureOnly) {
			int lineHeight = getLineHeight();
			// The baseline sits three quarters of a line below the top, which is 30 px down for a
			// 40 px line.
			int baseLine = y + Math.round((float) lineHeight * 0.75F);
			if (measureOnly == false) {
				canvas.drawText(s, (float) x, (float) baseLine, paint);
			}
			// The rectangle covers the measured text width and one full line height, whether or
			// not anything was drawn.
			return new Rect(x, y, x + measureWidth(s), y + lineHeight);
		}

		private int measureWidth(String s) {
			return Math.round(paint.measureText(s));
		}

		public int getLineHeight() {
			// getFontMetricsInt(null) gives the font's recommended line spacing in pixels, and 5
			// px are added as extra leading.
			return Math.round(paint.getFontMetricsInt(null) + 5.0f);
		}

		/**
		 * Lays lines out downward from the top-left of bounds, wraps them to bounds.width() and
		 * returns the union of their rectangles. An empty first line gives an empty rectangle at
		 * the top-left corner, and with limitWidth false only the first line is laid out.
		 */
		public Rect drawText(String text, Rect bounds, boolean limitWidth, boolean measureOnly) {
			List strs = splitLines(text, bounds.width());
			if (StringUtils.isEmpty((String) strs.get(0))) {
				return new Rect(bounds.left, bounds.top, bounds.left, bounds.top);
			}
			java.lang.String firstString = (java.lang.String) strs.get(0);
			android.graphics.Rect textBounds = drawTextLine(firstString, bounds.left, bounds.top, measureOnly);
			int lineHeight = getLineHeight();
			if (!limitWidth) {
				return textBounds;
			}
			int strCount = 1;
			while (strCount < strs.size()) {
				// An empty line ends the block early.
				if (StringUtils.isEmpty((java.lang.String) strs.get(strCount))) {
					return textBounds;
				}
				// The second line starts one line height below the top and each later line a
				// further line height down, so the line at index n sits at top + n * lineHeight.
				textBounds.union(drawTextLine((java.lang.String) strs.get(strCount), bounds.left, bounds.top + lineHeight, measureOnly));
				lineHeight = lineHeight + getLineHeight();
				if (strs.size() <= ++strCount) {
					return textBounds;
				}
			}
			return textBounds;
		}

		private android.graphics.Canvas canvas;
		private android.graphics.Paint paint;
	}
}
