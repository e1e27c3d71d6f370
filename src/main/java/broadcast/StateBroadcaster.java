/*
 * Keeps receivers in maps keyed by "eventName#code", each ordered by subscription id, plus the
 * last sticky Bundle per key. broadcast and subscribe change the maps under the object's lock but
 * deliver after leaving it, so receivers never run while the lock is held.
 */
package broadcast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The service's event hub: an event is an (eventName, code) pair, delivered with its Bundle to
 * every ResultReceiver subscribed to it. The last sticky Bundle of an event is also handed to each
 * later subscriber. Events sent off the main thread reach the receivers on the main looper.
 */
public class StateBroadcaster {

	private final Map<String, Map<Long, ResultReceiver>> receivers = new HashMap<>();
	private final Map<String, Bundle> sticky = new HashMap<>();
	private long nextId = 1;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static String key(String eventName, int code) {
		// For example, ("order", 2) gives "order#2".
		return eventName + "#" + code;
	}

	public void broadcast(String eventName, int code, Bundle data) {
		broadcast(eventName, code, data, false);
	}

	public void broadcast(String eventName, int code, Bundle data, boolean isSticky) {
		Map<Long, ResultReceiver> targets;
		synchronized (this) {
			if (isSticky) {
				sticky.put(key(eventName, code), data);
			}
			Map<Long, ResultReceiver> subscribed = receivers.get(key(eventName, code));
			if (subscribed == null) {
				return;
			}
			// Delivery uses a copy, so a receiver that subscribes or unsubscribes cannot change
			// the map being iterated.
			targets = new LinkedHashMap<>(subscribed);
		}
		for (ResultReceiver receiver : targets.values()) {
			send(receiver, code, data);
		}
	}

	/** Returns the id that unsubscribe takes. */
	public long subscribe(String eventName, int code, ResultReceiver receiver) {
		long id;
		Bundle last;
		boolean hasSticky;
		synchronized (this) {
			id = nextId++;
			String key = key(eventName, code);
			Map<Long, ResultReceiver> subscribed = receivers.get(key);
			if (subscribed == null) {
				subscribed = new LinkedHashMap<>();
				receivers.put(key, subscribed);
			}
			subscribed.put(id, receiver);
			// containsKey is checked separately because a sticky null Bundle must still be
			// replayed.
			hasSticky = sticky.containsKey(key);
			last = sticky.get(key);
		}
		if (hasSticky) {
			send(receiver, code, last);
		}
		return id;
	}

	private void send(ResultReceiver receiver, int code, Bundle data) {
		// On the main thread the event is sent at once. Otherwise it is posted, so events from one
		// thread arrive in order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			receiver.send(code, data);
		} else {
			mainHandler.post(() -> receiver.send(code, data));
		}
	}

	public synchronized void unsubscribe(String eventName, int code, long id) {
		Map<Long, ResultReceiver> subscribed = receivers.get(key(eventName, code));
		if (subscribed != null) {
			// An unknown key or id does nothing, and an emptied inner map is kept.
			subscribed.remove(id);
		}
	}
}
