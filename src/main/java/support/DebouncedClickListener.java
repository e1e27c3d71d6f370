/*
 * Drops clicks that arrive too soon after the last handled one, measured on the elapsed-realtime
 * clock.
 */
package support;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores clicks coming within the interval after a handled one.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

	private final long interval;
	private long lastClick = 0;

	public DebouncedClickListener(long interval) {
		this.interval = interval;
	}

	/** Returns true when the click was handled, which starts the interval. */
	public abstract boolean onDebouncedClick(View v);

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		// A lastClick of 0 means nothing has been handled yet. With an interval of 500, a click at
		// 1200 after one handled at 1000 is dropped, and a click at 1500 passes.
		if (lastClick != 0 && now - lastClick < interval) {
			return;
		}
		if (onDebouncedClick(v)) {
			lastClick = now;
		}
	}
}
