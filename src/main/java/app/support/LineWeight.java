/*
 * A getWeight/setWeight pair, which is the shape ObjectAnimator needs to drive a property named
 * "weight". Each set changes the layout params in place and requests a layout so the change shows.
 */
package app.support;

import android.widget.LinearLayout;

/**
 * The layout weight of a view in a LinearLayout, as a property an ObjectAnimator can drive.
 */
public class LineWeight {
	private final LinearLayout view;

	public LineWeight(LinearLayout view) {
		this.view = view;
	}

	public float getWeight() {
		// The view's params must be LinearLayout.LayoutParams, meaning its parent is a
		// LinearLayout; otherwise the cast throws.
		return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
	}

	public void setWeight(float weight) {
		((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
		view.requestLayout();
	}
}
