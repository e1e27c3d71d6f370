package su.zenlebex.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;


import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import skat.link.DispatchStandIn;
import su.zenlebex.client.App;
import su.zenlebex.client.R;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.SkatCommand;

/** The service against the stand-in dispatch server: login, offers, kick, the dispatcher's errors. */
@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {
    /**
     * Calls are added from the reader thread while awaitCall iterates, and a CopyOnWriteArrayList
     * lets both happen without ConcurrentModificationException.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private DispatchStandIn server;
    private ServiceController<SkatService> controller;
    private SkatServiceBinder2 binder;

    @Before
    public void setUp() throws Exception {
        DispatchStandIn.startFirebase(RuntimeEnvironment.getApplication());
        // The three scripted exchanges serve the login, the refused profile change and the
        // message-template test.
        server = new DispatchStandIn("LGN SID;s1", "SETPROFILE ERR;ProfileException;Harbor is closed for new drivers",
                "GETSMSTMPLTS SMSTMPLTS;On my way;Waiting at the entrance");
        // commit() writes synchronously, so the address and credentials are stored before the
        // service is created and started.
        App.getDefaultPreferences().edit().putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port)).putString("login", "driver")
                .putString("password", "secret").commit();
        controller = Robolectric.buildService(SkatService.class).create();
        binder = (SkatServiceBinder2) controller.get().onBind(new Intent());
        binder.addConnectionListener(recorder(StatusCallback.class));
        controller.startCommand(0, 1);
        awaitCall("onStatusChanged", state -> state.equals(2));
    }

    @After
    public void tearDown() {
        server.close();
        controller.destroy();
    }

    @Test
    public void logsInAndReportsItsState() {
        // The line is split on ';': fields 1 and 2 hold the login and password, and field 7 is
        // expected to hold "1.0".
        String[] login = server.await("< $LGN", 1).split(";");
        assertEquals("< $LGN;driver;secret", login[0] + ";" + login[1] + ";" + login[2]);
        assertEquals("1.0", login[7]);
    }

    @Test
    public void offerReachesTheDriverAndAcceptIsSent() throws Exception {
        server.push("ORDJSON;{\"id\":77,\"attributes\":{\"from\":{\"street\":\"Lenina\"}}}");
        // A record is {name, args...}, so [1] is the first argument, the offered Order.
        Order offer = (Order) awaitCall("onOrderAccepted", order -> true)[1];
        assertEquals(77, (int) offer.getId());
        server.await("< $RCV;77", 1);
        binder.cancelOrder(5);
        // cancelOrder(5) goes out with the offer's id before the 5, giving "CFRM;77;5".
        server.await("< $CFRM;77;5", 1);
    }

    @Test
    public void kickMakesItReconnect() throws Exception {
        server.push("KICK");
        // The count of 2 includes the login from setUp, so this waits for the second LGN, the one
        // that follows KICK.
        server.await("< $LGN", 2);
    }

    @Test
    public void droppedLinkReconnectsAndLogsInAgain() throws Exception {
        server.close();
        awaitCall("onStatusChanged", state -> state.equals(0));
        // The new server reuses the port of the closed one, so the service reconnects to the same
        // address and gets session s2.
        server = new DispatchStandIn(server.port, "LGN SID;s2");
        // This moves the main-looper clock 10 s forward, so a reconnect scheduled on that looper
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        server.await("< $LGN", 1);
        // Two state-2 calls are needed: one from setUp and one after the reconnect.
        await(() -> calls.stream().filter(c -> c[0].equals("onStatusChanged") && c[1].equals(2)).count() >= 2, () -> "no second state 2");
    }

    @Test
    public void refusedProfileChangeShowsTheServersText() throws Exception {
        // The server answers SETPROFILE with the ERR reply scripted in setUp, and its text is
        // expected as the latest toast.
        binder.selectProfile(2);
        await(() -> "Harbor is closed for new drivers".equals(ShadowToast.getTextOfLatestToast()), () -> "toast: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void banListsItsReasons() throws Exception {
        server.push("ERR;youban;Too many refusals;{\"order_reject\":\"until 21:30\"}");
        // The text is the reason, a newline, then the ban_by_order_reject label, ": " and the JSON
        // value, giving "Too many refusals\n<label>: until 21:30".
        String expected = "Too many refusals\n" + controller.get().getString(R.string.ban_by_order_reject) + ": until 21:30";
        await(() -> shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> expected.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), () -> "no ban notification");
    }

    @Test
    public void dispatchersMessageIsListedAndOneTypedGoesToItsNumber() throws Exception {
        server.push("SMS;0;Please call the office");
        // The client acknowledges the dispatcher's message with SMSOK before the message has to
        // appear in the operator channel.
        server.await("< $SMSOK", 1);
        await(() -> binder.getChannelMessages(ChatChannel.operator()).stream().anyMatch(m -> "Please call the office".equals(((ChatMessage) m).getText())),
                () -> "not listed");
        // what the write screen sends
        binder.sendMessage(ChatChannel.global(), new ChatMessage(ChatChannel.global(), "Stuck in traffic"), true);
        // A message written on the global channel goes out on the same SMS;0 line the dispatcher's
        // message came in on.
        server.await("< $SMS;0;Stuck in traffic*", 1);
    }

    @Test
    public void messageTemplatesAskedForAreOffered() throws Exception {
        binder.stopNavigation();
        // The expected names are the GETSMSTMPLTS reply from setUp, split on ';'.
        await(() -> Arrays.asList("On my way", "Waiting at the entrance").equals(binder.getChannelNames()), () -> "templates: " + binder.getChannelNames());
    }

    @Test
    public void unknownCommandIsForwardedAndMalformedOneDropped() throws Exception {
        binder.addStatusListener(recorder(CommandCallback.class));
        server.push("ORDST;x;y");
        server.push("HELLO;1");
        // HELLO is pushed after ORDST, so once HELLO has been recorded the malformed ORDST has
        // already been handled, and the loop below can check that it never became an onCommand.
        awaitCall("onCommand", command -> ((SkatCommand) command).isCommand("HELLO"));
        for (Object[] call : calls) {
            assertTrue(!call[0].equals("onCommand") || !((SkatCommand) call[1]).isCommand("ORDST"));
        }
    }

    @Test
    public void mainScreenChoicesReachTheServer() throws Exception {
        binder.selectGroup(4);
        server.await("< $SESSION_INIT;;4*", 1);
        binder.selectProfile(2);
        // The profile choice goes out in a line that starts "< $;" and carries ";SETPROFILE;2".
        await(() -> server.lines.stream().anyMatch(l -> l.startsWith("< $;") && l.contains(";SETPROFILE;2*")), () -> "no SETPROFILE: " + server.lines);
        binder.setAutoAccept(true);
        // Turning auto-accept on is sent as SETBUSYSTATE with 3.
        server.await("< $SETBUSYSTATE;3*", 1);
        binder.shutdown();
        server.await("< $EXIT", 1);
    }

    @Test
    public void refusedReceiptIsToldToTheDriver() throws Exception {
        binder.addTrackListener(recorder(FiscalCallback.class));
        server.push("ORDERCHECK;77;FAIL;Register offline");
        // The first argument is the order id 77, and [2] is the second argument, the failure text.
        assertEquals("Register offline", awaitCall("onCheckFailed", id -> id.equals(77))[2]);
        // the toast follows the listeners' call on the reader thread
        String expected = RuntimeEnvironment.getApplication().getString(R.string.check_register_fail);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()), () -> "toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits at most 10 s, running the main looper, while the check is false; fails with the message. */
    private static void await(Callable<Boolean> check, Callable<String> message) throws Exception {
        // The deadline is 10 000 ms from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!check.call()) {
            // The message is produced and the assertion fails only once the deadline has passed
            // while the check is still false.
            assertTrue(message.call(), System.currentTimeMillis() < end);
            DispatchStandIn.idle(20);
        }
    }

    /** A callback that records each call as {name, args...}. */
    private <T> T recorder(Class<T> type) {
        // The same Binder is returned on every asBinder call, so the service sees one stable
        // binder for each recorder.
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            if (method.getDeclaringClass() == Object.class) {
                // equals is identity, hashCode is a constant 1 and toString is "recorder". This
                // keeps the proxy usable in collections, and these calls are not recorded.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "recorder";
            }
            // args is null for methods with no parameters, so such a record holds only the method
            // name.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return null;
        }));
    }

    private Object[] awaitCall(String name, Predicate<Object> firstArg) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Object[] call : calls) {
                if (call[0].equals(name) && firstArg.test(call[1])) {
                    return call;
                }
            }
            DispatchStandIn.idle(20);
        }
        // fail throws, so this return is never reached.
        fail("no " + name);
        return null;
    }

}
