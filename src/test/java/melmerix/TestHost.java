/*
 * Serves one Player as both its applet stub and its applet context. init places it in a 700 × 600
 * window and calls setStub and init on the event thread; start and close drive the rest of the
 * life cycle. Documents the applet asks to show are recorded in shown, not loaded. The static
 * helpers run code on the event thread, poll conditions there, and find components by tool tip.
 * Call init before start, and close last, since close disposes the window that init creates.
 */
package melmerix;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Plays the browser's part for one applet: its stub, its context and a window */
final class TestHost implements AppletStub, AppletContext {
    final Player player = new Player();
    /** "target url" for each document the applet asked to show */
    final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    private final URL codeBase;
    private final int mode;
    private JFrame window;

    TestHost(Path folder, int mode) throws Exception {
        // The folder's URL serves as both the code base and the document base.
        this.codeBase = folder.toUri().toURL();
        this.mode = mode;
    }

    /** Shows the applet in a window and calls init */
    TestHost init() throws Exception {
        onEdt(() -> {
            // The stub is set before init so parameters and bases are available during init.
            player.setStub(this);
            window = new JFrame();
            window.add(player);
            window.setSize(700, 600);
            window.setVisible(true);
            player.init();
        });
        // Waits until tasks that init queued on the event thread have run.
        onEdt(() -> { });
        return this;
    }

    TestHost start() throws Exception {
        // start runs on the calling thread; the empty task afterwards flushes what it queued.
        player.start();
        onEdt(() -> { });
        return this;
    }

    void close() throws Exception {
        // stop and destroy run on the calling thread; only the dispose goes to the event thread.
        player.stop();
        player.destroy();
        onEdt(() -> window.dispose());
    }

    static void onEdt(Runnable task) throws Exception {
        // invokeAndWait throws an Error when called on the event thread, so these helpers are for
        // the test thread.
        SwingUtilities.invokeAndWait(task);
    }

    /** Waits, checking on the event thread, until the condition holds */
    static void until(BooleanSupplier condition) throws Exception {
        boolean[] met = new boolean[1];
        // Polls every 20 ms for up to 20 seconds, then fails.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The one-element array carries the result out of the lambda.
            onEdt(() -> met[0] = condition.getAsBoolean());
            if (met[0])
                return;
        }
        throw new AssertionError("timed out");
    }

    /** The component under root with this tool tip */
    static <T extends JComponent> T find(Container root, String toolTip) {
        for (Component child : root.getComponents()) {
            // Depth-first, in component order; the first match wins. The unchecked cast fails only
            // at the caller if the type differs.
            if (child instanceof JComponent && toolTip.equals(((JComponent) child).getToolTipText()))
                return (T) child;
            if (child instanceof Container) {
                T found = find((Container) child, toolTip);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        // "mode" gives the constructor's mode and "instance" gives "7"; any other name, matched
        // case-sensitively, gives null.
        return name.equals("mode") ? String.valueOf(mode) : name.equals("instance") ? "7" : null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public void showDocument(URL url, String target) {
        // Entries look like "ivFrame <url>".
        shown.add(target + " " + url);
    }

    public void showDocument(URL url) {
        // The one-argument form is recorded with target _self.
        showDocument(url, "_self");
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        // Lists only this host's player.
        return Collections.enumeration(Collections.<Applet>singletonList(player));
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
