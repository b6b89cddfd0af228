/*
 * Drives the chat window that ChatApp.main opens once in open(), with the test itself playing the
 * chat server on a loopback ServerSocket. Each test connects through the window, and connect
 * accepts the client's socket. fromClient then reads what the client sends, and toClient writes
 * what a server would. The components and the server socket are static and shared by every test,
 * so disconnect after each test returns the window to the disconnected state the next test
 * expects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chat jobs through the window that ChatApp.main opens, against a chat server played by the test. */
class ChatTest {

    static JFrame frame;
    static JTextField message, name, ip;
    static JTextArea chat;
    static DefaultListModel<?> users;
    static JLabel status;
    static AbstractButton connectButton, disconnectButton, sendButton;
    static ServerSocket server;
    static List<String> statuses = new CopyOnWriteArrayList<>(); // status texts as set, by any thread
    BufferedReader fromClient;
    PrintWriter toClient;

    @BeforeAll
    static void open() throws Exception {
        // Must be set before ChatApp.main runs, since Gui.start also points ChatApp at its update
        // server this way.
        System.setProperty("update.server", "http://127.0.0.1:1"); // nothing answers there: the start goes on
        ChatApp.main(new String[0]);
        frame = Gui.frame();
        List<JTextField> fields = Gui.all(frame, JTextField.class);
        // Gui.all returns components depth first in the order they were added, so these indexes
        // depend on the window's layout: message field, then name, then IP:Puerto.
        message = fields.get(0);
        name = fields.get(1);
        ip = fields.get(2);
        chat = Gui.all(frame, JTextArea.class).get(0);
        users = (DefaultListModel<?>) Gui.all(frame, JList.class).get(0).getModel();
        // The third label in add order is taken as the status label.
        status = Gui.all(frame, JLabel.class).get(2);
        // Records every text set, even one replaced before a poll could see it. The list is
        // copy-on-write because the listener runs on whatever thread sets the text while the test
        // thread reads it.
        status.addPropertyChangeListener("text", e -> statuses.add((String) e.getNewValue()));
        connectButton = Gui.button(frame, "Conectar");
        disconnectButton = Gui.button(frame, "Desconectar");
        sendButton = Gui.button(frame, "Enviar");
        // Port 0 picks a free port; the timeout makes accept throw after ten seconds instead of
        // hanging when the client never connects.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    @AfterEach
    void disconnect() throws Exception {
        // Only acts when still connected, and waits for the button to turn off so the next test
        // never sees stale connected state.
        if (disconnectButton.isEnabled()) {
            Gui.click(disconnectButton);
            Gui.await(() -> !disconnectButton.isEnabled());
        }
    }

    /** Fills in the name and IP:Puerto and presses Conectar. */
    static void connectTo(String user, int port) {
        // Not invokeAndWait: Conectar may open a modal dialog, which would block the test thread
        // until someone answers it.
        SwingUtilities.invokeLater(() -> {
            name.setText(user);
            ip.setText("127.0.0.1:" + port);
            connectButton.doClick();
        });
    }

    /** Connects as user, accepts the client and returns the first line it sent. */
    String connect(String user) throws Exception {
        connectTo(user, server.getLocalPort());
        Socket client = server.accept();
        fromClient = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        toClient = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
        // The first line the client sends is its user name, so connect("ana") returns "ana".
        Gui.await(disconnectButton::isEnabled);
        return fromClient.readLine();
    }

    /** Types text into the message field and sends it with Enviar or with Enter. */
    static void send(String text, boolean enter) {
        SwingUtilities.invokeLater(() -> {
            message.setText(text);
            if (enter) {
                // Fires the field's action listeners the way pressing Enter does.
                message.postActionEvent();
            } else {
                sendButton.doClick();
            }
        });
    }

    @Test
    void connect() throws Exception {
        connectTo("ab", server.getLocalPort());
        // "ab" has two characters, so the client rejects it with a dialog and never opens a
        // socket.
        assertEquals("El nombre de usuario tiene que tener 3 caracteres o más.", Gui.answer(0).getMessage());
        assertEquals("Desconectado", status.getText());
        assertFalse(disconnectButton.isEnabled());

        assertEquals("ana", connect("ana"));
        assertEquals("Connected to server", status.getText());
        assertTrue(sendButton.isEnabled());
        // Clicked through Gui.click, because the click opens a modal dialog.
        Gui.click(connectButton);
        assertEquals("Ya estas conectado a un servidor.", Gui.answer(0).getMessage());

        disconnect();
        // Nothing is expected to listen on port 1, so the attempt fails and the status reports the
        // error.
        connectTo("ana", 1);
        Gui.await(() -> status.getText().startsWith("Error de Conexion "));
    }

    @Test
    void send() throws Exception {
        // When not connected, only the status changes; no dialog opens.
        send("hola", true);
        Gui.await(() -> status.getText().equals("No estas conectado"));

        connect("ana");
        send("  ", true);
        // Two spaces count as empty, so blank input is rejected as well.
        assertEquals("El mensaje tiene que tener al menos 1 caracter.", Gui.answer(0).getMessage());
        send("hola", false);
        // The client prefixes its user name and ": " before sending, so "hola" reaches the server
        // as "ana: hola".
        assertEquals("ana: hola", fromClient.readLine());
        send("que tal", true);
        assertEquals("ana: que tal", fromClient.readLine());
        // The client shows its own messages locally as "Tu: ...", not as the server's echo.
        Gui.await(() -> chat.getText().equals("Tu: hola\nTu: que tal\n"));
        assertEquals("", message.getText());
    }

    @Test
    void receive() throws Exception {
        connect("ana");
        toClient.println("bob: hola");
        toClient.println("ana: hola");
        toClient.println("{\"users\":[\"ana\",\"bob\"]}");
        // Lines are handled in order, so once the list shows the third line, the first two were
        // handled too. The echo "ana: hola" of the user's own name is not shown in the chat.
        Gui.await(() -> Arrays.asList(users.toArray()).equals(List.of("ana", "bob")));
        assertEquals("bob: hola\n", chat.getText());

        // A later users line replaces the list instead of adding to it.
        toClient.println("{\"users\":[\"ana\"]}");
        Gui.await(() -> Arrays.asList(users.toArray()).equals(List.of("ana")));
    }

    @Test
    void disconnectClearsTheWindowAndAllowsConnectingAgain() throws Exception {
        connect("ana");
        toClient.println("bob: hola");
        toClient.println("{\"users\":[\"ana\",\"bob\"]}");
        Gui.await(() -> users.size() == 2);
        // Cleared so that only the status texts set by the disconnect are recorded.
        statuses.clear();

        disconnect();
        // null is end of stream: the client closed its socket.
        assertNull(fromClient.readLine());
        // Gives any late status change time to arrive, so the check below would catch a second
        // one.
        Thread.sleep(200);
        assertEquals(List.of("Desconectado"), statuses);
        assertFalse(sendButton.isEnabled());
        assertEquals("", chat.getText());
        assertEquals(0, users.size());

        assertEquals("ana", connect("ana"));
    }

    @Test
    void serverClosingTheConnectionAllowsConnectingAgain() throws Exception {
        connect("ana");
        // Closing the writer closes the socket's output stream and with it the socket, so the
        // client reads end of stream.
        toClient.close();
        Thread.sleep(500);
        // Sending afterwards reports not connected, showing the client dropped its connection.
        send("hola", false);
        Gui.await(() -> status.getText().equals("No estas conectado"));
        assertEquals("ana", connect("ana"));
    }
}
