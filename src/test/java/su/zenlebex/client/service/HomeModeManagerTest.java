/*
 * Tests HomeModeManager against a SkatService whose session is a dynamic proxy. The proxy records
 * each request as "args[0] args[1]" and answers at once through the CommandCallback at args[3],
 * using the result, error and errorParams fields the test set beforehand. Replies reach a
 * HomeCallback recorder that adds messages to heard as "type|code|message" strings and states as
 * objects. Each test idles the main looper before it asserts.
 */
package su.zenlebex.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.support.CommandCallback;
import broadcast.StateBroadcaster;
import skat.link.SkatSession;
import su.zenlebex.client.model.HomeState;

@RunWith(RobolectricTestRunner.class)
public class HomeModeManagerTest {

    private final List<String> sent = new ArrayList<>();
    private final List<Object> heard = new ArrayList<>();
    private String result;
    private String error;
    private List<String> errorParams;
    private HomeModeManager manager;

    @Before
    public void setUp() {
        // Without create(), onCreate never runs, so the fields the manager uses are assigned by
        // hand.
        SkatService service = Robolectric.buildService(SkatService.class).get();
        service.stateBroadcaster = new StateBroadcaster();
        // The session answers each request at once with the reply the test sets.
        service.session = (SkatSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SkatSession.class}, (proxy, method, args) -> {
                    // For a home request this gives a line such as "home_set
                    // {\"type\":\"district\",\"region_id\":7}".
                    sent.add(args[0] + " " + args[1]);
                    ((CommandCallback) args[3]).onResult(result, error, errorParams);
                    return null;
                });
        manager = new HomeModeManager(service);
    }

    private HomeCallback recorder() {
        return new HomeCallback.Stub() {
            @Override
            public void onHomeMessage(String type, String code, String message) {
                heard.add(type + "|" + code + "|" + message);
            }

            @Override
            public void onHomeState(HomeState state) {
                heard.add(state);
            }
        };
    }

    @Test
    public void goodReplyIsKeptAndReported() {
        result = "{\"active\":true,\"type\":\"district\",\"region_id\":7}";
        manager.setDistrictHome(7, recorder());
        shadowOf(Looper.getMainLooper()).idle();

        // Only the type and region_id are sent; the "active" flag appears only in the reply.
        assertEquals("home_set {\"type\":\"district\",\"region_id\":7}", sent.get(0));
        assertEquals(Integer.valueOf(7), manager.getState().getRegionId());
        // assertSame shows that the callback receives the very HomeState object the manager keeps.
        assertSame(manager.getState(), heard.get(0));
    }

    @Test
    public void errorReplyGivesItsCodeAndMessage() {
        error = "homeerr:radius";
        // The second parameter, the JSON {"max_radius":500}, ends up as the message part of the
        // recorded string.
        errorParams = Arrays.asList("homeerr:radius", "{\"max_radius\":500}");
        manager.setPointHome(55.75, 37.62, 900, recorder());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("homeerr:radius|homeerr:radius|{\"max_radius\":500}"), heard);
        // No good reply ever arrived, so the manager still has no state.
        assertNull(manager.getState());
    }

    @Test
    public void unparsableReplyIsAParseErrorAndKeepsTheState() {
        result = "{\"active\":true,\"region_id\":3}";
        // A null callback is accepted; this first call only stores a state with region 3 for the
        // failing call to keep.
        manager.requestHome(null);
        result = "busy";
        // "busy" is not JSON, so the reply is reported as a ParseException with "busy" as its code
        // and a null message, and the state from region 3 stays in place.
        manager.requestHome(recorder());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ParseException|busy|null"), heard);
        assertEquals(Integer.valueOf(3), manager.getState().getRegionId());
    }
}
