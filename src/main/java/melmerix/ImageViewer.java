/*
 * Shows a shared drawing board: a picture in a scroll pane, shapes decoded from byte packets
 * painted over it, and short-lived circular markers. applyCommand turns each packet into a
 * DrawCommand; some types act on the board (loading a picture, clearing, moving commands between
 * shapes and overlays, switching the shapes view), and a remaining command goes to the front of
 * overlays when tracked, otherwise of shapes, where it is painted straight into the back buffer.
 * redraw rebuilds that buffer from the background and every shape, oldest first, and the canvas
 * copies it to the screen. ImageLoader supplies pictures from another thread, with loading holding
 * off the blank 640 by 480 page meanwhile, and a 100 ms Swing timer shows queued markers one at a
 * time.
 */
package melmerix;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.SoftBevelBorder;

public final class ImageViewer extends javax.swing.JPanel {
    /**
     * Sixteen opaque colours, so every four-bit colour field of a packet, 0 to 15, is a valid
     * index.
     */
    public java.awt.Color[] palette = null;
    public Color[] translucentPalette = null;
    public PresentationPanel presenter = null;
    public ImageLoader loader = null;
    // Inner class for the drawable image
    public JComponent canvas = new JComponent() {
        public final void paintComponent(java.awt.Graphics g) {
            if (buffer != null) {
                g.drawImage(showBuffer ? buffer : background, 0, 0, null);
                if (currentHotspot != null) {
                    g.setColor(translucentPalette[currentHotspot.colorIndex]);
                    g.fillOval(currentHotspot.bounds.x, currentHotspot.bounds.y,
                               currentHotspot.bounds.width - 1, currentHotspot.bounds.height - 1);
                    g.setColor(translucentPalette[0]);
                    g.drawOval(currentHotspot.bounds.x, currentHotspot.bounds.y,
                               currentHotspot.bounds.width - 1, currentHotspot.bounds.height - 1);
                }
            }
        }

        public final Dimension getPreferredSize() {
            return imageSize;
        }

        public final Dimension getMinimumSize() {
            return imageSize;
        }

        public final Dimension getMaximumSize() {
            return imageSize;
        }
    };
    /**
     * Returned by the canvas as its preferred, minimum and maximum size, so changing it resizes
     * the canvas once canvasPanel is revalidated; it is zero while no picture is ready.
     */
    public Dimension imageSize = new Dimension(0, 0);
    public Rectangle imageBounds = new Rectangle();
    /**
     * Committed commands, newest first; redraw walks it from the end so later commands paint over
     * earlier ones.
     */
    public LinkedList shapes = new LinkedList();
    /**
     * Commands kept aside, newest first: tracked ones and those removed by type 14 without
     * discarding, from where type 15 can bring one back.
     */
    public LinkedList overlays = new LinkedList();
    public LinkedList pendingHotspots = new LinkedList();
    public LinkedList hotspotPool = new LinkedList();
    public java.awt.Image background = null;
    public BufferedImage buffer = null;
    public Graphics2D bufferGraphics = null;
    public javax.swing.Timer refreshTimer;
    public Hotspot currentHotspot;
    public boolean showBuffer = true;
    public boolean loading = false;
    private JPanel canvasPanel;
    private JScrollPane scrollPane;

    public ImageViewer(PresentationPanel panel) {
        this.presenter = panel;
        initPalettes();
        buildLayout();

        // Initialize canvas component
        canvas = new JComponent() {
            // Paints nothing until a back buffer exists, then copies the buffer or the bare
            // background at the origin and draws the current marker over it; this component, not
            // the field's initial one, is placed in canvasPanel.
            public final void paintComponent(Graphics g) {
                if (buffer != null) {
                    g.drawImage(showBuffer ? buffer : background, 0, 0, null);
                    if (currentHotspot != null) {
                        g.setColor(translucentPalette[currentHotspot.colorIndex]);
                        g.fillOval(currentHotspot.bounds.x, currentHotspot.bounds.y,
                                   currentHotspot.bounds.width - 1, currentHotspot.bounds.height - 1);
                        g.setColor(translucentPalette[0]);
                        g.drawOval(currentHotspot.bounds.x, currentHotspot.bounds.y,
                                   currentHotspot.bounds.width - 1, currentHotspot.bounds.height - 1);
                    }
                }
            }

            public final Dimension getPreferredSize() {
                return imageSize;
            }

            public final Dimension getMinimumSize() {
                return imageSize;
            }

            public final Dimension getMaximumSize() {
                return imageSize;
            }
        };
        canvasPanel.add(canvas);

        // Start hotspot advance timer
        refreshTimer = new javax.swing.Timer(100, new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                ImageViewer.this.advanceHotspot();
            }
        });
        refreshTimer.start();
    }

    private void initPalettes() {
        palette = new Color[16];
        palette[0] = new Color(0, 0, 0);
        palette[1] = new Color(128, 0, 0);
        palette[2] = new Color(0, 128, 0);
        palette[3] = new Color(128, 128, 0);
        palette[4] = new Color(0, 0, 128);
        palette[5] = new Color(128, 0, 128);
        palette[6] = new Color(0, 128, 128);
        palette[7] = new Color(128, 128, 128);
        palette[8] = new Color(192, 192, 192);
        palette[9] = new Color(255, 0, 0);
        palette[10] = new Color(0, 255, 0);
        palette[11] = new Color(255, 255, 0);
        palette[12] = new Color(0, 0, 255);
        palette[13] = new Color(255, 0, 255);
        palette[14] = new Color(0, 255, 255);
        palette[15] = new Color(255, 255, 255);

        translucentPalette = new Color[16];
        translucentPalette[0] = new Color(0, 0, 0, 160);
        translucentPalette[1] = new Color(128, 0, 0, 160);
        translucentPalette[2] = new Color(0, 128, 0, 160);
        translucentPalette[3] = new Color(128, 128, 0, 160);
        translucentPalette[4] = new Color(0, 0, 128, 160);
        translucentPalette[5] = new Color(128, 0, 128, 160);
        translucentPalette[6] = new Color(0, 128, 128, 160);
        translucentPalette[7] = new Color(128, 128, 128, 160);
        translucentPalette[8] = new Color(192, 192, 192, 160);
        translucentPalette[9] = new Color(255, 0, 0, 160);
        translucentPalette[10] = new Color(0, 255, 0, 160);
        translucentPalette[11] = new Color(255, 255, 0, 160);
        translucentPalette[12] = new Color(0, 0, 255, 160);
        translucentPalette[13] = new Color(255, 0, 255, 160);
        translucentPalette[14] = new Color(0, 255, 255, 160);
        translucentPalette[15] = new Color(255, 255, 255, 160);
    }

    private void createBackBuffer() {
        if (imageSize.width > 0 && imageSize.height > 0) {
            buffer = (BufferedImage) createImage(imageSize.width, imageSize.height);
            if (buffer != null) {
                bufferGraphics = (Graphics2D) buffer.getGraphics();
                bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_ON);
            }
        }
    }

    /**
     * Makes a white 640 by 480 background and sets imageSize and imageBounds to match; while a
     * fetch runs it does nothing, and it returns whether a background now exists.
     */
    private boolean prepareBlankImage() {
        if (loading) return false;
        background = createImage(640, 480);
        if (null != background) {
            imageSize.setSize(640, 480);
            imageBounds.setBounds(0, 0, imageSize.width, imageSize.height);
            Graphics bg = background.getGraphics();
            bg.setColor(palette[15]);
            bg.fillRect(0, 0, 640, 480);
            bg.dispose();
        }
        return background != null;
    }

    private void releaseBuffer() {
        if (bufferGraphics != null) {
            bufferGraphics.dispose();
            bufferGraphics = null;
        }
        if (buffer != null) {
            buffer.flush();
            buffer = null;
        }
    }

    /**
     * Resets the board for a new picture: commands and queued markers are dropped, size goes to
     * zero, and buffer and background are freed before fetching or blanking.
     */
    public final void load(String imageURL) {
        clearShapes();
        imageSize.width = 0;
        imageSize.height = 0;
        imageBounds.setBounds(0, 0, imageSize.width, imageSize.height);
        releaseBuffer();
        if (background != null) {
            background.flush();
            background = null;
        }
        // An old fetch keeps running but, with running cleared, publishes nothing; loading is
        // cleared so it cannot block the blank page below.
        if (loader != null) {
            loader.running = false;
            loading = false;
        }
        if (null != imageURL && 0 != imageURL.length()) {
            // A string with :// after its first character is used as is; any other is appended to
            // the applet code base, so img/a.png becomes the code base followed by img/a.png.
            String loadURL = (imageURL.indexOf("://") > 0) ? imageURL : presenter.applet.codeBase + imageURL;
            loading = true;
            loader = new ImageLoader(this, loadURL);
            loader.start();
        } else if (!loading && prepareBlankImage()) {
            redraw();
        }
    }

    private void clearShapes() {
        shapes.clear();
        overlays.clear();
        pendingHotspots.clear();
        currentHotspot = null;
    }

    /** Draws the current picture, now that the frame is shown in the whiteboard applet */
    public final void activate() {
        redraw();
    }

    public final void unload() {
        load(null);
    }

    /**
     * Linear search for the first command with this id; since the lists are newest first, a
     * repeated id finds the most recent. Returns the removed command, or null when none matches.
     */
    private static DrawCommand removeShapeById(int id, LinkedList list) {
        ListIterator it = list.listIterator(0);
        while (it.hasNext()) {
            DrawCommand shape = (DrawCommand) it.next();
            if (shape.id == id) {
                list.remove(shape);
                return shape;
            }
        }
        return null;
    }

    private static void addShapeFirst(DrawCommand shape, LinkedList list) {
        list.addFirst(shape);
    }

    /**
     * Full rebuild of the buffer. Without a background it waits for a running fetch or falls back
     * to the blank page; a new buffer needs canvasPanel revalidated because the canvas reports
     * imageSize as its size.
     */
    public final void redraw() {
        if (null == background) {
            if (loading) return;
            if (!prepareBlankImage()) return;
        }
        if (null == buffer) {
            createBackBuffer();
            canvasPanel.revalidate();
        }
        if (bufferGraphics == null || background == null) return;

        bufferGraphics.drawImage(background, 0, 0, null);

        // Draw shapes in reverse order
        ListIterator it = shapes.listIterator(shapes.size());
        // Starting at the end paints the oldest command first, so newer ones land on top and a
        // recolour command sees everything issued before it.
        while (it.hasPrevious()) {
            DrawCommand shape = (DrawCommand) it.previous();
            shape.draw(bufferGraphics);
        }
        canvas.repaint();
    }

    /**
     * Called on each timer tick. With nothing queued the shown marker stays; otherwise its area is
     * repainted to erase it, the object is pooled, and the next marker is shown.
     */
    public final void advanceHotspot() {
        if (pendingHotspots.size() > 0) {
            if (currentHotspot != null) {
                canvas.repaint(currentHotspot.bounds.x - 1, currentHotspot.bounds.y - 1,
                             currentHotspot.bounds.width + 1, currentHotspot.bounds.height + 1);
                hotspotPool.addLast(currentHotspot);
                currentHotspot = null;
            }
            currentHotspot = (Hotspot) pendingHotspots.removeFirst();
            if (65535 == currentHotspot.bounds.x) {
                hotspotPool.addLast(currentHotspot);
                currentHotspot = null;
            } else {
                canvas.repaint(currentHotspot.bounds.x - 1, currentHotspot.bounds.y - 1,
                             currentHotspot.bounds.width + 1, currentHotspot.bounds.height + 1);
            }
        }
    }

    private static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Two bytes, low byte first: 0x34 then 0x12 gives 0x1234.
     */
    private int readShortLE(byte[] data, int offset) {
        return (readUnsignedByte(data, offset + 1) << 8) + readUnsignedByte(data, offset);
    }

    private int readShortBE(byte[] data, int offset) {
        return (readUnsignedByte(data, offset) << 8) + readUnsignedByte(data, offset + 1);
    }

    private int readSignedShortLE(byte[] data, int offset) {
        return toSigned16(readShortLE(data, offset));
    }

    /**
     * Four-bit two's complement: 0x7 stays 7, 0x8 becomes -8 and 0xF becomes -1.
     */
    private static int signExtendNibble(int nibble) {
        if ((nibble & 8) != 0) {
            return 0xFFFFFFF0 | (nibble & 0x0F);
        }
        return nibble & 0x0F;
    }

    private static int toSigned16(int value) {
        return value <= 32767 ? value : value - 65536;
    }

    private int lowNibbleSigned(int value) {
        return signExtendNibble(value & 0x0F);
    }

    /**
     * High nibble as a signed step: 0xF3 gives -1 here and 3 from lowNibbleSigned.
     */
    private int highNibbleSigned(int value) {
        return signExtendNibble((value & 0xF0) >> 4);
    }

    // Circular marker shown briefly over the image
    public static final class Hotspot {
        public Rectangle bounds = new Rectangle();
        public byte colorIndex;
    }

    /**
     * Reads a five-byte marker: x and y as unsigned big-endian shorts, then a byte whose low
     * nibble n gives radius 2 + 3n and whose high nibble gives the colour. For 100, 50 and 0x52
     * the radius is 8, the colour 5 and the bounds 92, 42, 16 by 16.
     */
    public final void addHotspot(byte[] data) {
        Hotspot hotspot;
        if (hotspotPool.size() > 0) {
            hotspot = (Hotspot) hotspotPool.removeFirst();
        } else {
            hotspot = new Hotspot();
        }
        int x = readShortBE(data, 0);
        int y = readShortBE(data, 2);
        int radius = 2 + (readUnsignedByte(data, 4) & 0x0F) * 3;
        hotspot.colorIndex = (byte)((readUnsignedByte(data, 4) & 0xF0) >> 4);
        hotspot.bounds.setBounds(x - radius, y - radius, 2 * radius, 2 * radius);
        pendingHotspots.addLast(hotspot);
        // Only the four newest stay queued; older ones go to the pool without being shown.
        while (pendingHotspots.size() > 4) {
            hotspotPool.addLast(pendingHotspots.removeFirst());
        }
    }

    // A single drawing command decoded from a packet
    public final class DrawCommand {
        public int flags;
        public int length;
        public int type;
        public int colorIndex;
        public int lineWidth;
        public int id;
        public int x1;
        public int y1;
        public int x2;
        public int y2;
        public Rectangle bounds = new Rectangle();
        public int[] xs;
        public int[] ys;
        public int pointCount;
        public BasicStroke stroke = null;
        public Font font;
        public JTextArea textArea;
        public ColorReplaceFilter recolor;

        /**
         * Paints this command into g with its palette colour and stroke, and the stroke stays set
         * on g afterwards. Types 3 and 7 outline a rectangle, 4 and 8 fill one, 5 and 6 do the
         * same for ovals, 10 draws a line, 11 fills the polygon, 12 paints text and 13 a polyline;
         * any other type draws nothing.
         */
        public final void draw(Graphics2D g) {
            g.setColor(palette[colorIndex]);
            if (stroke != null) {
                g.setStroke(stroke);
            }
            switch (type) {
                case 3:
                case 7:
                    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    break;
                case 4:
                case 8:
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    break;
                case 5:
                    g.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
                    break;
                case 6:
                    g.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
                    break;
                case 9:
                    // Recolours inside bounds clipped to the picture: the colour the buffer holds
                    // at x1, y1 is replaced by this command's colour wherever that exact value
                    // occurs there. It reads buffer rather than g, so it depends on everything
                    // painted before it; an exception is printed and the redraw goes on.
                    try {
                        Rectangle intersection = bounds.intersection(imageBounds);
                        BufferedImage subImage = buffer.getSubimage(
                            intersection.x, intersection.y,
                            intersection.width, intersection.height);
                        recolor.targetColor = buffer.getRGB(x1, y1);
                        FilteredImageSource source = new FilteredImageSource(subImage.getSource(), recolor);
                        Image recolored = createImage(source);
                        g.drawImage(recolored, intersection.x, intersection.y, null);
                        recolored.flush();
                        subImage.flush();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case 10:
                    g.drawLine(x1, y1, x2, y2);
                    break;
                case 11:
                    g.fillPolygon(xs, ys, pointCount);
                    break;
                case 12:
                    g.translate(x1, y1);
                    textArea.paint(g);
                    g.translate(-x1, -y1);
                    break;
                case 13:
                    g.drawPolyline(xs, ys, pointCount);
                    break;
            }
        }
    }

    /**
     * Decodes and applies one packet. Header: byte 1 flags with bit 0 meaning tracked, bytes 2-3
     * length, byte 4 type, byte 5 width in the low nibble and colour in the high, bytes 6-7 id,
     * bytes 8-15 four signed little-endian coordinates; type-specific fields start at byte 20.
     */
    public final void applyCommand(byte[] data) {
        DrawCommand shape = new DrawCommand();

        shape.flags = data[1];
        shape.length = readShortLE(data, 2);
        shape.type = readUnsignedByte(data, 4);
        shape.lineWidth = readUnsignedByte(data, 5) & 0x0F;
        shape.colorIndex = (readUnsignedByte(data, 5) & 0xF0) >> 4;
        shape.id = readShortLE(data, 6);
        shape.x1 = readSignedShortLE(data, 8);
        shape.y1 = readSignedShortLE(data, 10);
        shape.x2 = readSignedShortLE(data, 12);
        shape.y2 = readSignedShortLE(data, 14);
        shape.bounds.x = Math.min(shape.x1, shape.x2);
        shape.bounds.y = Math.min(shape.y1, shape.y2);
        shape.bounds.width = Math.abs(shape.x2 - shape.x1);
        shape.bounds.height = Math.abs(shape.y2 - shape.y1);
        shape.stroke = new BasicStroke(shape.lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        boolean tracking = (shape.flags & 1) != 0;
        boolean addToList = true;
        boolean redraw = false;

        switch (shape.type) {
            case 1: // Load image
                try {
                    // The URL is length minus 17 bytes from byte 20, for example 13 bytes when
                    // length is 30; with none, load gets null and shows a blank page.
                    int len = shape.length - 16 - 1;
                    String url = null;
                    if (len > 0) {
                        url = new String(data, 20, len, "UTF-8");
                    }
                    load(url);
                    shape = null;
                    redraw = false;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;

            case 2: // Clear
                // With shapes present, the command lists are cleared and the buffer is rebuilt
                // over the same picture; with none, the picture too is dropped for a blank page.
                if (shapes.size() > 0) {
                    clearShapes();
                    redraw = true;
                    break;
                }
                load(null);
                break;

            case 4: // Filled rect
                shape.stroke = new BasicStroke(1.0F);
                break;

            case 6: // Filled oval
                // Grows the oval by the line width, half on each side with integer division: width
                // 4 moves x and y back 2 and adds 4 to width and height, while width 5 moves back
                // 2 and adds 5.
                shape.bounds.x -= shape.lineWidth / 2;
                shape.bounds.y -= shape.lineWidth / 2;
                shape.bounds.width += shape.lineWidth;
                shape.bounds.height += shape.lineWidth;
                shape.stroke = new BasicStroke(1.0F);
                break;

            case 9: // Filter
                shape.recolor = new ColorReplaceFilter(ImageViewer.this, shape.bounds, palette[shape.colorIndex].getRGB());
                break;

            case 11: // Polygon marker
                shape.stroke = new BasicStroke(1.0F);
                // A fixed nine-point closed outline on a 4 by 4 grid, one unit being a third of
                // the bounds size, anchored at x1, y1 and lifted one pixel: with 30 by 30 bounds,
                // grid point 1, 3 lands at x1 + 10, y1 + 29.
                shape.pointCount = 9;
                shape.xs = new int[]{0, 0, 1, 2, 3, 3, 2, 1, 0};
                shape.ys = new int[]{1, 2, 3, 2, 1, 0, 1, 2, 1};
                int segWidth = shape.bounds.width / 3;
                int segHeight = shape.bounds.height / 3;
                for (int k = 0; k < shape.pointCount; k++) {
                    shape.xs[k] = shape.x1 + shape.xs[k] * segWidth;
                    shape.ys[k] = shape.y1 + shape.ys[k] * segHeight - 1;
                }
                break;

            case 12: // Text
                // Byte 20 is the size, raised 30 percent with integer division (10 becomes 13);
                // byte 21 gives bold when its low nibble is 6 or more and italic when bit 0x10 is
                // set.
                int styleFlags = readUnsignedByte(data, 21);
                int fontSize = 130 * readUnsignedByte(data, 20) / 100;
                int fontStyle = ((styleFlags & 0x0F) >= 6 ? Font.BOLD : 0) |
                               ((styleFlags & 0x10) > 0 ? Font.ITALIC : 0);
                // textLength covers the bytes from 22 on: font name, zero terminator and text,
                // plus one byte the text leaves out; with length 40 and a 5-byte name, the text is
                // the 15 bytes from 28.
                int textLength = shape.length - 18;

                // Font name is zero-terminated; the text follows the terminator
                int fontNameEnd = 0;
                // The scan stops at textLength bytes or the end of data; if the slices below are
                // then out of range, the command is dropped.
                while (fontNameEnd + 22 < 22 + textLength && 22 + fontNameEnd < data.length) {
                    if (0 == data[22 + fontNameEnd]) break;
                    fontNameEnd++;
                }

                try {
                    String fontName = new String(data, 22, fontNameEnd, "UTF-8");
                    String text = new String(data, fontNameEnd + 23,
                                           textLength - fontNameEnd - 2, "UTF-8");
                    shape.font = new Font(fontName, fontStyle, fontSize);
                    shape.textArea = new JTextArea(text, 0, 0);
                    shape.textArea.setBounds(0, 0, shape.bounds.width, shape.bounds.height);
                    shape.textArea.setLineWrap(true);
                    shape.textArea.setWrapStyleWord(true);
                    shape.textArea.setForeground(palette[shape.colorIndex]);
                    shape.textArea.setFont(shape.font);
                    shape.textArea.setOpaque(false);
                    shape.textArea.setVisible(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                    shape = null;
                }
                break;

            case 13: // Polyline
                // The first point is two signed shorts at bytes 20-23 and each further point is
                // one byte, giving length minus 19 points; fewer than one, or data shorter than 23
                // + count bytes, drops the command.
                shape.pointCount = shape.length - 16 - 3;
                if (shape.pointCount < 1 || 23 + shape.pointCount > data.length) {
                    shape = null;
                    break;
                }
                shape.xs = new int[shape.pointCount];
                shape.ys = new int[shape.pointCount];
                shape.xs[0] = readSignedShortLE(data, 20);
                shape.ys[0] = readSignedShortLE(data, 22);
                int offset = 24;
                for (int k = 1; k < shape.pointCount; k++) {
                    // Each byte steps from the previous point by its low nibble in x and its high
                    // nibble in y: 0xF3 moves 3 right and 1 up.
                    int delta = readUnsignedByte(data, offset);
                    shape.xs[k] = shape.xs[k - 1] + lowNibbleSigned(delta);
                    shape.ys[k] = shape.ys[k - 1] + highNibbleSigned(delta);
                    offset++;
                }
                break;

            case 14: // Remove shape, keeping it in overlays unless discarded
                // A non-zero width throws the removed command away; otherwise it moves to the
                // front of overlays. The buffer is rebuilt because a painted command cannot be
                // erased in place.
                boolean discard = shape.lineWidth > 0;
                shape = removeShapeById(shape.id, shapes);
                if (!discard && shape != null) {
                    addShapeFirst(shape, overlays);
                }
                addToList = false;
                redraw = true;
                break;

            case 15: // Take shape back from overlays
                // If found in overlays, the command rejoins shapes below as if new, unless this
                // packet is tracked.
                shape = removeShapeById(shape.id, overlays);
                break;

            case 16: // Show shapes
                showBuffer = true;
                break;

            case 17: // Hide shapes
                showBuffer = false;
                break;
        }

        // Tracked commands go to overlays unpainted. Others join shapes; with a buffer only this
        // command is painted into it, otherwise a full redraw is requested so the buffer gets
        // built.
        if (shape != null) {
            if (tracking) {
                addShapeFirst(shape, overlays);
            } else if (addToList) {
                addShapeFirst(shape, shapes);
                if (null == bufferGraphics) {
                    redraw = true;
                } else {
                    try {
                        shape.draw(bufferGraphics);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    repaint();
                }
            }
        }

        if (redraw) {
            redraw();
        }
    }

    /**
     * canvasPanel is the scroll view, left-aligned on grey so a small picture sits at the left;
     * each time it is shown the board is redrawn.
     */
    private void buildLayout() {
        scrollPane = new JScrollPane();
        canvasPanel = new JPanel();

        setLayout(new BorderLayout());
        scrollPane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
        canvasPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        canvasPanel.setBackground(new Color(0x66, 0x66, 0x66));
        canvasPanel.addComponentListener(new ComponentAdapter() {
            public final void componentShown(ComponentEvent e) {
                ImageViewer.onShown(ImageViewer.this, e);
            }
        });
        scrollPane.setViewportView(canvasPanel);
        add(scrollPane, java.awt.BorderLayout.CENTER);
    }

    private void refreshView() {
        redraw();
    }

    public static void onShown(ImageViewer viewer, ComponentEvent e) {
        viewer.refreshView();
    }
}
