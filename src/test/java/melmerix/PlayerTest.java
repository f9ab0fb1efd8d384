/*
 * Runs Player.main on its own thread and polls for a showing dialog every 20 ms, 500 times at
 * most. It then checks the dialog's message text. Finally it sends window-closing events until
 * main returns.
 */
package melmerix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** Running the jar directly */
class PlayerTest {
    @Test
    void mainTellsToOpenThePage() throws Exception {
        // A separate thread keeps the test thread free to find and close the dialog while main is
        // still running.
        Thread main = new Thread(() -> Player.main(new String[0]));
        main.start();
        JDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(20);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    dialog = (JDialog) window;
        }
        // The option pane is the dialog's first content component; if no dialog showed within the
        // wait, dialog is still null and this line throws.
        JOptionPane message = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals("Begin playback by opening the index.htm Web Page instead of this player.jar file.", message.getMessage());
        Window shown = dialog;
        // closed as a user would, again if the dialog was still settling when first closed
        for (int i = 0; i < 25 && main.isAlive(); i++) {
            // Each round closes on the event thread and waits up to 200 ms for main to end, for at
            // most 25 rounds (5 s).
            TestHost.onEdt(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
            main.join(200);
        }
        assertEquals(false, main.isAlive());
    }
}
