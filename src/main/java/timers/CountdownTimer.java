/*
 * Runs a repeating tick on the main looper through a Handler. start posts the first tick, and each
 * tick reposts itself before calling onTick, which subclasses override or which forwards to a
 * listener. nextTickAt is the shared schedule point. setRepeating picks between a fixed-rate
 * schedule and a fixed-delay one. stop removes the pending post, and it ends the cycle even when
 * called from inside onTick.
 */
package timers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls onTick on the main thread every interval until stopped. Subclasses override onTick; a
 * plain timer passes the tick to its TimeoutListener.
 */
public class CountdownTimer {

	public interface TimeoutListener {
		void onTimerTick();
	}

	/**
	 * The Handler is bound to the main looper, so ticks run on the main thread whatever thread
	 * called start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long interval;
	private TimeoutListener listener;
	private boolean repeating = true;
	/**
	 * Uptime of the next scheduled tick. In fixed-rate mode each tick adds the interval to it, so
	 * a late tick does not shift the ticks after it.
	 */
	private long nextTickAt;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// At a fixed rate the ticks keep to the start time; otherwise each waits a full interval.
			nextTickAt = (repeating ? nextTickAt : SystemClock.uptimeMillis()) + interval;
			// Example with an interval of 1000 started at uptime 5000: the ticks are due at 6000,
			// 7000 and so on even if one runs at 6300; without repeating, a tick at 6300 sets the
			// next for 7300. The repost comes before onTick so that a stop() inside onTick removes
			// it.
			handler.postAtTime(this, nextTickAt);
			onTick();
		}
	};

	/** A timer that starts now; its first tick comes after one interval. */
	public CountdownTimer(long interval) {
		this(true, interval);
	}

	public CountdownTimer(boolean startNow, long interval) {
		this.interval = interval;
		if (startNow) {
			// A timer built this way is posting before a subclass constructor body has run, but
			// the first tick only runs on a later looper turn.
			start(false);
		}
	}

	/** A one-second timer, not started yet, that ticks the listener. */
	public CountdownTimer(TimeoutListener listener) {
		// startNow is false here, so nothing ticks until start is called, and the listener is set
		// before any tick can run.
		this(false, 1000L);
		this.listener = listener;
	}

	/** False: ticks keep a full interval apart instead of keeping to a fixed rate. */
	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}

	/** (Re)starts the timer; with tickNow the first tick comes at once. */
	public void start(boolean tickNow) {
		// Removing any pending tick first keeps a restart from leaving two ticks scheduled.
		stop();
		// With tickNow the tick is posted for the current uptime, so it runs on the next looper
		// turn rather than inside this call.
		nextTickAt = SystemClock.uptimeMillis() + (tickNow ? 0 : interval);
		handler.postAtTime(tick, nextTickAt);
	}

	public void stop() {
		// This only removes a tick that is waiting to run; a tick that is already running finishes
		// its onTick.
		handler.removeCallbacks(tick);
	}

	public void onTick() {
		if (listener != null) {
			listener.onTimerTick();
		}
	}
}
