/*
 * Starts DispatchServer.java as a separate Java process on a loopback port, feeding it data lines
 * through a temporary file. It reads the port from the first line the process prints, and a daemon
 * thread then collects every later line. push writes to the process's stdin; count and await
 * search the collected lines, and await keeps the Robolectric main looper running while it waits.
 * close kills the process.
 */
package skat.link;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/dispatch-server/DispatchServer.java on a free loopback port with the given data
 * lines, and keeps what it prints ("< packet" received, "> packet" sent, "! ..." events).
 */
public class DispatchStandIn implements AutoCloseable {
    /**
     * Taken from the first printed line; a line ending in ":54321" gives 54321.
     */
    public final int port;
    /**
     * Copy-on-write because the reader thread adds lines while the test thread streams over them.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;
    private final OutputStream stdin;

    public DispatchStandIn(String... data) throws IOException {
        this(0, data);
    }

    /** The stand-in on the given port (0 for a free one). */
    public DispatchStandIn(int listenPort, String... data) throws IOException {
        // The data lines are written one per line to a temp file, whose path is passed to the
        // server.
        Path file = Files.createTempFile("dispatch", ".dat");
        Files.write(file, Arrays.asList(data));
        // Uses the java launcher of the running JVM in single-file source mode. The script path is
        // relative, so it resolves against the working directory.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/dispatch-server/DispatchServer.java", String.valueOf(listenPort), file.toString()).start();
        stdin = process.getOutputStream();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        // Blocks until the server prints its first line; if the process exits without printing,
        // the parse below fails on null.
        String first = out.readLine();
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends "$body*XX" to the connected app. */
    public void push(String body) throws IOException {
        // Each body goes out as one line, and the server wraps it as "$body*XX".
        stdin.write((body + "\n").getBytes(UTF_8));
        stdin.flush();
    }

    /** Number of printed lines that start with the prefix. */
    public int count(String prefix) {
        return (int) lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** Waits at most 10 s, running the main looper, until n printed lines start with the prefix. */
    public String await(String prefix, int n) {
        long end = System.currentTimeMillis() + 10000;
        while (count(prefix) < n) {
            if (System.currentTimeMillis() > end) {
                fail("stand-in printed no " + prefix + " (" + n + "): " + lines);
            }
            // The main looper keeps running here, so app work posted to it goes on while this loop
            // waits.
            idle(20);
        }
        // Returns the n-th matching line; n must be at least 1, or skip throws.
        return lines.stream().filter(l -> l.startsWith(prefix)).skip(n - 1).findFirst().get();
    }

    /** Firebase as the app's manifest registers it, with local options (there is no google-services file). */
    public static void startFirebase(Context context) {
        // Clearing earlier instances lets every test initialize the default app again.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setProjectId("local").setApiKey("local").build());
    }

    /** Runs what is due on the main looper, then sleeps. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void close() {
        // Kills the server process; the lines collected so far stay in lines.
        process.destroy();
    }
}
