package melmerix;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The emoticon icons, read at once from one file: an int count, then each image (PNG or GIF) as
 * an int length and that many bytes.
 */
public final class EmoticonSet {

    private final ImageIcon[] icons;

    public EmoticonSet(String url) throws IOException {
        DataInputStream input = new DataInputStream(new URL(url).openStream());
        try {
            icons = new ImageIcon[input.readInt()];
            for (int i = 0; i < icons.length; i++) {
                byte[] image = new byte[input.readInt()];
                input.readFully(image);
                icons[i] = new ImageIcon(image);
            }
        } finally {
            input.close();
        }
    }

    public final int getCount() {
        return icons.length;
    }

    public final ImageIcon getIcon(int index) {
        return icons[index];
    }
}
