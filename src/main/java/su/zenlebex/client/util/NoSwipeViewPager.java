/*
 * Turns off touch-driven paging on a ViewPager.
 */
package su.zenlebex.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages change only through its tabs, not by swiping.
 */
public class NoSwipeViewPager extends ViewPager {

	public NoSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning false never takes a gesture away from the child pages, so their own touch handling
	 * keeps working.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Because nothing is consumed, drags never move the pager; setCurrentItem still changes pages.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
