/*
 * Defines the operations the service uses on a server session: sending raw, plain, JSON, quoted or
 * numeric commands, often with a callback for the reply. It also covers managing credentials and
 * config, connecting and reconnecting, and registering listeners and command handlers. SkatClient
 * implements it by delegating to a SkatConnection.
 */
package skat.link;

import app.support.CommandCallback;

import java.util.List;

import org.json.JSONObject;

import su.zenlebex.client.model.Server;
import su.zenlebex.client.service.CommandHandler;
import su.zenlebex.client.service.connection.SkatException;

public interface SkatSession {

    /**
     * Declared as varargs; SkatClient's String[] parameter implements it, so callers may pass
     * arguments either way.
     */
    public void sendCommand(String cmd, String... args);
    public Server getServer();
    public List getCredentials();
    public void disconnect();
    public void reset();
    public void sendRaw(String packet);
    void setCredentials(String username, String password);
    void markActivity();
    boolean reloadConfig();
    boolean tryConnect() throws SkatException;
    void addListener(SkatListener skatListener);
    void sendQuoted(String command, String value, CommandCallback cb);
    void relogin();
    boolean isSecondary();
    void sendJsonWithTimeout(String command, JSONObject data, long timeout, CommandCallback cb);
    void sendJson(String command, JSONObject data, CommandCallback cb);
    void setListener(CommandHandler commandHandler);
    void sendNumber(String command, Number value, CommandCallback cb);
}
