/*
 * Owns the TCP socket to the server and the PacketWriter/PacketReader pair that run over it. It
 * also tracks the connection and authentication flags and matches responses to request callbacks.
 * loginIfPossible connects the socket, opens UTF-8 streams and starts or restarts the reader and
 * writer threads plus keep-alive, then sends a login when credentials were kept. Requests made
 * through sendWithTimeout get a numeric id; the reply, routed through processCommand, or a timeout
 * on the Handler delivers the result exactly once. disconnect tears down threads and streams and
 * drops the reader and writer, so the next connection builds new ones.
 */
package skat.link;

import android.os.Handler;

import app.support.CommandCallback;
import app.support.CredentialUtil;
import app.support.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

import su.zenlebex.client.model.SkatCommand;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.connection.SkatException;

public class SkatConnection extends BaseConnection {

    Socket              socket;
    PacketWriter        packetWriter;
    PacketReader packetReader;
    /**
     * Sent in every login as a JSON array string, the last login argument.
     */
    private String[] loginFeatures = {"noncash.ordpay", "order.no_modify", "order.chat", "rate.decimalRounding", "cmd.usr_json", "nfords.unavailable"};

    String serverLabel = null;

    private String sessionTag = null;

    private boolean             connected       = false;
    /**
     * Source of request ids; starts at 0 and increases for the life of this connection.
     */
    private AtomicLong          requestCounter  = new AtomicLong(0);
    /**
     * Pending callbacks keyed by request id; an entry is removed by whichever comes first, the
     * response or the timeout.
     */
    private HashMap<String, CommandCallback> callbacks        = new HashMap<>();
    private HashMap<String, Runnable>        timeoutTasks     = new HashMap<>();
    
    private boolean             authenticated   = false;
    /**
     * Once a session was authenticated and then lost, this stays true until disconnect(), so a
     * reconnect logs in again automatically.
     */
    private boolean             keepCredentials = false;
    private boolean             loginInProgress = false;
    public SkatConfig config;
    private String clientId, deviceId;
    /**
     * Created in the constructor, so timeout tasks run on the Looper of the thread that built this
     * connection.
     */
    Handler handler;

    public SkatConnection(SkatConfig config, String clientId, String deviceId) {
        super(config);
        this.config = config;
        this.clientId = clientId;
        this.deviceId = deviceId;
        handler = new Handler();
    }


    /**
     * A failed connect clears connected and reports the error to every listener instead of
     * throwing. startSession still runs whenever a Socket object was created.
     */
    private void connectSocket(SkatConfig config) throws SkatException {
        String host = config.getHost();
        Integer port = config.getPort();
        Logger.debug("skat","connect to " + host+":"+port.toString());
        try {
            InetSocketAddress createAddress = new InetSocketAddress(host, port);
            Logger.debug("skat", "Создаем сокет");
            socket = new Socket();
            Logger.debug("skat","Сокет создат, подключаемся. Таймаут подключения: "+config.getConnectTimeout());
            socket.connect(createAddress,config.getConnectTimeout());
            Logger.debug("skat","Подключение прошло успешно");
            connected = true;
        } catch (Exception e) {
            Logger.debug("skat", "Could not connect to " + host + ":" + port + ".");
            connected = false;
            for (SkatListener listener : (Collection<SkatListener>) this.getListeners()) {
                listener.onConnectionError(e);
            }
        }
        if (socket != null) {
            startSession();
        } else {
            Logger.debug("skat","Инициализировать сокет не удалось");
        }
    }

    /**
     * First call creates the writer and reader, whose constructors read the config and bind to the
     * streams just opened. Later calls restart their threads on the new streams. A
     * RuntimeException undoes everything and is rethrown.
     */
    private void startSession() throws SkatException {
        // Reader and writer are created once and restarted on later connections
        boolean newRageader = false;
        if (this.packetReader == null || this.packetWriter == null) {
            newRageader = true;
        }

        Logger.debug("SKAT","Init reader and writer");
        // Runs outside the try below, so a SkatException from here propagates without the cleanup.
        openStreams();
        Logger.debug("SKAT","Reader and writer inicialized");

        try {
            if (newRageader) {
                //Поток для отправки данных серверу
                this.packetWriter = new PacketWriter(this);
                
                //Поток для чтения данных от сервера
                this.packetReader = new PacketReader(this);

                Logger.debug("skat", "reader и writer созданы");
                
            } else {
                this.packetWriter.startWriterThread();
                this.packetReader.initReaderThread();
            }

            this.packetWriter.start();
            this.packetReader.start();

            Logger.debug("skat", "reader и writer запущены");
            connected = true;
            this.packetWriter.startKeepAlive();

            // On a reconnect, processing starts here unless credentials were kept; in that case
            // loginIfPossible starts it after sending the login.
            if (!newRageader) {
                if (!keepCredentials) {
                    this.packetReader.startProcessing();
                }
            } else {
                for (SkatListener listener : (Collection<SkatListener>) BaseConnection.getSharedListeners()) {
                    listener.onConnectionCreated();
                    Logger.info("skat", "connection create");
                }
            }

            Logger.info("SKAT", "Инициализация соединения прошла успешно");
        } catch (RuntimeException ioe) {
            ioe.printStackTrace();

            if (this.packetWriter != null) {
                try {
                    this.packetWriter.close();
                } catch (Throwable ign) {
                }
                this.packetWriter = null;
            }
            if (this.packetReader != null) {
                try {
                    this.packetReader.shutdown();
                } catch (Throwable ign) {
                }
                this.packetReader = null;
            }
            if (this.rawReader != null) {
                try {
                    this.rawReader.close();
                } catch (Throwable ign) {
                }
                this.rawReader = null;
            }
            if (this.rawWriter != null) {
                try {
                    this.rawWriter.close();
                } catch (Throwable ign) {
                }
                this.rawWriter = null;
            }
            if (this.socket != null) {
                try {
                    this.socket.close();
                }
                catch (Exception e) { }
                this.socket = null;
            }

            // An authenticated session that fails here keeps its credentials for the next
            // automatic login.
            this.rememberAuth(authenticated);
            this.authenticated = false;
            this.connected = false;
            throw ioe;
        }
    }

    private void openStreams() throws SkatException {
        try {
            this.rawReader = new BufferedReader(
                    new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
            this.rawWriter= new BufferedWriter(
                    new OutputStreamWriter(this.socket.getOutputStream(), "UTF-8"));
        } catch (IOException ioe) {
            throw new SkatException("SkatError establishing connection with server.");
        }
    }

    /**
     * Only turns keepCredentials on; once set, only disconnect() clears it.
     */
    private void rememberAuth(boolean authenticated) {
        if (!this.keepCredentials) {
            this.keepCredentials = authenticated;
        }
    }

    /**
     * The reader is shut down and the writer closed first. The 150 ms pause gives the writer
     * thread time to flush queued packets before the socket and streams close.
     */
    protected void disconnectSockets() {
        authenticated = false;
        connected = false;
        packetReader.shutdown();
        Logger.debug("skat", "reader shutdown");
        packetWriter.close();
        Logger.debug("skat", "writer shutdown");
        try {Thread.sleep(150);} catch (Exception e) {}
        Logger.debug("skat", "wait time is end");
        try {  this.socket.close(); } catch (IOException ign) {}
        if (this.rawReader != null) {
            try {
                this.rawReader.close();
            } catch (Throwable ign) {
            }
            this.rawReader = null;
        }
        Logger.debug("skat", "rawreader close");
        if (this.rawWriter != null) {
            try {
                this.rawWriter.close();
            } catch (Throwable ign) {
            }
            this.rawWriter = null;
        }
        Logger.debug("skat", "rawwriter close");
        try {
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("skat", "close socket");
    }

    @Override
    public synchronized void disconnect() {
        if (packetReader == null || packetWriter == null) {
            return;
        }
        disconnectSockets();
        keepCredentials = false;
        packetWriter.release();
        packetWriter = null;
        packetReader.cleanup();
        packetReader = null;
    }

    @Override
    void processCommand(SkatCommand command) {
        if (command.isCommand("SID")) {
            authenticated = true;
        }
        if (command.getRequestId() != null) {
            command.getArgs();
            String callback_id = command.getRequestId();
            // Removing the entry before calling out means a late timeout task finds nothing and
            // stays silent.
            CommandCallback cb = callbacks.remove(callback_id);
            if (cb != null) {
                try {
                    synchronized (cb) {
                        Runnable t = timeoutTasks.get(callback_id);
                        // Cancels the pending timeout so it cannot fire after the result is
                        // delivered.
                        handler.removeCallbacks(t);
                        timeoutTasks.remove(callback_id);
                        if (command.getError() != null) {
                            cb.onResult(null, command.getError().code, command.getError().message);
                        } else {
                            cb.onResult((String) command.getArgs().get(0), null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.processCommand(command);
    }
    @Override
    public boolean isConnected() {
        return connected;
    }


    /**
     * Skipped while the base reports a connect in progress. After connecting, a login is sent
     * automatically only when credentials were kept from a previous authenticated session.
     */
    public void loginIfPossible() throws SkatException {
        if (!isConnecting()) {
            connectSocket(connectionConfig);
            if (connected && keepCredentials) {
                try {
                    if (connectionConfig.getLogin().equals("") || connectionConfig.getPassword().equals("")) {
                        Logger.debug("skat", "не задан логин или пароль");
                    } else {
                        sendLogin(connectionConfig.getLogin(), connectionConfig.getPassword(), connectionConfig.encryptPassword);
                        this.packetReader.startProcessing();
                    }
                } catch (SkatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void loginWithStoredCredentials() throws SkatException {
        if (connectionConfig.getLogin().equals("") || connectionConfig.getPassword().equals("")) {
            Logger.debug("skat", "не задан логин или пароль");
        } else {
            this.sendLogin(connectionConfig.getLogin(), connectionConfig.getPassword(), connectionConfig.encryptPassword);
        }
    }

    /**
     * Builds the eight LGN arguments: login, password (encrypted when crypt is set), "a" plus the
     * client id, the rates key or "0", the current time in seconds, the device id, the client
     * version and the feature list. If encryption throws, the error is printed and the password is
     * used as given.
     */
    public synchronized void sendLogin(String username, String password, boolean crypt) throws SkatException {
        isConnected();
        Logger.debug("skat", "skat login send");
        if (crypt) {
            try {
                password = CredentialUtil.getCipher().encrypt(password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray features = new JSONArray();
        for (String value : loginFeatures) {
            features.put(value);
        }
        String[] loginArgs;
        if (SkatService.ratesKey == null) {
            loginArgs = new String[] {
                    String.valueOf(username),
                    String.valueOf(password),
                    "a" + clientId,
                    "0",
                    String.valueOf(System.currentTimeMillis() / 1000),
                    String.valueOf(deviceId),
                    String.valueOf(this.config.getClientVersion()),
                    features.toString()
            };
        } else {
            loginArgs = new String[] {
                    String.valueOf(username),
                    String.valueOf(password),
                    "a" + clientId,
                    String.valueOf(SkatService.ratesKey),
                    String.valueOf(System.currentTimeMillis() / 1000),
                    String.valueOf(deviceId),
                    String.valueOf(this.config.getClientVersion()),
                    features.toString()
            };
        }
        this.sendCommand("LGN", loginArgs);
    }

    public void refresh() {
        connectionConfig.touch();
    }

    /**
     * Drops the packet silently while disconnected or before the writer exists; otherwise it is
     * queued as given and framed with a checksum by the writer.
     */
    public void send(String packet) {
        if (!isConnected()) {
            return;
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        PacketWriter writer = this.packetWriter;
        if (writer == null) {
            Logger.debug("skat", "packetWriter is not ready");
            return;
        }
        writer.enqueue(packet);
    }

    /**
     * Same guards as send(); the writer escapes the arguments and builds the "$CMD;..." packet.
     */
    public void sendCommand(String command, String[] args) {
        if (!isConnected()) {
            return;
        }
        if (command == null) {
            throw new NullPointerException("Packet is null.");
        }

        PacketWriter writer = this.packetWriter;
        if (writer == null) {
            Logger.debug("skat", "packetWriter is not ready");
            return;
        }

        writer.sendCommand(command, args);
    }

    /**
     * Registers the callback and its timeout before sending. The packet has an empty command name
     * with the id, command and argument as fields. Example: id 0, command "ORD", arg "{}" gives
     * "$;0;ORD;{}", with any ';' inside arg replaced by its look-alike. If the writer is missing,
     * the callback still gets "TimeoutException" after the timeout.
     */
    public void sendWithTimeout(final String command, String arg, long timeout, CommandCallback callback) {
        final String callback_id = Long.toString(this.requestCounter.getAndIncrement());

        final CommandCallback callback2 = callback;
        String[] args = {callback_id, command, arg};
        this.callbacks.put(callback_id, callback);
        this.timeoutTasks.put(callback_id, new Runnable() {
            @Override
            public void run() {
                // Locks on the callback object, the same lock processCommand takes, so a response
                // and a timeout for one id are not delivered at the same time.
                synchronized (callback2) {
                    CommandCallback cb = callbacks.remove(callback_id);
                    timeoutTasks.remove(callback_id);
                    if (cb != null) {
                        callback2.onResult(null, "TimeoutException", null);
                    }
                }
            }
        });
        this.handler.postDelayed(timeoutTasks.get(callback_id), timeout);
        PacketWriter writer = this.packetWriter;
        if (writer == null) {
            Logger.debug("skat", "packetWriter is not ready");
            return;
        }
        writer.sendCommand("", args);
    }

    /**
     * Uses a fixed 5000 ms timeout.
     */
    public void sendWithCallback(final String command, String arg, CommandCallback callback) {
        sendWithTimeout(command, arg, 5000, callback);
    }
}
