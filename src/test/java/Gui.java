import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/** Runs ChatApp.main against an update server on this machine and drives the windows it opens. */
class Gui {

    /** Answers latest_version.txt with version and ChatApp.jar with jar, points ChatApp at it and starts it. */
    static void start(String version, byte[] jar) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/My APP/Download/Versions/Java/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("/latest_version.txt") ? version.getBytes() : jar;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
        ChatApp.main(new String[0]);
    }

    /** Waits up to ten seconds for the probe to give something other than null or false. */
    static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            T found = probe.call();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
        }
        throw new AssertionError("timed out");
    }

    static JFrame frame() throws Exception {
        return await(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getTitle().equals("Aplicacion de chat")) {
                    return (JFrame) f;
                }
            }
            return null;
        });
    }

    /** The components of a type below c, in the order they were added. */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    static AbstractButton button(Container c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    /** Clicks on the event thread without waiting for it, as the click may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a dialog of JOptionPane to show. */
    static JOptionPane dialog() throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) {
                    return all(w, JOptionPane.class).get(0);
                }
            }
            return null;
        });
    }

    /** Waits for a dialog, presses its button number i and waits for it to close. */
    static JOptionPane answer(int i) throws Exception {
        JOptionPane pane = dialog();
        click(all(pane, JButton.class).get(i));
        await(() -> !pane.isShowing());
        return pane;
    }
}
