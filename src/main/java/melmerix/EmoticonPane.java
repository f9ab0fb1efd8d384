/*
 * A read-only text pane that shows appended text with emoticon codes drawn as icons. appendText
 * trims the oldest text beyond maxChars and inserts the new text plainly. replaceEmoticons then
 * swaps each known code in the new range for one placeholder character styled with that emoticon's
 * icon. When the view was at the bottom before the append, it queues ScrollTask, which reads
 * pendingBar and scrollPending through the static accessors to keep the view at the end.
 */
package melmerix;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

public final class EmoticonPane extends JTextPane implements FocusListener {

    private static SimpleAttributeSet plainStyle = new SimpleAttributeSet();
    private static boolean autoScroll = false;
    private Document document;
    private JScrollBar pendingBar;
    private int maxChars;
    private boolean scrollPending;
    private ScrollTask scrollTask;
    public final String emoticonCodes[];
    public final SimpleAttributeSet emoticonStyles[];
    public final int emoticonCount;
    public final EmoticonSet emoticonSource;
    /**
     * The Unicode object replacement character, one char long, that stands in for each icon.
     */
    public static final String placeholder;

    /**
     * Scans a copy of the inserted range and edits it alongside the document so that offsets stay
     * aligned. Replacing ":)" found at 5 removes two chars and leaves one, and the next search
     * starts at 6, just past the placeholder. Codes are handled in array order, so where codes
     * overlap the earlier one is replaced first.
     */
    private void replaceEmoticons(JTextPane pane, int offset, int length) {
        StyledDocument doc = pane.getStyledDocument();
        StringBuffer text = new StringBuffer(readText(pane, offset, length));
        try {
            for (int index = 0; index < emoticonCount; index++) {
                int found;
                for (int from = 0; emoticonCodes[index] != null; from = found + 1) {
                    if ((found = text.toString().indexOf(emoticonCodes[index], from)) < 0) {
                        break;
                    }
                    text.replace(found, found + emoticonCodes[index].length(), placeholder);
                    doc.remove(offset + found, emoticonCodes[index].length());
                    // A space goes in first and the styled placeholder after it, then the space is
                    // removed, leaving only the placeholder at offset + found.
                    doc.insertString(offset + found, " ", null);
                    doc.insertString(offset + found + 1, placeholder, emoticonStyles[index]);
                    doc.remove(offset + found, 1);
                }

            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Clamps the length to the text left after offset; any error yields an empty string.
     */
    private static String readText(JTextPane pane, int offset, int length) {
        try {
            int len = Math.min(length, pane.getDocument().getLength() - offset);
            return pane.getText(offset, len);
        } catch (Throwable throwable) {
            return "";
        }
    }

    public EmoticonPane(EmoticonLoader loader) {
        document = null;
        pendingBar = null;
        // Upper bound on document length; appendText drops text from the front to stay within it.
        maxChars = 32768;
        scrollPending = false;
        scrollTask = new ScrollTask(this, null);
        emoticonSource = loader.emoticonFile;
        emoticonCount = emoticonSource.getCount();
        emoticonCodes = loader.codes;
        emoticonStyles = loader.styles;
        setEditable(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        setBorder(null);
        document = getDocument();
        setFont(new Font("SansSerif", Font.BOLD, 14));
        addFocusListener(this);
        getCaret().setVisible(true);
        getCaret().setSelectionVisible(true);
    }

    public final void focusGained(FocusEvent focusevent) {
        getCaret().setVisible(true);
    }

    /**
     * Hides the caret but keeps any selection shown while unfocused.
     */
    public final void focusLost(FocusEvent focusevent) {
        getCaret().setVisible(false);
        getCaret().setSelectionVisible(true);
    }

    public final void appendText(String text) {
        JScrollBar scrollBar = null;
        boolean atEnd = false;
        // Auto-scroll works only when the grandparent is a JScrollPane, as with a viewport inside
        // a scroll pane.
        Container container = getParent().getParent();
        if (container instanceof JScrollPane) {
            scrollBar = ((JScrollPane) container).
                    getVerticalScrollBar();
            // Measured before the insert, so only a view already at the bottom follows new text.
            atEnd = scrollBar.getValue() + scrollBar.getVisibleAmount() >= scrollBar.getMaximum();
        }
        try {
            int total = document.getLength() + text.length();
            // For example, 32000 chars plus 1000 new gives 33000, so the first 232 chars are
            // removed.
            if (total > maxChars)
                document.remove(0, total - maxChars);
            int start = document.getLength();
            document.insertString(start, text, plainStyle);
            replaceEmoticons(this, start, document.getLength() - start);
            if (autoScroll)
                select(start, document.getLength());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (atEnd) {
            pendingBar = scrollBar;
            scrollPending = true;
            SwingUtilities.invokeLater(scrollTask);
        }
    }

    public static JScrollBar getPendingBar(EmoticonPane emoticonpane) {
        return emoticonpane.pendingBar;
    }

    public static boolean setScrollPending(EmoticonPane emoticonpane, boolean flag) {
        return emoticonpane.scrollPending = flag;
    }

    public static boolean isScrollPending(EmoticonPane emoticonpane) {
        return emoticonpane.scrollPending;
    }

    public static ScrollTask getScrollTask(EmoticonPane emoticonpane) {
        return emoticonpane.scrollTask;
    }

    static {
        placeholder = String.valueOf('\uFFFC');
    }

}
