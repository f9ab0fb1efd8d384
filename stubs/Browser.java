/*
 * Browser stand-in: replaces the web browser with the Java plug-in that hosts the applets.
 * Run with Java's source launcher: java -cp target/player.jar stubs/Browser.java web/index.htm
 *
 * It opens a window for the page. Each <applet> becomes an instance of its code class, with its
 * width, height and <param> values, the page's folder as its codebase and an AppletContext; it is
 * given its stub, then init() and start(). Each <iframe name=...> becomes an area of that name.
 * AppletContext.showDocument(url, target) loads the url into the area of that name, or into a new
 * window for a name the page lacks: the applets the area held get stop() and destroy(), and the new
 * page is shown the same way, or in a JEditorPane when it holds no applet. Closing the window stops
 * and destroys every applet and ends the program.
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class Browser implements AppletContext {
    private static final Pattern TAG = Pattern.compile("<(applet|param|iframe)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private final Map<String, Area> areas = new HashMap<>();
    private final List<JFrame> windows = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        URL page = new File(args[0]).getAbsoluteFile().toURI().toURL();
        Browser browser = new Browser();
        SwingUtilities.invokeAndWait(() -> browser.showDocument(page, "_top"));
    }

    /** A part of a window that shows one page */
    final class Area extends JPanel {
        final List<Applet> applets = new ArrayList<>();
        final List<String> frames = new ArrayList<>();

        Area(String name) {
            super(new BorderLayout());
            areas.put(name, this);
        }

        void load(URL url) throws Exception {
            unload();
            String html = "";
            if (url.getPath().endsWith(".htm") || url.getPath().endsWith(".html")) {
                try (InputStream in = url.openStream()) {
                    html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (!html.toLowerCase().contains("<applet")) {
                JEditorPane pane = new JEditorPane();
                pane.setEditable(false);
                pane.setPage(url);
                add(new JScrollPane(pane));
                revalidate();
                return;
            }
            JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT));
            Map<String, String> parameters = null;
            Matcher tag = TAG.matcher(html);
            while (tag.find()) {
                Map<String, String> attributes = new HashMap<>();
                Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
                while (attribute.find()) {
                    attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
                }
                String kind = tag.group(1).toLowerCase();
                if (kind.equals("param")) {
                    parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
                    continue;
                }
                Dimension size = new Dimension(Integer.parseInt(attributes.getOrDefault("width", "640")),
                        Integer.parseInt(attributes.getOrDefault("height", "480")));
                if (kind.equals("iframe")) {
                    Area frame = new Area(attributes.get("name"));
                    frame.setPreferredSize(size);
                    frames.add(attributes.get("name"));
                    content.add(frame);
                    continue;
                }
                String code = attributes.get("code").replaceAll("\\.class$", "");
                Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
                parameters = new HashMap<>();
                applet.setStub(new Stub(new URL(url, "."), url, parameters));
                applet.setPreferredSize(size);
                applet.setSize(size);
                applets.add(applet);
                content.add(applet);
            }
            add(content);
            revalidate();
            for (Applet applet : applets) {
                applet.init();
                applet.start();
            }
        }

        /** Stops and destroys the applets of this area and of the frames inside it */
        void unload() {
            for (String name : frames) {
                areas.remove(name).unload();
            }
            frames.clear();
            for (Applet applet : applets) {
                applet.stop();
                applet.destroy();
            }
            applets.clear();
            removeAll();
        }
    }

    final class Stub implements AppletStub {
        private final URL codeBase;
        private final URL documentBase;
        private final Map<String, String> parameters;

        Stub(URL codeBase, URL documentBase, Map<String, String> parameters) {
            this.codeBase = codeBase;
            this.documentBase = documentBase;
            this.parameters = parameters;
        }

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return documentBase;
        }

        public URL getCodeBase() {
            return codeBase;
        }

        public String getParameter(String name) {
            return parameters.get(name.toLowerCase());
        }

        public AppletContext getAppletContext() {
            return Browser.this;
        }

        public void appletResize(int width, int height) {
        }
    }

    public void showDocument(URL url, String target) {
        Area area = areas.get(target);
        if (area == null) {
            area = new Area(target);
            JFrame window = new JFrame(url.toString());
            windows.add(window);
            window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    close(window);
                }
            });
            window.add(area);
            window.setSize(1040, 600);
            window.setVisible(true);
        }
        try {
            area.load(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void close(JFrame window) {
        Area area = (Area) window.getContentPane().getComponent(0);
        area.unload();
        areas.values().remove(area);
        window.dispose();
        windows.remove(window);
        if (windows.isEmpty()) {
            // after the applets' own queued stop and destroy tasks
            SwingUtilities.invokeLater(() -> System.exit(0));
        }
    }

    public void showDocument(URL url) {
        showDocument(url, "_top");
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
        List<Applet> all = new ArrayList<>();
        for (Area area : areas.values()) {
            all.addAll(area.applets);
        }
        return Collections.enumeration(all);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
