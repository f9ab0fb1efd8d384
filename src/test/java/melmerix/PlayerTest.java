package melmerix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** Job 1: running the jar directly */
class PlayerTest {
    @Test
    void mainTellsToOpenThePage() throws Exception {
        Thread main = new Thread(() -> Player.main(new String[0]));
        main.start();
        JOptionPane message = null;
        for (int i = 0; i < 500 && message == null; i++) {
            Thread.sleep(20);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    message = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
        }
        assertEquals("Begin playback by opening the index.htm Web Page instead of this player.jar file.", message.getMessage());
        JOptionPane shown = message;
        TestHost.onEdt(() -> shown.setValue(JOptionPane.OK_OPTION));
        main.join(5000);
        assertEquals(false, main.isAlive());
    }
}
