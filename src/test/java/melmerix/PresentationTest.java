/*
 * Plays presentation folders in a PresentationPanel hosted by TestHost in mode 1. Before start,
 * listeners are attached on the event thread that record every speaker-label, time-label and
 * seek-slider change. Most tests then wait, via until, for the panel to finish playing (controls
 * enabled and stopped), and check what was read, indexed, heard, shown, sought or shut down. The
 * try presentation is written once before all tests and shared; tests needing other content write
 * their own into a temporary folder. After each test the host is closed unless the presenter is
 * already gone.
 */
package melmerix;

import static melmerix.TestHost.find;
import static melmerix.TestHost.onEdt;
import static melmerix.TestHost.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xiph.speex.SpeexDecoder;

/** The panel as the host joins it, playing the try presentation */
class PresentationTest {
    /** The try presentation, left for the README's start command */
    static final Path TRY = Paths.get("target/try");
    /**
     * Written once by writeTry and reused by several tests, including for the reference audio
     * data.
     */
    static Presentation sample;

    TestHost host;
    PresentationPanel panel;
    /**
     * Synchronized because the listeners add on the event thread while the test thread reads.
     */
    final List<String> speakers = Collections.synchronizedList(new ArrayList<String>());
    final List<String> times = Collections.synchronizedList(new ArrayList<String>());
    final List<Integer> positions = Collections.synchronizedList(new ArrayList<Integer>());

    @BeforeAll
    static void writeTry() throws Exception {
        sample = Presentation.sample();
        sample.write(TRY);
    }

    /** Opens the panel for folder, recording the speaker and time labels and the seek slider, and starts it */
    void open(Path folder) throws Exception {
        // Mode 1 is the parameter the host reports; init runs on the event thread before the
        // presenter is looked up.
        host = new TestHost(folder, 1).init();
        panel = host.player.findPresenter();
        // Attached before start, so the first label text, "Loading...", is recorded too.
        onEdt(() -> {
            label("Current Speaker").addPropertyChangeListener("text", e -> speakers.add((String) e.getNewValue()));
            label("Time").addPropertyChangeListener("text", e -> times.add((String) e.getNewValue()));
            PresentationPanel.getSeekSlider(panel).addChangeListener(e -> positions.add(((JSlider) e.getSource()).getValue()));
        });
        host.start();
    }

    JLabel label(String toolTip) {
        return find(panel, toolTip);
    }

    void playedThrough() throws Exception {
        // The condition is read on the event thread, so both flags are seen as the panel's own
        // code last set them.
        until(() -> panel.controlsEnabled && panel.stopped);
    }

    @AfterEach
    void close() throws Exception {
        // A test that destroyed the player leaves no presenter, and close is skipped for it.
        if (host.player.findPresenter() != null)
            host.close();
    }

    @Test
    void opensLoadsAndPlays() throws Exception {
        open(TRY);
        assertNotNull(find(panel, "Seek"));
        assertNotNull(find(panel, "Volume"));
        assertNotNull(panel.captionPane);
        assertEquals("Loading...", speakers.get(0));
        playedThrough();
        // 27 is every frame of the try presentation: 10 non-audio plus 17 audio.
        assertEquals(27, panel.framesRead);
        // The seek range is in hundredths: 17 audio frames × 24 = 408.
        assertEquals(24 * 17, PresentationPanel.getSeekSlider(panel).getMaximum());
        assertTrue(PresentationPanel.getPlayButton(panel).isEnabled());
    }

    @Test
    void playsInItsOwnTimeWithoutASoundLine() throws Exception {
        // a line class that no mixer offers stands for a machine without a sound card
        PresentationPanel.sourceDataLineClass = javax.sound.sampled.Port.class;
        // Pacing without a sound line must still take the full playing time.
        try {
            long start = System.currentTimeMillis();
            open(TRY);
            assertNull(panel.audioLine);
            playedThrough();
            // At least 17 × 240 = 4080 ms must pass, so frames are not run through faster than
            // real time.
            assertTrue(System.currentTimeMillis() - start >= 17 * 240);
            assertTrue(times.contains("0:04") && speakers.contains("Bob"));
        } finally {
            // Reset in finally so later tests look up the normal line class again.
            PresentationPanel.sourceDataLineClass = null;
        }
    }

    @Test
    void wrongHeaderOrVersionNeverBecomesReady(@TempDir Path folder) throws Exception {
        // Attempt 0 writes a wrong magic with version 1; attempt 1 writes the right magic with
        // version 2.
        for (int attempt = 0; attempt < 2; attempt++) {
            Path dir = folder.resolve("p" + attempt);
            sample.write(dir, attempt == 0 ? "Other Presentation" : "melmeRix Presentation", attempt == 0 ? 1 : 2);
            open(dir);
            // Once the loader thread is gone, the empty event-thread task flushes any updates it
            // queued before the checks.
            until(() -> panel.loaderThread == null);
            onEdt(() -> { });
            assertFalse(panel.controlsEnabled);
            assertFalse(PresentationPanel.getPlayButton(panel).isEnabled());
            assertEquals(0, panel.framesRead);
            // Attempt 0's host must be closed here because the next open replaces the host field;
            // attempt 1's host is closed by close after the test.
            if (attempt == 0)
                close();
        }
    }

    @Test
    void aFileCutShortPlaysToItsLastFrame(@TempDir Path folder) throws Exception {
        Path file = sample.write(folder).resolve("presentation.bin");
        byte[] whole = Files.readAllBytes(file);
        // Half the bytes: the header still says 27 frames, but the data ends early, partway
        // through a frame.
        Files.write(file, Arrays.copyOf(whole, whole.length / 2));
        open(folder);
        playedThrough();
        // The second speaker frame comes early in the file, so it lies within the first half.
        assertTrue(panel.framesRead < 27 && speakers.contains("Bob"));
    }

    @Test
    void shortFileIsAnnouncedAtItsEnd(@TempDir Path folder) throws Exception {
        // One speaker frame and two audio frames: 48 hundredths, under one second.
        open(new Presentation().text(Presentation.SPEAKER, "Carol").audio(2).write(folder));
        playedThrough();
        assertTrue(speakers.contains("Carol"));
    }

    @Test
    void indexesTheFirstFrameOfEachSecond() throws Exception {
        open(TRY);
        playedThrough();
        // second 0 starts the file; cumulative audio times 120, 216, 312 and 408 hundredths start seconds 1 to 4
        assertArrayEquals(new int[] {0, 7, 13, 22, 26}, panel.blockFirstFrame);
        // Seconds 0 to 4 are all indexed, so the last ready block is 4.
        assertEquals(4, panel.lastReadyBlock);
    }

    @Test
    void playsTheSoundTrackWithTimeAndSeekFollowing() throws Exception {
        open(TRY);
        playedThrough();
        SpeexDecoder reference = new SpeexDecoder();
        reference.init(1, 16000, 1, false);
        byte[] coded = sample.audioData();
        // Splits the stream evenly into 17 × 12 parts, which relies on every coded Speex frame
        // having the same size.
        int part = coded.length / (17 * 12);
        // Each audio frame decodes to 12 × 320 samples × 2 bytes = 7680 bytes.
        byte[] expected = new byte[17 * 7680];
        int length = 0;
        for (int i = 0; i < 17 * 12; i++) {
            reference.processData(coded, i * part, part);
            // getProcessedData writes at offset length and returns the bytes written, which
            // advances the offset.
            length += reference.getProcessedData(expected, length);
        }
        // closing the line writes out what the sound stand-in still holds
        panel.audioLine.close();
        // The played output must match the reference decode byte for byte.
        assertArrayEquals(expected, Files.readAllBytes(Paths.get("target/played.raw")));
        // 24 is the end of the first audio frame, 120 the fifth and 408 the last.
        assertTrue(positions.containsAll(Arrays.asList(24, 120, 408)));
        assertTrue(times.containsAll(Arrays.asList("0:01", "0:02", "0:04")));
    }

    @Test
    void showsTheSpeaker() throws Exception {
        open(TRY);
        playedThrough();
        // Index above 0 because "Loading..." is recorded first; the first speaker must appear
        // before the second.
        assertTrue(speakers.indexOf("Alice") > 0 && speakers.indexOf("Alice") < speakers.indexOf("Bob"));
    }

    @Test
    void showsCaptionsWithEmoticons() throws Exception {
        open(TRY);
        playedThrough();
        StyledDocument caption = panel.captionPane.getStyledDocument();
        // The emoticon text becomes one object-replacement character at offset 6, carrying the
        // icon.
        assertEquals("Hello \uFFFC there", caption.getText(0, caption.getLength()));
        Element icon = caption.getCharacterElement(6);
        assertEquals("Smile", ((javax.swing.ImageIcon) StyleConstants.getIcon(icon.getAttributes())).getDescription());
    }

    @Test
    void showsDocumentsInTheirTargets(@TempDir Path folder) throws Exception {
        open(new Presentation()
                .text(Presentation.DOCUMENT, "doc1.htm")
                .text(Presentation.DOCUMENT, "side^http://example.invalid/side.htm")
                .audio(3)
                .write(folder));
        playedThrough();
        // The folder exists, so its URI ends in a slash and the page names append directly.
        String base = folder.toUri().toURL().toString();
        // "path" goes to ivFrame, "name^url" to the frame named name; one a tick, in order
        until(() -> host.shown.size() == 2);
        assertEquals(Arrays.asList("ivFrame " + base + "doc1.htm", "side http://example.invalid/side.htm"), host.shown);
        // "^url" goes to ivFrame as given, and replaces the ivFrame document still queued
        onEdt(() -> {
            showDocumentFrame("doc2.htm");
            showDocumentFrame("^http://example.invalid/full.htm");
        });
        until(() -> host.shown.size() == 3);
        // Gives the replaced document time to show if it were going to, so the size check can
        // catch an extra entry.
        Thread.sleep(300);
        assertEquals("ivFrame http://example.invalid/full.htm", host.shown.get(2));
        assertEquals(3, host.shown.size());
    }

    void showDocumentFrame(String text) {
        // Builds a document frame by hand and hands it to showFrame at time 0, bypassing the file;
        // callers run it on the event thread.
        PresentationPanel.SlideFrame document = new PresentationPanel.SlideFrame();
        document.kind = PresentationPanel.SlideFrame.KIND_URL_DOCUMENT;
        document.text = text;
        panel.showFrame(document, 0);
    }

    @Test
    void transportControls() throws Exception {
        open(TRY);
        playedThrough();
        onEdt(() -> {
            // After playing through, the first click plays again and the second pauses.
            PresentationPanel.getPlayButton(panel).doClick();
            assertFalse(panel.stopped);
            PresentationPanel.getPlayButton(panel).doClick();
            assertTrue(panel.paused);
            assertFalse(panel.audioLine.isRunning());
            assertEquals(panel.playIcon, PresentationPanel.getPlayButton(panel).getIcon());
            PresentationPanel.getStopButton(panel).doClick();
            assertTrue(panel.stopped);
            // After stop the time label keeps the end time, and the speaker label is blanked to
            // one space.
            assertEquals("0:04", label("Time").getText());
            assertEquals(" ", label("Current Speaker").getText());
            PresentationPanel.getVolumeSlider(panel).setValue(5);
            // Volume 5 must set the line's gain control to -9.0.
            assertEquals(-9.0F, panel.gainControl.getValue(), 0.01F);
        });
    }

    /** Drags the seek slider to hundredths and drops it; returns the time and speaker previewed */
    List<String> seekTo(int hundredths) throws Exception {
        // Filled on the event thread; invokeAndWait has returned before the list is read.
        List<String> preview = new ArrayList<String>();
        JSlider seek = PresentationPanel.getSeekSlider(panel);
        onEdt(() -> {
            // The labels are read while the slider is still adjusting, so they show the preview;
            // releasing it lets the seek go ahead.
            seek.setValueIsAdjusting(true);
            seek.setValue(hundredths);
            preview.add(label("Time").getText());
            preview.add(label("Current Speaker").getText());
            seek.setValueIsAdjusting(false);
        });
        return preview;
    }

    @Test
    void seekPreviewsAndCatchesUpTheBoard() throws Exception {
        open(TRY);
        playedThrough();
        // second 3 lies in the cold stretch, after the image and the clickmaps
        assertEquals(Arrays.asList("0:03", "Bob"), seekTo(310));
        playedThrough();
        // Waits for the 200-pixel-wide board image to load and for the queued hotspots to be used
        // up.
        until(() -> panel.contentFrame.imageSize.width == 200 && panel.contentFrame.pendingHotspots.isEmpty());
        // only the clickmap after the sync one comes back
        assertEquals(new java.awt.Rectangle(150 - 11, 60 - 11, 22, 22), panel.contentFrame.currentHotspot.bounds);
    }

    @Test
    void seekShowsTheDocumentOfItsStretchAgain(@TempDir Path folder) throws Exception {
        // Nine audio frames make 216 hundredths, so 150 lies in second 1, after the document and
        // speaker frames.
        open(new Presentation().text(Presentation.DOCUMENT, "doc1.htm").text(Presentation.SPEAKER, "Eve").audio(9).write(folder));
        playedThrough();
        String document = "ivFrame " + folder.toUri().toURL() + "doc1.htm";
        until(() -> host.shown.contains(document));
        // Cleared so the document must be sent again by the seek itself.
        host.shown.clear();
        assertEquals(Arrays.asList("0:01", "Eve"), seekTo(150));
        playedThrough();
        until(() -> host.shown.contains(document));
    }

    @Test
    void hostStopAndDestroyEndThePresentation() throws Exception {
        open(TRY);
        playedThrough();
        onEdt(() -> {
            PresentationPanel.getPlayButton(panel).doClick();
            PresentationPanel.getPlayButton(panel).doClick();
            assertTrue(panel.paused);
        });
        host.player.stop();
        // The empty task waits until what stop queued on the event thread has run.
        onEdt(() -> { });
        assertTrue(panel.stopped);
        assertFalse(panel.tickTimer.isRunning());
        host.player.destroy();
        // Same flush after destroy, before checking that the presenter is gone.
        onEdt(() -> { });
        assertNull(host.player.findPresenter());
    }
}
