package handlers;

import events.Event;

import java.util.Set;

/**
 * Receives events from eventbus.EventBus.
 */
public interface EventHandler {

	/** The exact event classes this handler takes for EventBus.dispatch. */
	Set getEventTypes();

	void onDispatch(Event event);

	void onForward(Event event);

	void onPost(Event event);
}
