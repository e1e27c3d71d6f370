/*
 * A daemon thread per connection reads lines from the connection's reader; every line counts as a
 * pong for the packet writer, and lines that parse become commands passed to the connection. The
 * volatile done flag and the check that readerThread is still this thread both end the loop, so
 * shutdown, cleanup or a replaced thread stop it at the next line. A failure is reported at most
 * once per session: errorReported is set under the lock and cleared only by startProcessing.
 */
package skat.link;

import app.support.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import su.zenlebex.client.model.SkatCommand;

/**
 * Reads the dispatch server's packets, the mirror of PacketWriter: CRLF lines of the form
 * `$CMD;arg;...*XX`, or `$;n;CMD;arg;...*XX` for the reply to numbered request n. A packet whose
 * checksum does not match is dropped; the escapes are undone and the command handed to the
 * connection. A read error or the end of the stream closes the link and is reported to the
 * listeners once.
 */
class PacketReader {

    private final SkatConnection connection;
    private Thread readerThread;
    private volatile boolean done;
    private boolean errorReported;

    PacketReader(SkatConnection connection) {
        this.connection = connection;
        initReaderThread();
    }

    /**
     * The reader is captured now, so after the connection gets new streams this must be called
     * again before start.
     */
    void initReaderThread() {
        done = false;
        final BufferedReader reader = connection.rawReader;
        readerThread = new Thread() {
            @Override
            public void run() {
                readLoop(this, reader);
            }
        };
        // The connection id in the name tells apart reader threads of successive connections.
        readerThread.setName("Skat Packet Reader (" + connection.connectionId + ")");
        // As a daemon thread it never keeps the process alive.
        readerThread.setDaemon(true);
    }

    void start() {
        readerThread.start();
    }

    /** A new session reports its own connection error again. */
    synchronized void startProcessing() {
        errorReported = false;
    }

    void shutdown() {
        done = true;
    }

    void cleanup() {
        done = true;
        // Nulling the field also makes the running loop's identity check fail.
        readerThread = null;
    }

    void notifyConnectionError(Exception e) {
        // Check-and-set under the lock, so two threads failing at once report once; the rest runs
        // outside the lock.
        synchronized (this) {
            if (errorReported) {
                return;
            }
            errorReported = true;
        }
        // Set before disconnecting, so the read error that closing the socket causes in the loop
        // is not reported again.
        done = true;
        // The dropped link is closed as KICK closes it, so that the next connect makes a new one.
        connection.disconnect();
        for (SkatListener listener : (Collection<SkatListener>) connection.getListeners()) {
            listener.onConnectionError(e);
        }
    }

    private void readLoop(Thread thread, BufferedReader reader) {
        try {
            String line;
            // readLine blocks, so done and the thread check are seen only after the next line or a
            // stream error.
            while (!done && readerThread == thread && (line = reader.readLine()) != null) {
                // Any line, keep-alive or not, tells the writer the server is alive.
                PacketWriter writer = connection.packetWriter;
                if (writer != null) {
                    writer.onPongReceived();
                }
                SkatCommand command = parse(line);
                if (command != null) {
                    connection.processCommand(command);
                }
            }
            // End of stream while still wanted counts as an error; after shutdown or an error
            // report it is silent.
            if (!done) {
                notifyConnectionError(new IOException("Connection closed by server"));
            }
        } catch (IOException e) {
            // An exception after done was set comes from the link being closed on purpose and is
            // dropped.
            if (!done) {
                notifyConnectionError(e);
            }
        }
    }

    /** The command a line holds, or null for a keep-alive, a malformed or a corrupt packet. */
    static SkatCommand parse(String line) {
        int star = line.lastIndexOf('*');
        // Exactly two characters must follow the last '*'; e.g. a line ending in "*ABC" or "*" is
        // rejected.
        if (!line.startsWith("$") || star < 0 || star + 3 != line.length()) {
            return null;
        }
        // The checksum covers everything before the '*', including the leading '$'.
        String body = line.substring(0, star);
        if (!line.substring(star + 1).equals(PacketWriter.checksum(body))) {
            Logger.warn("skat", "IN: bad checksum " + line);
            return null;
        }
        Logger.debug("skat", "IN: " + line);
        // The -1 limit keeps trailing empty fields, so an empty last argument still counts.
        List<String> parts = new ArrayList<>(Arrays.asList(body.substring(1).split(";", -1)));
        for (int i = 0; i < parts.size(); i++) {
            parts.set(i, unescape(parts.get(i)));
        }
        String requestId = null;
        // An empty first field marks a numbered reply: "$;7;CMD;a" splits to "", "7", "CMD", "a",
        // giving request id "7", name "CMD" and arguments ["a"].
        if (parts.get(0).isEmpty() && parts.size() >= 3) {
            requestId = parts.remove(1);
            parts.remove(0);
        }
        String name = parts.remove(0);
        return new SkatCommand(name, requestId, parts);
    }


    /**
     * Turns each of four reserved characters back into ';', a newline, CRLF or '*'; as this runs
     * per field after splitting, an escaped ';' never splits a field.
     */
    private static String unescape(String value) {
        return value.replace("\u037e", ";").replace("\u02e9", "\n").replace("\u02e8", "\r\n")
                .replace("\u02da", "*");
    }
}
