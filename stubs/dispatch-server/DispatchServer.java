// Stand-in for the taxi dispatch server, for runs and tests on loopback. The real server commands
// many driver apps and is not rebuilt; this one only answers from a data file and from its stdin.
//
// Start:  java stubs/dispatch-server/DispatchServer.java <port> <data-file>
//         Listens on 127.0.0.1 only (port 0 takes a free port) and serves any number of clients.
//         Stop it by ending the process (Ctrl-C, kill).
// Wire:   TCP, UTF-8, CRLF lines "$CMD;arg;...*XX", XX = XOR of the bytes after '$' up to '*' as
//         the client's PacketWriter computes it. A bare "p" (keep-alive) is answered with "p".
//         A packet with a wrong frame or checksum is dropped.
// Data file: one answer per line, "<CMD> <answer packet body>"; blank lines and lines starting
//         with # are skipped. A packet "$CMD;..." is answered with every line for CMD, in order,
//         each sent as "$<body>*XX"; a numbered request "$;<n>;CMD;<payload>" gets them as
//         "$;<n>;<body>*XX". No line for CMD: no answer. The login is CMD "LGN", e.g.
//         "LGN SID;<id>", or "LGN ERR;<code>;<text>" to refuse it.
// Stdin:  each line typed is sent to every connected client as "$<line>*XX".
// Stdout: "listening on 127.0.0.1:<port>" once ready, "< <packet>" for each packet received,
//         "> <packet>" for each packet sent, "! <text>" for connects, drops and errors.

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    private static final Map<String, List<String>> answers = new HashMap<>();
    private static final List<Writer> clients = new CopyOnWriteArrayList<>();
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java DispatchServer.java <port> <data-file>");
            System.exit(2);
        }
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            if (space < 1) {
                print("! data line without an answer, skipped: " + line);
                continue;
            }
            answers.computeIfAbsent(line.substring(0, space), k -> new ArrayList<>()).add(line.substring(space + 1));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        print("listening on 127.0.0.1:" + server.getLocalPort());
        Thread stdin = new Thread(DispatchServer::readStdin);
        stdin.setDaemon(true);
        stdin.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        print("! connected " + socket.getRemoteSocketAddress());
        Writer writer = null;
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            clients.add(writer);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equals("p")) {
                    print("< p");
                    write(writer, "p");
                    continue;
                }
                int star = line.lastIndexOf('*');
                if (!line.startsWith("$") || star < 0 || !line.substring(star + 1).equals(checksum(line.substring(0, star)))) {
                    print("! dropped (bad frame or checksum): " + line);
                    continue;
                }
                print("< " + line);
                answer(writer, line.substring(1, star));
            }
        } catch (IOException e) {
            print("! " + e);
        } finally {
            clients.remove(writer);
        }
        print("! disconnected " + socket.getRemoteSocketAddress());
    }

    // body is the packet without '$' and checksum: "CMD;args" or ";<n>;CMD;payload"
    private static void answer(Writer writer, String body) {
        String prefix = "";
        String cmd;
        if (body.startsWith(";")) {
            String[] parts = body.split(";", 4);
            if (parts.length < 3) {
                print("! numbered request without a command, no answer");
                return;
            }
            prefix = ";" + parts[1] + ";";
            cmd = parts[2];
        } else {
            int semi = body.indexOf(';');
            cmd = semi < 0 ? body : body.substring(0, semi);
        }
        for (String answer : answers.getOrDefault(cmd, List.of())) {
            send(writer, "$" + prefix + answer);
        }
    }

    private static void readStdin() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                if (clients.isEmpty()) {
                    print("! no client connected, not sent: " + line);
                }
                for (Writer writer : clients) {
                    send(writer, line.startsWith("$") ? line : "$" + line);
                }
            }
        } catch (IOException e) {
            print("! stdin: " + e);
        }
    }

    private static void send(Writer writer, String packet) {
        String framed = packet + "*" + checksum(packet);
        print("> " + framed);
        write(writer, framed);
    }

    private static void write(Writer writer, String line) {
        try {
            synchronized (writer) {
                writer.write(line + "\r\n");
                writer.flush();
            }
        } catch (IOException e) {
            print("! write failed: " + e);
        }
    }

    // Same sum as the client's PacketWriter: XOR of the UTF-8 bytes, skipping '$' and stopping at
    // the first '*', as two hex digits.
    static String checksum(String packet) {
        int sum = 0;
        for (byte b : packet.getBytes(StandardCharsets.UTF_8)) {
            if (b == '$') {
                continue;
            }
            if (b == '*') {
                break;
            }
            sum ^= b;
        }
        return String.format("%02X", sum & 0xFF);
    }

    private static synchronized void print(String text) {
        out.println(text);
    }
}
