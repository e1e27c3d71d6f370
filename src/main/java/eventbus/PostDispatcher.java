/*
 * Consumer built per postToAll call; each accept casts the handler and posts the held event
 * through EventBus.postEvent.
 */
package eventbus;

import events.Event;
import handlers.EventHandler;

import java.util.function.Consumer;

public final class PostDispatcher implements Consumer {

  public final Event event;


  public PostDispatcher(Event event) {
    this.event = event;
  }


  @Override
  public final void accept(Object handler) {
    EventBus.postEvent(this.event, (EventHandler) handler);
  }
}
