/*
 * Consumer built per postToAllSticky call; each accept casts the handler and forwards the held
 * event through EventBus.postStickyEvent.
 */
package eventbus;

import events.Event;
import handlers.EventHandler;

import java.util.function.Consumer;

public final class ForwardDispatcher implements Consumer {

  public final Event event;


  public ForwardDispatcher(Event event) {
    this.event = event;
  }


  @Override
  public final void accept(Object handler) {
    EventBus.postStickyEvent(this.event, (EventHandler) handler);
  }
}
