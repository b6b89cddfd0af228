/*
 * A Swing chat client that first checks a version string fetched over HTTP, can download a
 * replacement jar and exit, and then builds a window for joining a line-based TCP chat server.
 * Connecting opens a socket, sends the user name as the first line and starts a background thread
 * that reads lines until the stream ends or the disconnect flag is set. Plain lines are appended
 * to the chat area, and lines wrapped in braces are parsed for the user list shown on the right.
 * The event thread writes the socket, reader, writer and both flags, and the receiver thread reads
 * them; the receiver posts its UI changes back with invokeLater.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ChatApp {

    private static final String VERSION = "0.1.2";
    /**
     * The system property update.server overrides the base address, and both URLs below are built
     * from it once, when the class loads.
     */
    private static final String UPDATE_SERVER = System.getProperty("update.server", "http://203.0.113.18:62814");
    private static final String VERSION_URL = UPDATE_SERVER + "/My%20APP/Download/Versions/Java/latest_version.txt";
    private static final String UPDATE_URL = UPDATE_SERVER + "/My%20APP/Download/Versions/Java/ChatApp.jar";
    /**
     * Host and port are separated by a colon; connect splits them apart.
     */
    private static final String DEFAULT_IP = "203.0.113.20:1127";

    private JFrame frame;
    private JTextArea chatTextArea;
    private JTextField messageTextField, nameTextField, ipTextField;
    private JButton connectButton, sendButton, disconnectButton;
    private JLabel statusLabel;
    private JList<String> usersList;
    private DefaultListModel<String> usersListModel;
    
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private String userName;
    private boolean connected;
    /**
     * disconnect sets this to stop the receiver loop, and connect clears it again after its own
     * call to disconnect.
     */
    private boolean isDisconnected = false;
    /**
     * A copy-on-write list, so the receiver thread can refill it while a task it queued on the
     * event thread iterates it.
     */
    private CopyOnWriteArrayList<String> currentUsers = new CopyOnWriteArrayList<>();

    public static void main(String[] args) {
        // The update check runs before createAndShowGUI, so frame is still null and its dialogs
        // have no parent window.
        SwingUtilities.invokeLater(() -> {
            ChatApp app = new ChatApp();
            app.checkForUpdate();
            app.createAndShowGUI();
        });
    }

    private void checkForUpdate() {
        try {
            String latestVersion = getLatestVersion();
            
            // Any difference triggers the prompt, not only a higher number; a server answer of
            // "0.1.1" prompts as well. An IOException from the fetch is printed, and the GUI still
            // starts.
            if (!VERSION.equals(latestVersion)) {
                int response = JOptionPane.showConfirmDialog(frame, "Nueva versi\u00f3n disponible: " + latestVersion + ". \u00bfDesea actualizar?", "Actualizaci\u00f3n disponible", JOptionPane.YES_NO_OPTION);
                if (response == JOptionPane.YES_OPTION) {
                    downloadUpdate();
                    JOptionPane.showMessageDialog(frame, "Actualizaci\u00f3n completada. Reinicie la aplicaci\u00f3n.");
                    // The process ends after the download, so the user has to start it again.
                    System.exit(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getLatestVersion() throws IOException {
        URL url = new URL(VERSION_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        try (InputStream inputStream = connection.getInputStream()) {
            // trim drops a trailing newline, so a file containing "0.1.2\n" compares equal to
            // VERSION.
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private void downloadUpdate() throws IOException {
        URL url = new URL(UPDATE_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        try (InputStream inputStream = connection.getInputStream();
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
             FileOutputStream fileOutputStream = new FileOutputStream("ChatApp.jar")) {
            
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies in chunks of up to 1024 bytes and writes only bytesRead, so the last partial
            // chunk is not padded with stale buffer data.
            while ((bytesRead = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    private void createAndShowGUI() {
        frame = new JFrame("Aplicacion de chat");
        // Closing the window ends the process without calling disconnect.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);
        frame.setMinimumSize(new Dimension(400, 300));
        
        ImageIcon icon = new ImageIcon("logo.png");
        frame.setIconImage(icon.getImage());

        frame.setLayout(new BorderLayout());

        chatTextArea = new JTextArea();
        chatTextArea.setEditable(false);
        frame.add(new JScrollPane(chatTextArea), BorderLayout.CENTER);

        messageTextField = new JTextField();
        frame.add(messageTextField, BorderLayout.SOUTH);

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        nameTextField = new JTextField(10);

        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(new JLabel("Nombre: "), gbc);
        gbc.gridx = 1;
        panel.add(nameTextField, gbc);

        ipTextField = new JTextField(15);
        ipTextField.setText(DEFAULT_IP);
        gbc.gridx = 0;
        gbc.gridy = 1;
        panel.add(new JLabel("IP:Puerto:"), gbc);
        gbc.gridx = 1;
        panel.add(ipTextField, gbc);

        connectButton = new JButton("Conectar");
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(connectButton, gbc);

        disconnectButton = new JButton("Desconectar");
        disconnectButton.setEnabled(false);
        gbc.gridx = 1;
        panel.add(disconnectButton, gbc);

        sendButton = new JButton("Enviar");
        sendButton.setEnabled(false);
        gbc.gridx = 0;
        gbc.gridy = 3;
        panel.add(sendButton, gbc);

        statusLabel = new JLabel("Desconectado");
        gbc.gridx = 1;
        panel.add(statusLabel, gbc);

        usersListModel = new DefaultListModel<>();
        usersList = new JList<>(usersListModel);
        frame.add(new JScrollPane(usersList), BorderLayout.EAST);

        frame.add(panel, BorderLayout.NORTH);

        connectButton.addActionListener(e -> connect());
        disconnectButton.addActionListener(e -> disconnect());
        sendButton.addActionListener(e -> sendMessage());
        // Enter in the message field also sends. The field is never disabled, so sendMessage
        // checks connected itself.
        messageTextField.addActionListener(e -> sendMessage());

        frame.setVisible(true);
    }

    private void connect() {

        // The check counts raw characters, spaces included, so "  a" passes.
        if (nameTextField.getText().length() < 3) {
            JOptionPane.showMessageDialog(frame, "El nombre de usuario tiene que tener 3 caracteres o m\u00e1s.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (connected) {
            JOptionPane.showMessageDialog(frame, "Ya estas conectado a un servidor.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        
        try {

            // Close any leftover socket first; the flag must be cleared afterwards
            // so the new receiver thread is not stopped right away.
            disconnect();
            isDisconnected = false;

            // "host:1127" gives host "host" and port 1127, and text without a colon uses port
            // 5555. A non-numeric port throws NumberFormatException, which is an
            // IllegalArgumentException, and an out-of-range port makes Socket throw one too; the
            // catch below handles both.
            String[] ipParts = ipTextField.getText().split(":");
            String host = ipParts[0];
            int port = ipParts.length > 1 ? Integer.parseInt(ipParts[1]) : 5555;
            
            // The constructor blocks the event thread until the connection succeeds or fails.
            socket = new Socket(host, port);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // With autoflush on, each println reaches the server at once.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);

            userName = nameTextField.getText();
            // The name is the first line the server receives on this connection.
            writer.println(userName);
            statusLabel.setText("Connected to server");
            connected = true;

            // The thread reads until the server closes the stream, an I/O error occurs, or
            // disconnect sets isDisconnected and closes the socket.
            new Thread(this::receiveMessages).start();
            sendButton.setEnabled(true);
            disconnectButton.setEnabled(true);

        } catch (IOException | IllegalArgumentException e) {
            statusLabel.setText("Error de Conexion " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendMessage() {
        if (!connected) {
            statusLabel.setText("No estas conectado");
            return;
        }

        String message = messageTextField.getText().trim();

        if (message.length() < 1) {
            JOptionPane.showMessageDialog(frame, "El mensaje tiene que tener al menos 1 caracter.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Sent as "name: text". receiveMessages skips incoming lines that start with "name:", so
        // the server's echo is not shown next to the local "Tu:" line.
        writer.println(userName + ": " + message);

        SwingUtilities.invokeLater(() -> {
            chatTextArea.append("Tu: " + message + "\n");
            chatTextArea.setCaretPosition(chatTextArea.getDocument().getLength());
        });

        messageTextField.setText("");
    }

    private void receiveMessages() {
        try {
            String message;
            // The flag is only checked between lines. A readLine that is blocked ends when
            // disconnect closes the socket, which raises the IOException below.
            while (!isDisconnected && (message = reader.readLine()) != null) {
                if (message.startsWith("{") && message.endsWith("}")) {
                    processJsonMessage(message);
                } else if (!message.startsWith(userName + ":")) {
                    String finalMessage = message;

                    SwingUtilities.invokeLater(() -> {
                        chatTextArea.append(finalMessage + "\n");
                        chatTextArea.setCaretPosition(chatTextArea.getDocument().getLength());
                    });
                }
            }
            // The server ended the stream normally. Only the flag is reset here; the buttons and
            // status label keep their connected state.
            connected = false;
        } catch (IOException e) {
            // After a user-initiated disconnect, connected is already false, so the exception from
            // the closed socket is swallowed; only unexpected failures reach the status label.
            if (connected) {
                SwingUtilities.invokeLater(() -> statusLabel.setText("Error recibiendo un mensaje: " + e.getMessage()));
                e.printStackTrace();
            }
            connected = false;
        }
    }

    // Reads the user names from a message such as {"users":["a","b"]}.
    private void processJsonMessage(String jsonMessage) {
        if (jsonMessage.contains("\"users\":")) {
            // Takes the text between the first "[" and the first "]". For {"users":["ana","bo"]}
            // that is "ana","bo", which splits on "," into two parts, and stripping the quotes
            // gives ana and bo. An empty "[]" is blank and yields no users.
            int start = jsonMessage.indexOf("[") + 1;
            int end = jsonMessage.indexOf("]");
            String usersListJson = jsonMessage.substring(start, end);

            String[] users = usersListJson.isBlank() ? new String[0] : usersListJson.split("\",\"");

            for (int i = 0; i < users.length; i++) {
                users[i] = users[i].replace("\"", "").trim();
            }

            if (!currentUsers.equals(users)) {
                currentUsers.clear();
                for (String user : users) {
                    currentUsers.add(user);
                }

                // The model is refilled on the event thread from whatever currentUsers holds when
                // the task runs.
                SwingUtilities.invokeLater(() -> {
                    usersListModel.clear();
                    for (String user : currentUsers) {
                        usersListModel.addElement(user);
                    }
                });
            }
        }
    }

    private void disconnect() {
        // Returns early when there is nothing to close. connect calls this before every new
        // connection, including the first.
        if (!connected && socket == null) {
            return;
        }

        try {
            // The flag is set before the socket closes, so the receiver leaves its loop and its
            // catch stays quiet.
            isDisconnected = true;
            connected = false;

            if (socket != null) 
                socket.close();

            if (reader != null) 
                reader.close();

            if (writer != null) 
                writer.close();

            statusLabel.setText("Desconectado");
            sendButton.setEnabled(false);
            disconnectButton.setEnabled(false);
            // Clears the chat history and the user list, as well as resetting the buttons.
            chatTextArea.setText("");
            usersListModel.clear();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The fields are nulled even when closing fails, so a later call returns early once
            // connected is false.
            socket = null;
            reader = null;
            writer = null;
        }
    }
}
