/*
 * Pixel filter that swaps each pixel exactly equal to targetColor for replacementColor and passes
 * all others through unchanged.
 */
package melmerix;

import java.awt.Rectangle;
import java.awt.image.RGBImageFilter;

public final class ColorReplaceFilter extends RGBImageFilter {
    public int targetColor;
    public int replacementColor;

    public ColorReplaceFilter(ImageViewer viewer, Rectangle bounds, int newColor) {
        replacementColor = newColor;
    }

    public final int filterRGB(int x, int y, int argb) {
        return argb == targetColor ? replacementColor : argb;
    }
}
