/*
 * Shows a route as a vertical list of stops: the start place, any waypoints, then the end place,
 * with dots on the left joined by a line. Setters compare new stops with the current ones and call
 * invalidateRoute only on a real change, which clears the cached bounds. onMeasure then runs
 * layoutAndDraw with no canvas to compute bounds, and onDraw runs it again with the canvas to
 * paint text and dots. The inner TextBlock class wraps each string to the available width and
 * reports the rectangle it covered. Paints and sizes are read from the theme once, in the
 * constructor.
 */
package su.zenlebex.client.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.zenlebex.client.R;
import support.StringUtils;
import su.zenlebex.client.model.Place;

public class PointsView extends View {
	/**
	 * Kept to read the theme preference and styled attributes when the paints are built.
	 */
	private Context context;

	Paint largePaint;
	Paint largeNotePaint;

	Paint basePaint;
	Paint noteBasePaint;

	private Place src = null;
	private Place dst = null;
	private List<Place> waypoints = new ArrayList<Place>();

	/**
	 * Cached union of every text rectangle from the last layout; null means layout must be
	 * recomputed in onMeasure.
	 */
	Rect bounds = null;

	public PointsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initPaints();
	}

	// Тема
	protected int getThemeId() {
		// An unknown preference value, or edit mode in the layout preview, falls back to the
		// default theme.
		int res = R.style.SkatTheme_Default;
		if (this.isInEditMode())
			return res;

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);

		String theme = sharedPref.getString("theme", "dark");
		switch (theme) {
		case "light":
			res = R.style.SkatTheme_Light;
			break;
		case "contrast":
			res = R.style.SkatTheme_Contrast;
			break;
		}
		return res;
	}

	private float readDimension(int resId) {
		float result = (float) 0.0;
		int[] attrs = { resId };
		// The dimension is read from the theme chosen in the preferences, not from the view's
		// attributes; a missing attribute yields 0.
		TypedArray ta = context.obtainStyledAttributes(getThemeId(), attrs);
		result = ta.getDimension(0, (float) 0.0);
		ta.recycle();
		return result;
	}

	private int readColor(int resId) {
		return readColorOrDefault(resId, false);
	}

	private int readColorOrDefault(int resId, boolean default_) {
		int result = 0;
		int[] attrs = { resId };
		TypedArray ta = context.obtainStyledAttributes(getThemeId(), attrs);
		result = ta.getColor(0, (int) 0);
		ta.recycle();

		// A result of 0 means the attribute is missing or set to transparent black; either way the
		// default theme's color is used instead.
		if (default_ && result == 0) {
			ta = context.obtainStyledAttributes(R.style.SkatTheme_Default,
					attrs);
			result = ta.getColor(0, (int) 0);
			ta.recycle();
		}

		return result;
	}

	private boolean placesEqual(Place x, Place y) {
		// Two nulls count as equal and one null as different; otherwise name, house, entrance and
		// street must all match.
		boolean not_equal = false;
		if (x == null || y == null) {
			if (x == null && y == null) {
				not_equal = false;
			} else {
				not_equal = true;
			}
		} else {
			not_equal = !StringUtils.equals(x.getName(), y.getName());
			not_equal = not_equal || !StringUtils.equals(x.getHouse(), y.getHouse());
			not_equal = not_equal || !StringUtils.equals(x.data.entrance, y.data.entrance);
			not_equal = not_equal || !StringUtils.equals(x.getStreet(), y.getStreet());
		}
		return !not_equal;
	}

	public Place getSrc() {
		return src;
	}

	public Place getDst() {
		return dst;
	}

	// Точки маршрута
	public void setSrc(Place src) {
		// Skipping equal places avoids a needless redraw and relayout.
		if (placesEqual(this.src, src))
			return;
		this.src = src;
		invalidateRoute();
	}

	public void setSrcPlace(String name, String address) {
		// Passing both values as null clears the start point.
		if (name == null && address == null) {
			if (this.src != null) {
				this.src = null;
				invalidateRoute();
			}
			return;
		}

		boolean not_equal = false;
		if (this.src != null) {
			not_equal = !StringUtils.equals(this.src.getName(), name);
			not_equal = not_equal
					|| !StringUtils.equals(this.src.getStreet(), address);
		} else {
			if (name != null || address != null) {
				not_equal = true;
			} else
				not_equal = false;
		}

		if (not_equal) {
			// A fresh Place is built holding only name and street, so other fields of the old
			// start point are dropped.
			this.src = new Place();
			this.src.setName(name);
			this.src.setStreet(address);
			invalidateRoute();
		}
	}

	public void setDst(Place dst) {
		if (placesEqual(this.dst, dst))
			return;
		this.dst = dst;
		invalidateRoute();
	}

	public void setDstPlace(String name, String address) {
		// Mirrors setSrcPlace for the end point.
		if (name == null && address == null) {
			if (this.dst != null) {
				this.dst = null;
				invalidateRoute();
			}
			return;
		}

		boolean not_equal = false;
		if (this.dst != null) {
			not_equal = !StringUtils.equals(this.dst.getName(), name);
			not_equal = not_equal
					|| !StringUtils.equals(this.dst.getStreet(), address);
		} else {
			if (name != null || address != null) {
				not_equal = true;
			} else
				not_equal = false;
		}

		if (not_equal) {
			this.dst = new Place();
			this.dst.setName(name);
			this.dst.setStreet(address);
			invalidateRoute();
		}
	}

	public void clearWaypoints() {
		waypoints.clear();
		invalidateRoute();
	}

	public void setWaypoints(List<Place> waypoints) {
		// A null list clears the waypoints but invalidates only if there were some.
		if (waypoints == null && this.waypoints != null
				&& this.waypoints.size() > 0) {
			this.waypoints.clear();
			invalidateRoute();
		}
		if (waypoints == null) {
			return;
		}
		boolean not_equal = false;
		// Waypoints are compared in order by name and street only; a change in any other field is
		// not detected.
		if (waypoints.size() == this.waypoints.size()) {
			for (int i = 0; i < waypoints.size(); i++) {
				Place old = this.waypoints.get(i);
				Place new_wp = waypoints.get(i);
				if (!(StringUtils.equals(old.getName(),
						new_wp.getName()) && StringUtils.equals(old.getStreet(), new_wp.getStreet()))) {
					not_equal = true;
					break;
				}
			}
		} else {
			not_equal = true;
		}
		if (not_equal) {
			this.waypoints.clear();
			// Elements are copied into this view's own list, so later changes to the caller's list
			// do not alter the route.
			this.waypoints.addAll(waypoints);
			invalidateRoute();
		}
	}

	public void addWaypoint(String name) {
		addWaypointPair(name, null);
	}

	public void addWaypointPair(String name, String address) {
		Place wp = new Place();
		wp.setName(name);
		wp.setStreet(address);
		this.waypoints.add(wp);
		invalidateRoute();
	}

	/**
	 * Each call below invalidates separately, which only clears bounds again and requests another
	 * pass.
	 */
	public void clearRoute() {
		setSrc(null);
		setDst(null);
		clearWaypoints();
	}

	// Стили
	private void initPaints() {
		largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		largePaint.setColor(readColor(R.attr.baseFontColor));
		// Paints are built only here, from the constructor, so a later theme change takes effect
		// only in a new view.
		largePaint.setTextSize(readDimension(R.attr.largeFontSize) * 1);

		largeNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		largeNotePaint.setColor(readColorOrDefault(R.attr.noteFontColor, true));
		largeNotePaint.setTextSize(readDimension(R.attr.largeFontSize) * 1);

		basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		basePaint.setColor(readColor(R.attr.baseFontColor));
		basePaint.setTextSize(readDimension(R.attr.baseFontSize) * 1);

		noteBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		noteBasePaint.setColor(readColorOrDefault(R.attr.noteFontColor, true));
		noteBasePaint.setTextSize(readDimension(R.attr.baseFontSize) * 1);

		if (this.isInEditMode()) {
			setSrcPlace("Шамиля Усманова, 31/13", "Музей экологии и охраны природы");
			setDstPlace("Холмогорова, 70", "Электротехника в быту");
			addWaypoint("Майская, 15");
			addWaypointPair("Орджоникидзе, 22", "Велик");
			addWaypoint("Оружейника Драгунова, 68");
		}
	}

	private void drawRoute(Canvas canvas) {
		layoutAndDraw(canvas, null, null);
	}

	/**
	 * Lays out and, when canvas is not null, draws the route; with a null canvas it only measures
	 * into bounds. Null width or height means the current view size is used.
	 */
	private void layoutAndDraw(Canvas canvas, Integer width, Integer height) {
		if (src == null)
			return;

		final boolean measure_only = canvas == null;
		if (width == null)
			width = getWidth();
		if (height == null)
			height = getHeight();

		TextBlock note_largeTextBlock = new TextBlock(canvas, largeNotePaint);
		TextBlock largeTextBlock = new TextBlock(canvas, largePaint);
		TextBlock noteTextBlock = new TextBlock(canvas, noteBasePaint);
		TextBlock textBlock = new TextBlock(canvas, basePaint);

		// All spacing scales with the note line height. With a line height of 45, r = 11.25,
		// dot_dist = 6.75, y = 11, left = 34, x = 11 and y_spacing = 16.
		float r = note_largeTextBlock.lineHeight() * 0.25F;
		float dot_dist = note_largeTextBlock.lineHeight() * 0.15F;

		int y = Math.round(note_largeTextBlock.lineHeight() * 0.25F);
		int left = Math.round(note_largeTextBlock.lineHeight() * 0.5F + r), x = Math
				.round(r);
		int y_spacing = Math.round(note_largeTextBlock.lineHeight() * 0.35F);

		// A size of 0, as before the first layout, is treated as unbounded, so text is not
		// wrapped.
		if (width == 0)
			width = Integer.MAX_VALUE;
		if (height == 0)
			height = Integer.MAX_VALUE;
		// The text column runs from left to the given width, and each drawn line moves its top
		// edge down.
		Rect block = new Rect(left, y, width, height);
		List<Point> dots = new ArrayList<Point>();
		// An empty Rect is replaced by the first rectangle passed to union, so the first text
		// block sets the starting bounds.
		if (bounds == null)
			bounds = new Rect();

		// Начальная точка
		Place place = getSrc();
		if (!measure_only && !StringUtils.isEmpty(place.getStreet())
				|| !StringUtils.isEmpty(place.toString())) {
			dots.add(new Point(x, block.top
					+ Math.round(note_largeTextBlock.lineHeight() * 0.25F)));
		}
		if (!StringUtils.isEmpty(place.getStreet())) {
			Rect drawn = note_largeTextBlock.drawWrapped(place.getStreet(), block, true,
					measure_only);
			bounds.union(drawn);
			block.set(block.left, drawn.bottom, block.right, block.bottom);
		}
		if (!StringUtils.isEmpty(place.toString())) {
			Rect drawn = largeTextBlock.drawWrapped(place.toString(), block, true,
					measure_only);
			bounds.union(drawn);
			block.set(block.left, drawn.bottom, block.right, block.bottom);
		}
		if ((!StringUtils.isEmpty(place.getStreet()) || !StringUtils
				.isEmpty(place.toString()))) {
			// Adds a gap below a stop only if something was drawn for it.
			block.set(block.left, block.top + y_spacing, block.right,
					block.bottom);
		}

		// Путевые точки
		if (waypoints != null && waypoints.size() > 0) {
			for (int i = 0; i < waypoints.size(); ++i) {
				Place waypoint = waypoints.get(i);
				if (!measure_only && !StringUtils.isEmpty(waypoint.getStreet())
						|| !StringUtils.isEmpty(waypoint.toString())) {
					dots.add(new Point(x, block.top
							+ Math.round(noteTextBlock.lineHeight() * 0.25F)));
				}
				if (!StringUtils.isEmpty(waypoint.getStreet())) {
					Rect drawn = noteTextBlock.drawWrapped(waypoint.getStreet(), block, true,
							measure_only);
					bounds.union(drawn);
					block.set(block.left, drawn.bottom, block.right, block.bottom);
				}
				if (!StringUtils.isEmpty(waypoint.toString())) {
					Rect drawn = textBlock.drawWrapped(waypoint.toString(), block, true,
							measure_only);
					bounds.union(drawn);
					block.set(block.left, drawn.bottom, block.right, block.bottom);
				}
				if ((!StringUtils.isEmpty(waypoint.getStreet()) || !StringUtils
						.isEmpty(waypoint.toString()))) {
					block.set(block.left, block.top + y_spacing, block.right,
							block.bottom);
				}
			}
		}

		// Конечная точка
		if (dst != null) {
			place = getDst();
			if (!measure_only && !StringUtils.isEmpty(place.getStreet())
					|| !StringUtils.isEmpty(place.toString())) {
				dots.add(new Point(x, block.top
						+ Math.round(noteTextBlock.lineHeight() * 0.25F)));
			}
			if (!StringUtils.isEmpty(place.getStreet())) {
				Rect drawn = noteTextBlock.drawWrapped(place.getStreet(), block, true,
						measure_only);
				bounds.union(drawn);
				block.set(block.left, drawn.bottom, block.right, block.bottom);
			}
			if (!StringUtils.isEmpty(place.toString())) {
				Rect drawn = textBlock.drawWrapped(place.toString(), block, true,
						measure_only);
				bounds.union(drawn);
				block.set(block.left, drawn.bottom, block.right, block.bottom);
			}
		}

		// The dots exist only for drawing; measuring needs just bounds.
		if (!measure_only) {
			if (dots.size() > 1) {
				// Звенья маршрута
				Point first = dots.get(0);
				Point last = dots.get(dots.size() - 1);
				// The three lines one pixel apart give a line three pixels wide from the first dot
				// to the last.
				canvas.drawLine(first.x, first.y, last.x, last.y, largePaint);
				canvas.drawLine(first.x - 1, first.y, last.x - 1, last.y, largePaint);
				canvas.drawLine(first.x + 1, first.y, last.x + 1, last.y, largePaint);

				canvas.drawCircle(first.x, first.y, r, largePaint);
				// The first dot is drawn with radius r; removing it leaves the later stops drawn
				// with the smaller radius dot_dist.
				dots.remove(0);

				for (Point dot : dots)
					canvas.drawCircle(dot.x, dot.y, dot_dist, largePaint);
			} else if (dots.size() > 0) {
				Point first = dots.get(0);
				canvas.drawCircle(first.x, first.y, r, largePaint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (src == null)
			return;

		drawRoute(canvas);
	}

	/**
	 * Clearing bounds makes the next onMeasure lay out again; requestLayout is needed because the
	 * route's height changes with its content.
	 */
	protected void invalidateRoute() {
		bounds = null;
		invalidate();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		if (bounds == null) {
			// EXACTLY and AT_MOST sizes become the wrap width; UNSPECIFIED passes null so
			// layoutAndDraw falls back to the current view size.
			layoutAndDraw(null,
					(Integer) (widthSpecMode == MeasureSpec.EXACTLY
							|| widthSpecMode == MeasureSpec.AT_MOST ? widthSpecSize
							: null),
					(Integer) (heightSpecMode == MeasureSpec.EXACTLY
							|| heightSpecMode == MeasureSpec.AT_MOST ? heightSpecSize
							: null));
		}

		// Adding left to right leaves a right margin as wide as the left offset. Bounds (34, 11,
		// 300, 200) give 334 by 211; under AT_MOST 320 the width becomes 320.
		int width = (bounds != null) ? (bounds.left + bounds.right) : 0;
		int height = (bounds != null) ? (bounds.top + bounds.bottom) : 0;

		if (widthSpecMode != MeasureSpec.EXACTLY) {
			if (widthSpecMode == MeasureSpec.AT_MOST)
				widthSpecSize = Math.min(width, widthSpecSize);
			else
				widthSpecSize = width;
		}
		if (heightSpecMode != MeasureSpec.EXACTLY) {
			if (heightSpecMode == MeasureSpec.AT_MOST)
				heightSpecSize = Math.min(height, heightSpecSize);
			else
				heightSpecSize = height;
		}
		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

	/**
	 * Draws or measures text with one paint on one canvas; the canvas is null while measuring.
	 */
	private class TextBlock {
		private Canvas canvas = null;
		private Paint paint = null;

		public TextBlock(Canvas canvas, Paint paint) {
			this.canvas = canvas;
			this.paint = paint;
		}

		private int measureWidth(String text) {
			return Math.round(this.paint.measureText(text));
		}

		public int lineHeight() {
			// The paint's recommended integer line spacing plus 5 pixels; a spacing of 40 gives
			// 45.
			return Math.round(paint.getFontMetricsInt(null) * 1.0F + 5);
		}

		/**
		 * Returns the longest leading run of whole words that fits widthPx, plus the rest joined
		 * by single spaces. An empty text gives two nulls; a single word is returned whole even if
		 * it is too wide.
		 */
		private String[] splitToFit(String text, int widthPx) {
			if (StringUtils.isEmpty(text))
				return new String[] { null, null };

			String[] parts = text.split("\\s+");
			if (parts.length < 2)
				return new String[] { text, null };

			int i = 0;
			String current_line = parts[i], last_line = parts[i];
			i = i + 1;
			// Words are added until the line reaches widthPx. For "a bb ccc" where "a bb" is too
			// wide, the result is "a" and "bb ccc". If every word fits, i passes parts.length and
			// the remainder is empty.
			while (measureWidth(current_line) < widthPx && i <= parts.length) {
				last_line = current_line;
				if (i == parts.length) {
					i = i + 1;
					break;
				} else
					current_line += " " + parts[i];
				i = i + 1;
			}

			String[] remainder = new String[] {};
			// i stays 1 when the first word is already too wide; that word is then returned alone
			// so the text still moves forward.
			if (i == 1) {
				remainder = Arrays.copyOfRange(parts, i, parts.length);
			} else if (i <= parts.length) {
				remainder = Arrays.copyOfRange(parts, i - 1, parts.length);
			}
			return new String[] {
					last_line,
					StringUtils.join(Arrays.asList(remainder), " ") };
		}

		private void drawTextLine(String text, int x, int y) {
			int lineHeight = lineHeight();
			// Draws the baseline half a line below y, so the text sits inside the line's band.
			canvas.drawText(text, x, y + Math.round(lineHeight * 0.5F), paint);
		}

		// Разбивка текста на строки, в соответствии с рамками
		// При measure_only установлен, текст не выводится
		public Rect drawWrapped(String text, Rect block, boolean wrap,
				boolean measure_only) {
			// The first line is split off before the loop so that a call with wrap set to false
			// stops after one line.
			String[] split = splitToFit(text, block.width());
			if (StringUtils.isEmpty(split[0]))
				return new Rect(block.left, block.top, block.left,
						block.top);

			if (!measure_only)
				drawTextLine(split[0], block.left, block.top);

			int width = measureWidth(split[0]), height = lineHeight();
			if (!wrap)
				return new Rect(block.left, block.top, block.left + width,
						block.top + height);

			int y = block.top + lineHeight();
			// Each pass takes the next line from the remainder; width tracks the widest line and
			// height grows by one line height each time.
			while (!StringUtils.isEmpty(split[1])) {
				split = splitToFit(split[1], block.width());
				if (StringUtils.isEmpty(split[0]))
					return new Rect(block.left, block.top,
							block.left + width, block.top + height);
				if (!measure_only)
					drawTextLine(split[0], block.left, y);
				y += lineHeight();
				height += lineHeight();
				int line_width = measureWidth(split[0]);
				if (line_width > width)
					width = line_width;
			}
			return new Rect(block.left, block.top, block.left + width,
					block.top + height);
		}
	}
}
