/*
 * Checks which handler callbacks the bus fires. A registered handler records each callback it
 * gets, a plain post and a sticky post are sent, and the test expects only "post" and then
 * "forward", in that order.
 */
package eventbus;

import static org.junit.Assert.assertEquals;

import events.Event;
import handlers.EventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EventBusTest {

    @Test
    public void postToAllPostsAndTheStickyOneForwards() {
        List<String> calls = new ArrayList<>();
        EventBus bus = new EventBus();
        bus.register(new EventHandler() {
            public Set getEventTypes() { return Collections.emptySet(); }
            public void onDispatch(Event event) { calls.add("dispatch"); }
            public void onForward(Event event) { calls.add("forward"); }
            public void onPost(Event event) { calls.add("post"); }
        });
        bus.postToAll(new Event() { });
        bus.postToAllSticky(new Event() { });
        assertEquals(List.of("post", "forward"), calls);
    }
}
