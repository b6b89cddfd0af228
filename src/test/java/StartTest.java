/*
 * Starts ChatApp against a local update server that offers version "0.1.2" and an empty jar. It
 * expects no update question and checks the chat window's initial disconnected state: empty name,
 * a prefilled IP:Puerto, only Conectar enabled, and status "Desconectado".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void opensTheChatWindowWhenTheVersionIsCurrent() throws Exception {
        Gui.start("0.1.2", new byte[0]);
        JFrame frame = Gui.frame();

        List<JTextField> fields = Gui.all(frame, JTextField.class);
        assertEquals("", fields.get(1).getText());
        // The IP:Puerto field starts with a fixed default address and port.
        assertEquals("203.0.113.20:1127", fields.get(2).getText());
        assertTrue(Gui.button(frame, "Conectar").isEnabled());
        assertFalse(Gui.button(frame, "Desconectar").isEnabled());
        assertFalse(Gui.button(frame, "Enviar").isEnabled());
        assertEquals("Desconectado", Gui.all(frame, JLabel.class).get(2).getText());
    }
}
