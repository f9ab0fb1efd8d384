/*
 * Loads up to 50 emoticons: icons from an EmoticonSet built on iconUrl, and one UTF-16 text line
 * per icon holding a code, a space and a description. For each entry it stores the code, the
 * description, a label, and a text style carrying the code and the icon. With a null callback the
 * work runs on the calling thread inside the constructor; otherwise it runs on this thread. The
 * arrays are complete only once loaded is true.
 */
package melmerix;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class EmoticonLoader extends Thread {

    public final String iconUrl;
    public final String textUrl;
    public PresentationCallback listener;
    public EmoticonSet emoticonFile;
    /**
     * Number of entries, capped at 50; when the set reports none, it keeps that non-positive count
     * and no arrays are made.
     */
    public int count;
    public SimpleAttributeSet styles[];
    public String codes[];
    public String descriptions[];
    public String labels[];
    /**
     * Set only after every line was read; any failure leaves it false and the arrays partly
     * filled.
     */
    public boolean loaded;

    public EmoticonLoader(String iconUrl, String textUrl, PresentationCallback callback) {
        emoticonFile = null;
        count = 0;
        styles = null;
        codes = null;
        descriptions = null;
        labels = null;
        loaded = false;
        this.iconUrl = iconUrl;
        this.textUrl = textUrl;
        listener = callback;
        if (null == this.listener) {
            run();
        } else {
            start();
        }
    }

    public final void run() {
        BufferedReader bufferedreader = null;
        try {
            emoticonFile = new EmoticonSet(iconUrl);
            count = emoticonFile.getCount();
            // An empty set returns here and skips the callback step at the end.
            if (count <= 0) {
                return;
            }
            if (count > 50)
                count = 50;
            codes = new String[count];
            descriptions = new String[count];
            labels = new String[count];
            styles = new SimpleAttributeSet[count];
            bufferedreader = new BufferedReader(new InputStreamReader(new URL(textUrl).openStream(), "UTF-16"));
            for (int j = 0; j < count; j++) {
                String line = bufferedreader.readLine();
                // Splits at the first space; a line without one, or fewer lines than icons, throws
                // and is caught below.
                int space = line.indexOf(' ');
                codes[j] = line.substring(0, space);
                descriptions[j] = line.substring(space + 1);
                emoticonFile.getIcon(j).setDescription(descriptions[j]);
                // The label is the description, three spaces, then the code, e.g. "smile   :)".
                labels[j] = descriptions[j] + "   " + codes[j];
                styles[j] = new SimpleAttributeSet();
                styles[j].addAttribute("emoticon", codes[j]);
                StyleConstants.setIcon(styles[j], emoticonFile.getIcon(j));
                StyleConstants.setSpaceBelow(styles[j], 0.0F);
                StyleConstants.setSpaceAbove(styles[j], 0.0F);
                StyleConstants.setLineSpacing(styles[j], 0.0F);
            }

            bufferedreader.close();
            loaded = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (bufferedreader != null) {
                try {
                    bufferedreader.close();
                } catch (Throwable closeError) {
                }
            }
        }
        if (listener != null) {
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                }

            });
        }
    }
}
