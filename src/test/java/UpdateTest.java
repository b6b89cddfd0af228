/*
 * Offers version "0.1.3" with a 3000-byte jar from a local update server and walks through the
 * update dialogs. The test then checks that the file written to the working directory matches the
 * served bytes exactly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class UpdateTest {

    /**
     * A relative path, resolved against the working directory; removeDownload deletes it after the
     * tests.
     */
    static final Path DOWNLOAD = Path.of("ChatApp.jar");

    @AfterAll
    static void removeDownload() throws Exception {
        Files.deleteIfExists(DOWNLOAD);
    }

    // Ends with the completion message showing: its OK calls System.exit.
    @Test
    void offersANewVersionAndDownloadsItOnYes() throws Exception {
        byte[] jar = new byte[3000];
        // The fixed seed gives the same bytes on each run, and random content makes a truncated or
        // altered download differ.
        new Random(7).nextBytes(jar);
        Gui.start("0.1.3", jar);

        JOptionPane question = Gui.dialog();
        assertEquals("Nueva versión disponible: 0.1.3. ¿Desea actualizar?", question.getMessage());
        assertEquals("Actualización disponible", ((Dialog) SwingUtilities.getWindowAncestor(question)).getTitle());
        // Button 1 declines, and the chat window then opens; the second ChatApp.main asks again,
        // and button 0 accepts and downloads.
        Gui.answer(1);
        Gui.frame();

        ChatApp.main(new String[0]);
        Gui.answer(0);
        assertEquals("Actualización completada. Reinicie la aplicación.", Gui.dialog().getMessage());
        assertArrayEquals(jar, Files.readAllBytes(DOWNLOAD));
    }
}
