/*
 * Builds a presentation.bin in memory. frame() appends a kind byte, a 2-byte length and the
 * payload to one buffer and counts the frame. audio() encodes a 440 Hz tone with the Speex encoder
 * and adds 24 hundredths per frame. write() copies the pages from the web folder, draws the board
 * image, writes two HTML documents and a header of magic, version, total hundredths and frame
 * count, followed by the frames. Every frame must be added before write, since the header takes
 * count and hundredths as they stand then.
 */
package melmerix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.xiph.speex.SpeexEncoder;

/** Writes a presentation folder: the shipped pages, and a presentation.bin made with the reference encoder. */
final class Presentation {
    /**
     * Frame kind codes, written as the first byte of each frame.
     */
    static final int AUDIO = 1, CAPTION = 2, SPEAKER = 3, DOCUMENT = 4, CLICKMAP = 5, IMAGE = 6, COMMANDS = 7;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream frames = new DataOutputStream(bytes);
    private final SpeexEncoder encoder = new SpeexEncoder();
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /**
     * Frames appended so far; written to the header as the frame count.
     */
    private int count;
    /**
     * Total audio time in hundredths of a second; write puts it in the header.
     */
    private int hundredths;
    /**
     * Running sample index, so the tone continues across audio calls instead of restarting at
     * phase zero.
     */
    private int sample;

    Presentation() {
        // Encoder mode 1, quality 8, 16000 Hz, one channel.
        encoder.init(1, 8, 16000, 1);
    }

    Presentation frame(int kind, byte[] data) throws IOException {
        frames.writeByte(kind);
        // Big-endian 16-bit length, so a payload holds at most 65535 bytes.
        frames.writeShort(data.length);
        frames.write(data);
        count++;
        return this;
    }

    Presentation text(int kind, String text) throws IOException {
        return frame(kind, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds audio frames of a 440 Hz tone, each 12 Speex wideband frames (240 ms) */
    Presentation audio(int frameCount) throws IOException {
        for (int f = 0; f < frameCount; f++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < 12; i++) {
                // 320 samples at 16000 Hz are 20 ms, so 12 of them make the 240 ms counted as 24
                // hundredths below.
                short[] pcm = new short[320];
                for (int j = 0; j < 320; j++, sample++)
                    pcm[j] = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
                encoder.processData(pcm, 0, 320);
                // The encoded size is read after each processData call, so the buffer fits exactly
                // that frame's coded bytes.
                byte[] coded = new byte[encoder.getProcessedDataByteSize()];
                encoder.getProcessedData(coded, 0);
                data.write(coded);
            }
            // Kept apart from the frames so audioData can give a test the bare Speex stream to
            // decode as a reference.
            audio.write(data.toByteArray());
            frame(AUDIO, data.toByteArray());
            hundredths += 24;
        }
        return this;
    }

    /** The audio frames' Speex data, in order */
    byte[] audioData() {
        return audio.toByteArray();
    }

    /** A whiteboard command: the 16-byte head and what follows it; its length leaves out the first 4 bytes */
    static byte[] command(int type, int flags, int color, int width, int id, int x1, int y1, int x2, int y2, byte[] tail) {
        byte[] data = new byte[16 + tail.length];
        // The length excludes the first 4 bytes; an empty tail gives 16 bytes and length 12.
        int length = data.length - 4;
        // Multi-byte values go low byte first (x1, then x1 >> 8). Colour takes the high nibble and
        // width the low nibble of byte 5, so colour 12 with width 1 gives 0xC1.
        int[] head = {0, flags, length, length >> 8, type, color << 4 | width, id, id >> 8, x1, x1 >> 8, y1, y1 >> 8, x2, x2 >> 8, y2, y2 >> 8};
        for (int i = 0; i < 16; i++)
            data[i] = (byte) head[i];
        System.arraycopy(tail, 0, data, 16, tail.length);
        return data;
    }

    static byte[] clickmap(int x, int y, int size) {
        // Unlike command, x and y are written high byte first, followed by one size byte.
        return new byte[] {(byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) size};
    }

    /** Writes the pages, the emoticons, a red 200 x 100 board.png and presentation.bin into folder */
    Path write(Path folder) throws IOException {
        return write(folder, "melmeRix Presentation", 1);
    }

    Path write(Path folder, String magic, int version) throws IOException {
        // The img folder must exist before img/e.bin and img/e.txt are copied into it.
        Files.createDirectories(folder.resolve("img"));
        for (String page : new String[] {"index.htm", "wb.htm", "img/e.bin", "img/e.txt"})
            Files.copy(Paths.get("web", page), folder.resolve(page), StandardCopyOption.REPLACE_EXISTING);
        BufferedImage board = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = board.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 100);
        ImageIO.write(board, "png", folder.resolve("board.png").toFile());
        Files.write(folder.resolve("doc1.htm"), "<html><body>First document</body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("doc2.htm"), "<html><body>Second document</body></html>".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // writeUTF writes a 2-byte length and then the string; the tests pass another magic or
        // version to make files the player rejects.
        out.writeUTF(magic);
        out.writeByte(version);
        // Total time and frame count follow as 4-byte big-endian ints, ahead of the frames.
        out.writeInt(hundredths);
        out.writeInt(count);
        out.write(bytes.toByteArray());
        Files.write(folder.resolve("presentation.bin"), file.toByteArray());
        return folder;
    }

    /**
     * The try presentation: two speakers, a caption and two documents, then a cold stretch (image,
     * commands, clickmaps) to the end; 17 audio frames, seconds 0 to 4.
     */
    static Presentation sample() throws IOException {
        // Counting the frames: 3 texts, 5 audio, 2 texts, 4 audio, 5 non-audio, 8 audio, giving 27
        // frames. The 17 audio frames make 17 × 24 = 408 hundredths.
        return new Presentation()
                .text(DOCUMENT, "doc1.htm")
                .text(SPEAKER, "Alice")
                .text(CAPTION, "Hello :) there")
                .audio(5)
                .text(SPEAKER, "Bob")
                .text(DOCUMENT, "doc2.htm")
                .audio(4)
                .text(IMAGE, "board.png")
                .frame(CLICKMAP, clickmap(100, 50, 2))
                .frame(COMMANDS, command(4, 0, 12, 1, 1, 20, 20, 60, 40, new byte[0]))
                .frame(COMMANDS, command(10, 0, 10, 3, 2, 100, 10, 100, 90, new byte[0]))
                .frame(CLICKMAP, clickmap(150, 60, 3))
                .audio(8);
    }
}
