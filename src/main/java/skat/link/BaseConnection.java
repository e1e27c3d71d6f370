/*
 * Base of a dispatch-server connection: subclasses own the streams rawReader and rawWriter and
 * implement isConnected and disconnect, while this class keeps the listener and command-handler
 * registries. Listeners are reached through getListeners, which merges the static shared list with
 * this connection's single listener. Commands from the server reach processCommand, which fans
 * each one out to the handler list plus the single set handler. reset closes the link and drops
 * the per-connection registrations but leaves the shared listeners in place.
 */
package skat.link;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import su.zenlebex.client.model.SkatCommand;
import su.zenlebex.client.service.CommandHandler;

/**
 * A link to the dispatch server: its streams, its settings, and who hears of it. Listeners added
 * with addListener are shared by every connection; setListener and setCommandHandler name one
 * more for this connection only.
 */
public abstract class BaseConnection {

    /**
     * Static, so ids keep rising across all connections; the first connection gets 1.
     */
    private static final AtomicInteger connectionCounter = new AtomicInteger();
    /**
     * Static and copy-on-write, so a connection's reader thread can iterate it while another
     * thread adds a listener.
     */
    private static final List<SkatListener> sharedListeners = new CopyOnWriteArrayList<>();

    protected final int connectionId = connectionCounter.incrementAndGet();
    protected final SkatConfig connectionConfig;
    protected BufferedReader rawReader;
    protected BufferedWriter rawWriter;
    private SkatListener listener;
    private final List<CommandHandler> commandHandlers = new CopyOnWriteArrayList<>();
    private CommandHandler commandHandler;

    protected BaseConnection(SkatConfig config) {
        this.connectionConfig = config;
    }

    public static Collection getSharedListeners() {
        return sharedListeners;
    }

    /**
     * Shared listeners come first; the LinkedHashSet keeps that order and drops this connection's
     * listener if it is also shared, so no one is told twice.
     */
    public Collection getListeners() {
        Set<SkatListener> all = new LinkedHashSet<>(sharedListeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    /**
     * Goes into the static list, so every connection, present and future, reports to it; reset
     * never removes it.
     */
    public void addListener(SkatListener listener) {
        if (!sharedListeners.contains(listener)) {
            sharedListeners.add(listener);
        }
    }

    public void setListener(SkatListener listener) {
        this.listener = listener;
    }

    public void addCommandHandler(CommandHandler handler) {
        if (!commandHandlers.contains(handler)) {
            commandHandlers.add(handler);
        }
    }

    public void setCommandHandler(CommandHandler handler) {
        this.commandHandler = handler;
    }

    /** True while a socket's streams are open, so no second connection is started. */
    public boolean isConnecting() {
        return rawReader != null;
    }

    public abstract boolean isConnected();

    public abstract void disconnect();

    /** Closes the link and forgets this connection's listener and command handlers. */
    public void reset() {
        disconnect();
        listener = null;
        commandHandler = null;
        commandHandlers.clear();
    }

    /** Hands a packet from the server to each command handler once. */
    void processCommand(SkatCommand command) {
        // Merging into a set means a handler both added and set runs only once; iterating a copy
        // lets handlers change the registrations without disturbing this dispatch.
        Set<CommandHandler> handlers = new LinkedHashSet<>(commandHandlers);
        if (commandHandler != null) {
            handlers.add(commandHandler);
        }
        for (CommandHandler handler : new ArrayList<>(handlers)) {
            handler.onCommand(command);
        }
    }
}
