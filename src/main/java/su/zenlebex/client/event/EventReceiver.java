package su.zenlebex.client.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Result receiver tagged with an event name and id. Results are passed to the listener on the
 * handler given at construction.
 */
public class EventReceiver extends ResultReceiver {

	public interface ResultListener {
		void onResult(int resultCode, Bundle resultData);
	}

	/**
	 * The same listener, for callers that implement onEvent.
	 */
	public interface Listener extends ResultListener {
		void onEvent(int resultCode, Bundle resultData);

		@Override
		default void onResult(int resultCode, Bundle resultData) {
			onEvent(resultCode, resultData);
		}
	}

	private String eventName;
	private int eventId;

	public int getEventId() {
		return eventId;
	}

	public ResultListener getListener() {
		return listener;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	private ResultListener listener;

	public EventReceiver(Handler handler) {
		super(handler);
	}

	/**
	 * Equal only when the name, the id and the very same listener instance all match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventReceiver)) return false;
		if (!eventName.equals(((EventReceiver) obj).eventName)) return false;
		if (eventId != ((EventReceiver) obj).eventId) return false;
		return (getListener() == ((EventReceiver) obj).getListener());
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Override to receive the result.
	 *
	 * @param resultCode The integer result code returned by the sender.
	 * @param resultData The extra data included with the result.
	 */
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Results that arrive while no listener is set are dropped.
		if (listener != null) listener.onResult(resultCode, resultData);
	}
}
