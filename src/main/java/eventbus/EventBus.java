/*
 * Keeps every registered handler in registration order, plus a map from an exact event class to
 * the first handler registered for it. postToAll and postToAllSticky walk all handlers through
 * PostDispatcher or ForwardDispatcher, which call back into the static postEvent or
 * postStickyEvent. dispatch reaches at most one handler, found by the event's runtime class.
 */
package eventbus;

import events.Event;
import handlers.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventBus {

  public static void postEvent(Event event, EventHandler handler) {
    handler.onPost(event);
  }

  /**
   * Registering the same handler twice adds it twice, so it then receives each broadcast twice.
   */
  private final List handlers = new ArrayList<>();

  private final Map handlersByType = new HashMap<>(32);


  public void register(EventHandler handler) {
    this.handlers.add(handler);

    // The first registered handler of an event type keeps it
    for (Class eventType : (Set<Class>) handler.getEventTypes()) {
      this.handlersByType.putIfAbsent(eventType, handler);
    }

  }


  public static void postStickyEvent(Event event, EventHandler handler) {
    handler.onForward(event);
  }

  public void postToAll(final Event event) {
    this.handlers.forEach(new PostDispatcher(event));
  }

  public void postToAllSticky(final Event event) {
    this.handlers.forEach(new ForwardDispatcher(event));
  }


  /**
   * Lookup uses getClass, so an event subclass matches only if its own class was registered;
   * unmatched events are dropped silently.
   */
  public void dispatch(Event event) {
    EventHandler handler = (EventHandler) this.handlersByType.get(event.getClass());
    if (handler != null) {
      handler.onDispatch(event);
    }
  }
}
