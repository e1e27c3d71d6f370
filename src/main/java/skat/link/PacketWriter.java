/*
 * Turns commands into framed text packets and writes them to the connection's raw writer from a
 * dedicated daemon thread, with an optional second thread sending keep-alive pings. Callers
 * enqueue strings into a bounded fair queue; the writer thread waits on the queue's monitor,
 * frames each packet with a checksum and writes it under the writer's lock, which the ping thread
 * also holds while it writes. Construction reads the ping settings and builds the writer thread,
 * but start() must be called to run it. startKeepAlive() is separate, and startWriterThread() can
 * be called again on reconnect to replace the loop thread.
 */
package skat.link;

import com.google.common.base.Joiner;

import app.support.Logger;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import su.zenlebex.client.service.connection.SkatException;

public class PacketWriter {

    /**
     * Taken from connection.rawWriter in startWriterThread(), so the connection's streams must be
     * open before that runs; it is also the lock shared by packet writes and pings.
     */
    private Writer writer;
    private SkatConnection connection;
    /**
     * Holds at most 500 packets; put() in enqueue blocks the caller while it is full.
     */
    private BlockingQueue queue;
    /**
     * Set by close() or by a write failure; it stops the loops in both threads and makes enqueue
     * drop packets.
     */
    private boolean closed;
    private Thread writerThread;
    private Thread keepAliveThread;
    private int timeoutConnect;
    /**
     * Set by onPongReceived() and cleared after each ping is written; a timeout is reported only
     * when it is false.
     */
    boolean pongReceived = false;
    /**
     * Milliseconds; the constructor overwrites it from the config value in seconds, e.g.
     * ping_interval 25 gives 25000.
     */
    int pingInterval = 30000;
    /**
     * Refreshed only by onPongReceived(); the keep-alive thread compares the current time against
     * it.
     */
    private long lastReceiveTime = System.currentTimeMillis();

    // Look-alike replacements for characters that have a meaning in the packet format
    private static Map escapes = buildEscapeMap();

    protected PacketWriter(SkatConnection connection) {
        this.queue = new ArrayBlockingQueue(500, true);
        this.connection = connection;
        // Config values are in seconds; a ping_interval of 0 or less leaves startKeepAlive()
        // without a keep-alive thread.
        pingInterval = connection.connectionConfig.getInt("ping_interval", 25) * 1000;
        timeoutConnect = connection.connectionConfig.getInt("ping_timeout", 45) * 1000;
        startWriterThread();
    }

    /**
     * Pings the server every pingInterval ms and reports a connection error once nothing has been
     * received for pingTimeout ms and no pong arrived since the last ping.
     */
    private class KeepAliveTask implements Runnable {

        private int pingInterval;
        private int pingTimeout;
        /**
         * Identity of the thread running this task; the loop ends as soon as keepAliveThread
         * points to another thread, so a restarted keep-alive retires the old one.
         */
        private Thread pingThread;

        public KeepAliveTask(int pingInterval, int pingTimeout) {
            this.pingInterval = pingInterval;
            this.pingTimeout = pingTimeout;
        }

        protected void setPingThread(Thread pingThread) {
            this.pingThread = pingThread;
        }

        @Override
        public void run() {
            try {
                // Initial grace period of 4 seconds before the first check.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            while (!closed && keepAliveThread == pingThread) {
                synchronized (writer) {
                    // Example with the defaults: if the last receive was 45000 ms ago and no pong
                    // came, the error path runs; at 30000 ms a ping is sent instead.
                    if ((System.currentTimeMillis() - lastReceiveTime) >= pingTimeout && !pongReceived) {
                        Logger.info("skat", "Ping timeout la: " + lastReceiveTime/1000 + " cur:" + System.currentTimeMillis()/1000);
                        pongReceived=false;
                        connection.packetReader.notifyConnectionError(new SkatException("Ping Timeout"));
                    } else {
                        try {
                            // The ping is written raw, without the '*' checksum framing applied to
                            // queued packets.
                            writer.write("p\r\n");
                            pongReceived = false;
                            writer.flush();
                        } catch (Exception e) {
                            Logger.debug("skat","write ping socket error");
                        }
                    }
                }
                try {
                    Thread.sleep(pingInterval);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // XOR of all bytes of the packet, skipping '$' and stopping at '*'
    static String checksum(String command) {
        byte[] b = command.getBytes(StandardCharsets.UTF_8);
        int ch = 0;
        for (int i = 0; i < b.length; i++) {
            // Each UTF-8 byte is compared on its own, so bytes of multi-byte characters never
            // match '$' or '*'.
            char bchar = (char)b[i];
            if (bchar == "$".charAt(0)) {
                continue;
            }
            if (bchar == "*".charAt(0)) {
                break;
            }
            if (ch == 0) {
                ch = b[i];
                continue;
            }
            ch = ch ^ b[i];
        }
        return String.format("%02X", ch & 0xFF);
    }

    /**
     * Insertion order matters: "\r\n" is replaced before "\n", so a CRLF pair becomes one
     * character instead of leaving a stray CR.
     */
    private static Map buildEscapeMap () {
        Map escapes = new LinkedHashMap();
        escapes.put(";", "\u037e");
        escapes.put("\r\n", "\u02e8");
        escapes.put("\n", "\u02e9");
        escapes.put("*", "\u02da");
        return escapes;
    }

    /**
     * Blocks on the queue's monitor until a packet arrives or close() sets closed; enqueue and
     * close both call notifyAll on it. It returns null only when closed.
     */
    private  String nextPacket() {
        String packet = null;
        while (!closed) {
            try {
                synchronized (queue) {
                    packet = (String) queue.poll();
                    if (packet != null || closed) {
                        break;
                    }
                    queue.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
        return packet;
    }

    /**
     * A packet such as "$AB" becomes "$AB*03"; writeLoop then appends "\r\n".
     */
    private String framePacket(String packet) {
        return packet + "*" + checksum(packet);
    }

    /**
     * Runs on the writer thread passed in and stops when closed is set or a newer writer thread
     * replaces it. Remaining queued packets are then flushed in one batch.
     */
    private void writeLoop(Thread thread) {
        try {
            while (!closed && writerThread == thread) {
                String packet = nextPacket();
                if (packet != null) {
                    synchronized (writer) {
                        String framePacket = framePacket(packet);
                        // For login packets the log line shows only "$LGN;***", keeping the
                        // arguments out of the log.
                        Logger.debug("skat", "OUT: " + (packet.startsWith("$LGN") ? "$LGN;***" : framePacket));
                        writer.write(framePacket + "\r\n");
                        writer.flush();
                    }
                }
            }
            try {
                synchronized (writer) {
                    while (!queue.isEmpty()) {
                        String packet = (String) queue.remove();
                        String framePacket = framePacket(packet);
                        writer.write(framePacket + "\r\n");
                    }
                    writer.flush();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            // An IOException here marks the writer closed and hands the error to the packet
            // reader, but only the first time, while closed was still false.
            queue.clear();
        } catch (IOException e) {
            if (!closed) {
                closed = true;
                connection.packetReader.notifyConnectionError(e);
            }
            return;
        }
    }

    void release() {
    }

    /**
     * Builds a fresh, unstarted writer thread and clears closed; any earlier loop thread sees
     * writerThread change and exits.
     */
    protected void startWriterThread() {
        writer = connection.rawWriter;
        closed = false;
        writerThread = new Thread() {
            @Override
            public void run() {
                PacketWriter.this.writeLoop(this);
            }
        };
        writerThread.setName("Skat Packet Writer (" + connection.connectionId + ")");
        writerThread.setDaemon(true);
    }

    public void start() {
        writerThread.start();
        Logger.debug("skat","writerThread start success");
    }

    /**
     * Records receive activity; the keep-alive timeout is measured from this call.
     */
    public void onPongReceived() {
        lastReceiveTime = System.currentTimeMillis();
        pongReceived = true;
    }

    /**
     * Wakes the writer thread after queuing, because nextPacket waits on the queue monitor rather
     * than using take().
     */
    public void enqueue(String packet) {
        if (!closed) {
          try {
            queue.put(packet);
          } catch (InterruptedException e) {
            e.printStackTrace();
            return;
          }
          synchronized (queue) {
            queue.notifyAll();
          }
        }
     }

    /**
     * Builds "$CMD;arg1;arg2" with the look-alike replacements so argument text cannot add fields,
     * lines or an early checksum marker. Example: ("X", {"a;b", null}) gives "$X;a<look-alike>b;"
     * because null becomes an empty field; an empty array gives "$X".
     */
    public void sendCommand(String command, String[] args) {
        List l = new ArrayList();
        for (String s : args) {
            String replaced = s;
            if (s == null) {
                l.add(null);
                continue;
            }

            for (Map.Entry pair : (Set<Map.Entry>) escapes.entrySet()) {
                replaced = replaced.replace((CharSequence)pair.getKey(), (CharSequence)pair.getValue());
            }
            l.add(replaced);
        }
        if (l.size() > 0) {
           enqueue(String.format("$%s;%s", command, Joiner.on(";").useForNull("").join(l)));
        } else {
           enqueue(String.format("$%s", command));
        }
    }

    /**
     * Only signals: the writer thread wakes, leaves its loop and drains the queue; the socket is
     * not touched here.
     */
    public void close() {
        closed = true;
        synchronized (queue) {
           queue.notifyAll();
        }
    }

    void startKeepAlive() {
        // A non-positive interval disables the keep-alive thread entirely.
        int check_timeout = pingInterval;
        if (check_timeout > 0) {
            KeepAliveTask keepAliveTask = new KeepAliveTask(check_timeout, timeoutConnect);
            this.keepAliveThread = new Thread(keepAliveTask);
            keepAliveTask.setPingThread(keepAliveThread);
            keepAliveThread.setDaemon(true);
            keepAliveThread.setName("Skat Keep Alive (" + connection.connectionId + ")");
            keepAliveThread.start();
        }
    }
}
