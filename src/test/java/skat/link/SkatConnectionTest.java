/*
 * Drives SkatConnection against an in-process DispatchStandIn on a loopback port, and checks
 * PacketReader and PacketWriter directly on strings. login builds the server from "command reply"
 * pairs, points the preferences at its port, logs in and returns the first command that comes
 * back. The tests then send requests and watch two things: the server's log, where "<" lines came
 * from the client and ">" lines went back, and the replies recorded by the callback. tearDown
 * disconnects the connection before it closes the server.
 */
package skat.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import app.support.CommandCallback;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client.App;
import su.zenlebex.client.model.SkatCommand;

/** The link to the stand-in dispatch server, and the packet format on both sides. */
@RunWith(RobolectricTestRunner.class)
public class SkatConnectionTest {
    /**
     * Holds the incoming commands from the connection's handler, so login can wait on poll for one
     * without sleeping.
     */
    private final BlockingQueue<SkatCommand> commands = new LinkedBlockingQueue<>();
    /**
     * Callbacks arrive on a thread other than the test's, so the list is copy-on-write. Each entry
     * is "result/error": "{\"active\":1}/null" for a good reply and "null/TimeoutException" for a
     * request that expired.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final CommandCallback callback = new CommandCallback() {
        @Override
        public void onResult(String result, String error, List params) {
            replies.add(result + "/" + error);
        }
    };
    private DispatchStandIn server;
    private SkatConnection connection;

    private SkatCommand login(String answer) throws Exception {
        server = new DispatchStandIn("LGN " + answer, "GETPROFILESTATUS GETPROFILESTATUS;{\"active\":1}");
        SharedPreferences prefs = App.getDefaultPreferences();
        prefs.edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(server.port)).commit();
        connection = new SkatConnection(new SkatConfig(prefs), "c", "d");
        connection.setCommandHandler(commands::add);
        connection.loginIfPossible();
        connection.sendLogin("driver", "secret", false);
        // poll gives null after ten seconds with no command, so a silent server shows up as a
        // NullPointerException in the caller rather than as a failed assertion.
        return commands.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        if (connection != null) {
            connection.disconnect();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void logsInAndNumberedReplyReachesItsCallback() throws Exception {
        assertTrue(login("SID;s1").isCommand("SID"));
        assertTrue(connection.isAuthenticated());
        connection.sendWithCallback("GETPROFILESTATUS", "", callback);
        // "$;0;" is the numbered form. The request goes out with number 0 and the reply carries
        // that number back, which is how sendWithCallback finds this callback.
        server.await("> $;0;GETPROFILESTATUS", 1);
        // Waits up to 500 × 10 ms, five seconds, for the callback on the other thread.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("{\"active\":1}/null"), replies);
    }

    @Test
    public void refusedLoginReachesTheErrorPath() throws Exception {
        assertEquals("failed", login("ERR;failed;Wrong password").getError().code);
        assertFalse(connection.isAuthenticated());
    }

    @Test
    public void requestWithoutReplyTimesOut() throws Exception {
        login("SID;s1");
        connection.sendWithTimeout("NOREPLY", "", 500, callback);
        server.await("< $;0;NOREPLY;", 1);
        // The timeout fires only once the paused main looper's clock is moved on by the 500 ms
        // given to sendWithTimeout, so there is no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("null/TimeoutException"), replies);
    }

    @Test
    public void packetWithWrongChecksumIsDropped() {
        assertTrue(PacketReader.parse("$SID;s1*27").isCommand("SID"));
        // Same frame with a different sum: parse returns null instead of a packet.
        assertNull(PacketReader.parse("$SID;s1*00"));
    }

    @Test
    public void writerFramesEscapesAndSums() throws Exception {
        StringWriter out = new StringWriter();
        SkatConnection link = new SkatConnection(new SkatConfig(App.getDefaultPreferences()), "c", "d");
        // rawWriter is swapped for a StringWriter so the framed text can be compared exactly, with
        // no socket.
        link.rawWriter = new BufferedWriter(out);
        PacketWriter writer = new PacketWriter(link);
        // The writer runs on its own thread and sendCommand only hands the command to it, hence
        // the poll for the closing CRLF.
        writer.start();
        writer.sendCommand("MSG", new String[]{"a;b", "x*y", "1\r\n2\n3"});
        for (int i = 0; i < 500 && !out.toString().endsWith("\r\n"); i++) {
            Thread.sleep(10);
        }
        writer.close();
        // A frame is "$", the command, each argument after a ";", then "*", a two-character sum
        // and CRLF. A ";" inside an argument becomes U+037E, "*" becomes U+02DA, a CRLF pair
        // becomes U+02E8 and a lone LF becomes U+02E9, so no argument can end a field or the frame
        // early; parse maps them back.
        assertEquals("$MSG;a\u037eb;x\u02day;1\u02e82\u02e93*73\r\n", out.toString());
        assertEquals(Arrays.asList("a;b", "x*y", "1\r\n2\n3"),
                PacketReader.parse("$MSG;a\u037eb;x\u02day;1\u02e82\u02e93*73").getArgs());
    }
}
