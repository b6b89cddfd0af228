// Stand-in for the chat server that ChatApp connects to (the real one can't be had here).
// TCP, UTF-8 lines: a client's first line is its user name; every later line it sends goes to every
// client connected, the sender too; whenever a client joins or leaves, all get {"users":["a","b"]}.
// Start: java stubs/ChatServer.java [PORT]   (default port 1127)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ChatServer {

    // Each connected client's writer and user name; guarded by itself.
    private static final Map<PrintWriter, String> clients = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1127;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Chat server on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        PrintWriter writer = null;
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String name = reader.readLine();
            if (name == null) {
                return;
            }
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            synchronized (clients) {
                clients.put(writer, name);
                sendToAll(usersLine());
            }
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (clients) {
                    sendToAll(line);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (clients) {
                if (clients.remove(writer) != null) {
                    sendToAll(usersLine());
                }
            }
        }
    }

    private static String usersLine() {
        return clients.values().stream().map(name -> "\"" + name + "\"").collect(Collectors.joining(",", "{\"users\":[", "]}"));
    }

    private static void sendToAll(String line) {
        for (PrintWriter client : clients.keySet()) {
            client.println(line);
        }
    }
}
