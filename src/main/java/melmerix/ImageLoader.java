/*
 * Fetches a picture on its own thread and, if still wanted, hands it to the viewer: background,
 * imageSize and imageBounds are set, then a redraw is queued on the Swing event thread. The viewer
 * cancels a stale fetch by clearing running, after which nothing is published. The viewer's
 * loading flag stays true until the fetch ends, which keeps the viewer from making its blank page
 * in the meantime.
 */
package melmerix;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public final class ImageLoader extends Thread {
    public boolean running = true;
    public String url = null;
    private final ImageViewer owner;

    public ImageLoader(ImageViewer viewer, String urlString) {
        owner = viewer;
        url = urlString;
    }

    public final void run() {
        try {
            owner.loading = true;
            BufferedImage image = ImageIO.read(new URL(url));
            // ImageIO.read returns null for a format it cannot decode, which leaves loading set so
            // the block below treats it like an error.
            if (running && image != null) {
                owner.background = image;
                owner.imageSize.setSize(image.getWidth(), image.getHeight());
                owner.imageBounds.setBounds(0, 0, owner.imageSize.width, owner.imageSize.height);
                SwingUtilities.invokeLater(new Runnable() {
                    private final ImageLoader loader;

                    {
                        this.loader = ImageLoader.this;
                    }

                    public final void run() {
                        getOwner(loader).redraw();
                    }
                });
                if (running) {
                    owner.loading = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // An unreachable or unreadable image ends the load too, and the board shows its blank page
        if (running && owner.loading) {
            owner.loading = false;
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    owner.redraw();
                }
            });
        }
    }

    public static ImageViewer getOwner(ImageLoader loader) {
        return loader.owner;
    }
}
