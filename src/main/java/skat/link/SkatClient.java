/*
 * Adapts a SkatConnection to the SkatSession interface, with settings held in a SkatConfig loaded
 * from the service's shared preferences. Most methods forward to the connection, turning JSON
 * values into argument strings. Connecting goes through tryConnect, which opens the socket and
 * sends a login when the config has both a login and a password. markActivity refreshes the config
 * and records a pong, which keeps the keep-alive check from timing out.
 */
package skat.link;

import android.content.SharedPreferences;

import app.support.CommandCallback;
import app.support.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.Server;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.connection.SkatException;

public class SkatClient implements SkatSession {
    private SharedPreferences preferences;
    public final SkatConfig config;
    public final SkatConnection connection;
    
    public SkatClient(SkatService skatService) {
        this.preferences = skatService.getPreferences();
        config = new SkatConfig(this.preferences);
        // The service's session token and device UUID become the client and device identifiers
        // sent in the login packet.
        connection = new SkatConnection(config, skatService.getSessionToken(), skatService.deviceUuid);
    }

    /**
     * Does nothing while already connected. Otherwise it opens the socket and then logs in with
     * the stored credentials when neither is empty and the server has not yet confirmed a session.
     * Every exception is logged and swallowed.
     */
    private void tryToConnect2() {
        try {
            if (connection.isConnected()) {
               Logger.debug("skat", "Текущее подключение активно, отключаемся");
               return;
            }
            Logger.debug("SKAT","Попытка подключения");
            connection.loginIfPossible();
            Logger.debug("skat","is auth: "+connection.isAuthenticated());
            if (!connection.isConnected()) {
               Logger.debug("skat","еще не подключены");
            }
            if (!connection.isAuthenticated() && !config.getLogin().equals("") && !config.getPassword().equals("")) {
                connection.sendLogin(config.login, config.password, config.encryptPassword);
            }
        } catch (Exception exception) {
           Logger.debug("skat","tryToConnect(): " + exception.getMessage());
        }
    }


    @Override
    public void sendCommand(String cmd, String[] args) {
        connection.sendCommand(cmd, args);
    }

    /**
     * The server type is "main" unless the config is marked secondary, in which case it is
     * "second".
     */
    @Override
    public Server getServer() {
        Server server = new Server();
        if (!config.secondary) {
            server.setType("main");
        } else {
            server.setType("second");
        }
        
        server.setHost(config.getAddress());
        server.setPort(config.getPort());
        return server;
    }

    @Override
    public List getCredentials() {
        List s = new ArrayList();
        s.add(config.getLogin());
        s.add(config.getPassword());
        return s;
    }

    @Override
    public void disconnect() {
        if (connection.isConnected()) {
            Logger.debug("skat", "Disconnect from skat server");
            connection.disconnect();
        }
    }

    @Override
    public void reset() {
        connection.reset();
    }

    @Override
    public void sendRaw (String value) {
        connection.send(value);
    }

    @Override
    public void setCredentials(String username, String password) {
        config.setLogin(username);
        config.setPassword(password);
    }

    /**
     * Counts as server activity: besides touching the config, it resets the keep-alive timeout as
     * if a pong had arrived.
     */
    @Override
    public void markActivity() {
        connection.refresh();
        connection.packetWriter.onPongReceived();
    }

    @Override
    public boolean reloadConfig() {
        Logger.debug("skat", "Перезагружаем конфигурацию");
        // Rereads the same preferences the constructor used; the return reports whether the new
        // config is valid.
        config.load(preferences);
        return config.isValid();
    }

    @Override
    public boolean tryConnect() throws SkatException {
        // Always returns true; connection failures reach listeners or the log, not the caller.
        tryToConnect2();
        return true;
    }


    @Override
    public void addListener(SkatListener skatListener) {
        // A null listener is not added, but it is still passed to setListener.
        if (skatListener!=null) {
            connection.addListener(skatListener);
        }
        connection.setListener(skatListener);
    }

    @Override
    public void sendQuoted(String command, String value, CommandCallback cb) {
        // The value is sent as a JSON string literal, quotes included.
        connection.sendWithCallback(command, JSONObject.quote(value), cb);
    }


    @Override
    public void relogin() {
        try {
            connection.loginWithStoredCredentials();
        } catch (SkatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSecondary() {
        return this.config.secondary;
    }

    @Override
    public void sendJsonWithTimeout(String command, JSONObject data, long timeout, CommandCallback cb) {
        connection.sendWithTimeout(command, data.toString(), timeout, cb);
    }

    @Override
    public void sendJson(String command, JSONObject data, CommandCallback cb) {
        connection.sendWithCallback(command, data.toString(), cb);
    }

    @Override
    public void setListener(su.zenlebex.client.service.CommandHandler commandHandler) {
        if (commandHandler!=null) {
            connection.addCommandHandler(commandHandler);
        }
        connection.setCommandHandler(commandHandler);
    }

    /**
     * numberToString throws JSONException for values such as NaN or infinity; the callback then
     * gets "SendException" as its error code and no result.
     */
    @Override
    public void sendNumber(String command, Number value, CommandCallback cb) {
        try {
            connection.sendWithCallback(command, JSONObject.numberToString(value), cb);
        } catch (JSONException unused) {
            cb.onResult(null, "SendException", null);
        }
    }

}
