package melmerix;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.SimpleDateFormat;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

public final class EmoticonPane extends JTextPane implements FocusListener {

    private static String timeFormat = "kk:mm:ss";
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
    public static final String placeholder;

    private void replaceEmoticons(JTextPane t, int a, int b) {
        StyledDocument doc = t.getStyledDocument();
        String s = readText(t, a, b);
        StringBuffer ct = new StringBuffer(s);
        try {
            for (int pos = 0; pos < emoticonCount; pos++) {
                int ptr;
                for (int find = 0; emoticonCodes[pos] != null; find = ptr + 1) {
                    if ((ptr = ct.toString().indexOf(emoticonCodes[pos], find)) < 0) {
                        break;
                    }
                    ct.replace(ptr, ptr + emoticonCodes[pos].length(), placeholder);
                    doc.remove(a + ptr, emoticonCodes[pos].length());
                    doc.insertString(a + ptr, " ", null);
                    doc.insertString(a + ptr + 1, placeholder, emoticonStyles[pos]);
                    doc.remove(a + ptr, 1);
                }

            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static String readText(JTextPane t, int a, int b) {
        try {
            int len = Math.min(b, t.getDocument().getLength() - a);
            return t.getText(a, len);
        } catch (Throwable throwable) {
            return "";
        }
    }

    public EmoticonPane(EmoticonLoader loader) {
        document = null;
        pendingBar = null;
        maxChars = 32768;
        scrollPending = false;
        scrollTask = new ScrollTask(this, null);
        emoticonSource = loader.emoticonFile;
        emoticonCount = emoticonSource.getCount();
        emoticonCodes = loader.codes;
        emoticonStyles = loader.styles;
        setEditable(false);
        setCursor(Cursor.getPredefinedCursor(2));
        setBorder(null);
        document = getDocument();
        setFont(new Font("SansSerif", 1, 14));
        addFocusListener(this);
        getCaret().setVisible(true);
        getCaret().setSelectionVisible(true);
    }

    public final void focusGained(FocusEvent focusevent) {
        getCaret().setVisible(true);
    }

    public final void focusLost(FocusEvent focusevent) {
        getCaret().setVisible(false);
        getCaret().setSelectionVisible(true);
    }

    public final void appendText(String s) {
        JScrollBar jscrollbar = null;
        boolean flag = false;
        Container container = getParent().getParent();
        if (container instanceof JScrollPane) {
            jscrollbar = ((JScrollPane) container).
                    getVerticalScrollBar();
            flag = jscrollbar.getValue() + jscrollbar.getVisibleAmount() >= jscrollbar.getMaximum();
        }
        try {
            int l = document.getLength();
            int j = l + s.length();
            if (j > maxChars)
                document.remove(0, j - maxChars);
            int i = document.getLength();
            document.insertString(i, s, plainStyle);
            replaceEmoticons(this, i, document.getLength() - i);
            if (autoScroll)
                select(i, document.getLength());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (flag) {
            pendingBar = jscrollbar;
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
        new SimpleDateFormat(timeFormat);
        new StringBuffer(1024);
        placeholder = String.valueOf('\uFFFC');
    }

}
