package melmerix;

import static melmerix.Presentation.command;
import static melmerix.TestHost.onEdt;
import static melmerix.TestHost.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whiteboard, shown by the mode 2 applet of wb.htm */
class WhiteboardTest {
    static final int RED = Color.RED.getRGB(), BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

    @Test
    void showsTheBoardInTheModeTwoApplet(@TempDir Path folder) throws Exception {
        Path dir = Presentation.sample().write(folder);
        TestHost host = new TestHost(dir, 1).init().start();
        PresentationPanel panel = host.player.findPresenter();
        String page = "ivFrame " + dir.toUri().toURL() + "wb.htm";
        until(() -> host.shown.contains(page));
        TestHost board = new TestHost(dir, 2).init().start();
        ImageViewer viewer = panel.contentFrame;
        assertSame(board.player.getContentPane(), viewer.getParent());
        until(() -> viewer.buffer != null && viewer.buffer.getRGB(150, 80) == RED);
        assertEquals(BLUE, viewer.buffer.getRGB(40, 30));
        assertEquals(GREEN, viewer.buffer.getRGB(100, 50));
        // the markers show in turn, the last one staying
        until(() -> viewer.pendingHotspots.isEmpty() && viewer.currentHotspot != null);
        assertEquals(new Rectangle(150 - 11, 60 - 11, 22, 22), viewer.currentHotspot.bounds);
        board.close();
        onEdt(() -> { });
        assertNull(viewer.getParent());
        host.close();
    }

    /** A window showing a board of its own */
    static JFrame show(ImageViewer viewer) {
        JFrame window = new JFrame();
        window.add(viewer);
        window.setSize(700, 560);
        window.setVisible(true);
        return window;
    }

    @Test
    void commandsRemoveRestoreRecolourAndHideShapes() throws Exception {
        ImageViewer viewer = new ImageViewer(null);
        onEdt(() -> {
            JFrame window = show(viewer);
            viewer.unload();
            viewer.applyCommand(command(4, 0, 12, 1, 5, 10, 10, 50, 50, new byte[0]));
            assertEquals(BLUE, viewer.buffer.getRGB(30, 30));
            // a text command too short for its font and text draws nothing, and later redraws go on
            viewer.applyCommand(command(12, 0, 0, 0, 7, 0, 0, 50, 20, new byte[] {0, 0, 0, 0, 20, 0}));
            // remove with width 0 keeps the shape for a restore; removing an id not on the board keeps nothing
            viewer.applyCommand(command(14, 0, 0, 0, 5, 0, 0, 0, 0, new byte[0]));
            assertEquals(WHITE, viewer.buffer.getRGB(30, 30));
            viewer.applyCommand(command(14, 0, 0, 0, 99, 0, 0, 0, 0, new byte[0]));
            viewer.applyCommand(command(15, 0, 0, 0, 5, 0, 0, 0, 0, new byte[0]));
            assertEquals(BLUE, viewer.buffer.getRGB(30, 30));
            // the colour at (30, 30) becomes red inside the bounds only
            viewer.applyCommand(command(9, 0, 9, 1, 6, 30, 30, 40, 40, new byte[0]));
            assertEquals(RED, viewer.buffer.getRGB(35, 35));
            assertEquals(BLUE, viewer.buffer.getRGB(20, 20));
            // a polyline from (200, 200), each byte a step of low nibble x and high nibble y
            viewer.applyCommand(command(13, 0, 10, 3, 7, 0, 0, 0, 0, new byte[] {0, 0, 0, 0, (byte) 200, 0, (byte) 200, 0, 0x07, 0x07}));
            assertEquals(GREEN, viewer.buffer.getRGB(207, 200));
            viewer.applyCommand(command(17, 0, 0, 0, 8, 0, 0, 0, 0, new byte[0]));
            assertFalse(viewer.showBuffer);
            window.dispose();
        });
    }

    @Test
    void anImageThatCannotBeReadLeavesTheBlankBoard(@TempDir Path folder) throws Exception {
        ImageViewer viewer = new ImageViewer(null);
        Path text = Files.write(folder.resolve("notes.png"), "not an image".getBytes("UTF-8"));
        JFrame[] window = new JFrame[1];
        onEdt(() -> window[0] = show(viewer));
        // one address that cannot be reached, one file that is no picture
        for (Path image : new Path[] {folder.resolve("missing.png"), text}) {
            onEdt(() -> {
                viewer.load(image.toUri().toString());
                viewer.applyCommand(command(4, 0, 12, 1, 5, 10, 10, 50, 50, new byte[0]));
            });
            until(() -> !viewer.loading && viewer.buffer != null && viewer.buffer.getRGB(30, 30) == BLUE);
            assertEquals(WHITE, viewer.buffer.getRGB(100, 100));
        }
        onEdt(() -> window[0].dispose());
    }
}
