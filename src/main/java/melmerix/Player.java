package melmerix;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Presentation player applet.
 *
 * <p>The applet life-cycle methods ({@code init}, {@code start},
 * {@code stop}, {@code destroy}) are forwarded to the event-dispatch
 * thread through {@link #dispatch(int)}.</p>
 */
public class Player extends JApplet {
    /**
     * Registered presentation panels, keyed by instance id.
     */
    private static HashMap instances = new HashMap();

    /**
     * Codebase URL, resolved in {@link #configure()}.
     */
    public String codeBase = null;

    /**
     * Playback mode, from the {@code mode} applet parameter.
     */
    public int mode = 0;

    /**
     * Instance id, from the {@code instance} applet parameter.
     */
    public String instanceId = "0";

    /**
     * Presentation panel created by this applet in mode 1.
     */
    private PresentationPanel presenter = null;

    /**
     * Return the presentation panel registered for this instance id,
     * or {@code null} when none is registered.
     */
    public final PresentationPanel findPresenter() {
        // Returns null if no mode 1 applet with this id has been set up yet, or if it has been
        // torn down.
        return (PresentationPanel) instances.get(this.instanceId);
    }

    /**
     * Read an applet parameter, falling back to {@code def} when it is unset.
     */
    public final String getParameterOrDefault(String key, String def) {
        String value = getParameter(key);
        if (null == value) {
            value = def;
        }

        return value;
    }

    public void init() {
        dispatch(1);
    }

    public void start() {
        dispatch(2);
    }

    public void stop() {
        dispatch(3);
    }

    public void destroy() {
        dispatch(4);
    }

    /**
     * Run the requested life-cycle action on the event-dispatch thread.
     */
    private void dispatch(int action) {
        // Queued in call order, so init, start, stop and destroy run on the event-dispatch thread
        // in the order the browser issued them.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                dispatchAction(Player.this, action);
            }
        });
    }

    /**
     * Run the life-cycle action: 1 init, 2 start, 3 stop, 4 destroy.
     */
    private void runAction(int action) {
        switch (action) {
            case 1:
                configure();
                return;

            case 2:
                play();
                return;

            case 3:
                pause();
                return;

            case 4:
                teardown();
                return;
            default:
                return;
        }
    }

    /**
     * Read the applet parameters and set up the presentation.
     */
    public final void configure() {
        // A non-numeric mode parameter makes parseInt throw NumberFormatException.
        this.mode = Integer.parseInt(getParameterOrDefault("mode", "0"));
        this.instanceId = getParameterOrDefault("instance", "0");

        this.codeBase = getCodeBase().toExternalForm();

        switch (this.mode) {
            case 1:
                System.out.println("============================================\n" +
                        " Sampleview Presentation Player 5.0" +
                        "\n \u00a92007 Sampleview Ltd.  All rights reserved.\n" +
                        "============================================");

                presenter = new PresentationPanel(this);
                // The map is static, so other mode 2 applets in the same JVM can look this panel
                // up by instance id.
                instances.put(this.instanceId, presenter);

                setVisible(true);
                presenter.setVisible(true);
                getContentPane().validate();
                return;

            case 2:
                // attach the frame of an already registered instance
                PresentationPanel panel;
                if (null != (panel = findPresenter())){
                    // Mode 2 shows the content frame of a mode 1 panel with the same instance id,
                    // so that panel must be registered first.
                    getContentPane().add(panel.contentFrame, "Center");
                    panel.contentFrame.setVisible(true);
                    getContentPane().validate();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Start playback.
     */
    public final void play() {
        PresentationPanel panel;
        switch (this.mode) {
            case 1:
                // Relies on configure having run first, which the dispatch order ensures for the
                // normal life cycle.
                presenter.startLoading();
                return;

            case 2:
                if (null != (panel = findPresenter())) {
                    panel.contentFrame.activate();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stop the presentation.
     */
    public final void pause() {
        // Only mode 1 owns a presenter; mode 2 frames are left running.
        if (1 == this.mode) {
            presenter.stopPresentation();
        }
    }

    /**
     * Unregister the presentation or detach its frame.
     */
    public final void teardown() {
        PresentationPanel panel;
        switch (this.mode) {
            case 1:
                // After removal, mode 2 applets sharing this id find no presenter and do nothing.
                instances.remove(this.instanceId);
                // the sound line opened with the panel is released with it
                if (presenter.audioLine != null) {
                    presenter.audioLine.close();
                }
                this.presenter = null;
                return;

            case 2:
                if (null != (panel = findPresenter())) {
                    getContentPane().remove(panel.contentFrame);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Describe this presentation.
     * @see java.applet.Applet#getAppletInfo()
     */
    public String getAppletInfo() {
        return "============================================\n" +
                " Sampleview Presentation Player 5.0" +
                "\n \u00a92007 Sampleview Ltd.  All rights reserved.\n" +
                "============================================";
    }

    /**
     * Show a dialog message box containing some text for the user.
     */
    public static void showMessage(Component window, String text) {
        JOptionPane.showMessageDialog(window,
                                      text,
                                      "Presentation Player",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Tells the user to open the Web page instead of running the jar directly.
     */
    public static void main(String arguments[]) {
        showMessage(null,
                    "Begin playback by opening the index.htm Web Page instead of this player.jar file.");
    }

    /**
     * Suspend execution for some period of time.
     */
    public static void sleep(int milliseconds) {
        try {
            // An interruption or any other error only ends the wait early.
            Thread.sleep(milliseconds);
        } catch (Throwable x) {
        }
    }

    /**
     * Pass-through used by the event-dispatch task to reach {@link #runAction(int)}.
     */
    public static void dispatchAction(Player player, int action) {
        player.runAction(action);
    }
}
