/*
 * Keeps event subscriptions made through the bound service binder. subscribe builds a receiver
 * that reports on the main looper, registers it with the service and stores the returned id keyed
 * by that receiver. resubscribeAll passes each stored name, event id and registration id to
 * unregisterReceiver, and detachService does the same and then empties the map. setService must be
 * called before subscribing, because every method here returns early while service is null.
 */
package su.zenlebex.client.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import su.zenlebex.client.service.SkatServiceBinder2;

public class EventManager {

	SkatServiceBinder2 service;
	Context context;

	public EventManager(Context context) {
		this.context = context;
	}

	/**
	 * Holds only receivers whose registration succeeded, each mapped to the id the service
	 * returned for it.
	 */
	HashMap subscriptions = new HashMap();

	private void register(EventReceiver receiver) {
		// Если мы не привязаны к службе, работа здесь не нужна.
		if (service == null) return;
		try {
			// If this call throws RemoteException, nothing is stored, so this receiver is never
			// unregistered later.
			long rId = service.registerReceiver(receiver.getEventName(), receiver.getEventId(), receiver);
			subscriptions.put(receiver, rId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	private void resubscribe(String eventName, int eventId, long rId) {
		if (service == null) return;
		try {
			service.unregisterReceiver(eventName, eventId, rId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void subscribe(String eventName, int eventId, EventReceiver.ResultListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		EventReceiver receiver = new EventReceiver(handler);
		receiver.setEventName(eventName);
		receiver.setEventId(eventId);
		receiver.setListener(listener);
		register(receiver);
	}

	public void register(String eventName, int eventId, EventReceiver.ResultListener listener) {
		subscribe(eventName, eventId, listener);
	}

	public void resubscribeAll() {
		if (service == null) {
			return;
		}
		for (Map.Entry<EventReceiver, Long> entry : (Set<Map.Entry<EventReceiver, Long>>) subscriptions.entrySet()) {
			resubscribe(entry.getKey().getEventName(), entry.getKey().getEventId(), (long) entry.getValue());
		}
	}

	public void setService(SkatServiceBinder2 service) {
		this.service = service;
	}

	/**
	 * Снимает все подписки со службы и забывает их.
	 */
	public void detachService() {
		if (service == null) return;
		resubscribeAll();
		subscriptions.clear();
	}
}
