/*
 * Tests AudioDecoder against the reference encoder and decoder on synthetic input. The first test
 * requires byte-identical PCM for every mode, several qualities, both signal kinds and the
 * enhancer off and on. The other tests check that stereo keeps the 4:1 channel balance, that a
 * lost packet yields sound and decoding goes on, and that in-band requests and user data are
 * skipped while a malformed packet throws. The last two test a pitch gain limit and that two
 * filter routines agree.
 */
package melmerix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xiph.speex.Bits;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/** AudioDecoder as a library call, against the reference decoder */
class AudioDecoderTest {

    /** Two seconds of a voiced, speech-like sound, or of a tone sweep; right is a quarter of left */
    static short[] signal(int rate, int channels, boolean speech) {
        short[] pcm = new short[2 * rate * channels];
        double phase = 0;
        for (int i = 0; i < 2 * rate; i++) {
            double t = (double) i / rate;
            // Speech glides its pitch around 120 Hz at 1.5 Hz; the sweep rises from 300 Hz to 3300
            // Hz over the two seconds.
            double pitch = speech ? 120 + 40 * Math.sin(2 * Math.PI * 1.5 * t) : 300 + 1500 * t;
            phase += 2 * Math.PI * pitch / rate;
            double value = 0;
            // The loop runs only for speech: 19 harmonics shaped by bumps near 700 and 1800 Hz.
            for (int h = 1; speech && h < 20; h++)
                value += Math.sin(h * phase) / h * (Math.exp(-Math.pow((h * pitch - 700) / 400, 2)) + 0.5 * Math.exp(-Math.pow((h * pitch - 1800) / 500, 2)));
            // The speech level swings at 3 Hz, between 0.2 and 1.0 of its peak.
            value = speech ? 6000 * value * (0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * t)) : 8000 * Math.sin(phase);
            for (int c = 0; c < channels; c++)
                pcm[i * channels + c] = (short) (c == 0 ? value : value / 4);
        }
        return pcm;
    }

    /** Encodes the signal with the reference encoder, one packet a frame */
    static List<byte[]> encode(int mode, int quality, int channels, boolean speech) {
        SpeexEncoder encoder = new SpeexEncoder();
        // The rate doubles per mode: 8000, 16000 and 32000 Hz.
        encoder.init(mode, quality, 8000 << mode, channels);
        int size = encoder.getFrameSize() * channels;
        short[] pcm = signal(8000 << mode, channels, speech);
        List<byte[]> packets = new ArrayList<byte[]>();
        // Only whole frames are encoded; the remainder at the end is dropped.
        for (int i = 0; i + size <= pcm.length; i += size) {
            encoder.processData(pcm, i, size);
            byte[] packet = new byte[encoder.getProcessedDataByteSize()];
            encoder.getProcessedData(packet, 0);
            packets.add(packet);
        }
        return packets;
    }

    static byte[] decode(AudioDecoder decoder, byte[] packet) throws StreamCorruptedException {
        // Room for the largest frame, 640 samples of two channels at two bytes each.
        byte[] pcm = new byte[4 * 640];
        decoder.feed(packet, 0, packet == null ? 0 : packet.length);
        return Arrays.copyOf(pcm, decoder.readPcmBytes(pcm, 0));
    }

    @Test
    void decodesLikeTheReferenceInEveryMode() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            for (int quality : new int[] {1, 3, 5, 8, 10}) {
                for (boolean speech : new boolean[] {true, false}) {
                    List<byte[]> packets = encode(mode, quality, 1, speech);
                    for (boolean enhanced : new boolean[] {false, true}) {
                        AudioDecoder decoder = new AudioDecoder();
                        decoder.configure(mode, 8000 << mode, 1, enhanced);
                        SpeexDecoder reference = new SpeexDecoder();
                        reference.init(mode, 8000 << mode, 1, enhanced);
                        for (byte[] packet : packets) {
                            reference.processData(packet, 0, packet.length);
                            byte[] expected = new byte[2 * 640];
                            expected = Arrays.copyOf(expected, reference.getProcessedData(expected, 0));
                            byte[] actual = decode(decoder, packet);
                            // One packet gives 160, 320 or 640 samples for modes 0, 1 and 2.
                            assertEquals(160 << mode, actual.length / 2);
                            assertArrayEquals(expected, actual, "mode " + mode + " quality " + quality + " enhanced " + enhanced);
                        }
                    }
                }
            }
        }
    }

    @Test
    void stereoKeepsTheStreamsBalance() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            AudioDecoder decoder = new AudioDecoder();
            decoder.configure(mode, 8000 << mode, 2, false);
            double left = 0, right = 0;
            List<byte[]> packets = encode(mode, 8, 2, true);
            for (int p = 0; p < packets.size(); p++) {
                byte[] pcm = decode(decoder, packets.get(p));
                assertEquals(2 * (160 << mode), pcm.length / 2);
                // The first 20 packets are skipped; each step of 4 bytes reads one left and one
                // right little-endian sample.
                for (int i = 0; p >= 20 && i < pcm.length; i += 4) {
                    left += Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8));
                    right += Math.abs((short) (pcm[i + 2] & 0xff | pcm[i + 3] << 8));
                }
            }
            // Left carries four times right, so the ratio must lie within 3.8 to 4.2.
            assertEquals(4.0, left / right, 0.2, "mode " + mode);
        }
    }

    @Test
    void concealsALostFrameAndGoesOn() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            AudioDecoder decoder = new AudioDecoder();
            decoder.configure(mode, 8000 << mode, 1, true);
            List<byte[]> packets = encode(mode, 8, 1, true);
            for (int p = 0; p < 20; p++)
                decode(decoder, packets.get(p));
            // A null packet stands for the lost packet 20, which is never fed.
            byte[] concealed = decode(decoder, null);
            assertEquals(2 * (160 << mode), concealed.length);
            assertTrue(energy(concealed) > 0, "mode " + mode);
            for (int p = 21; p < 40; p++)
                assertEquals(2 * (160 << mode), decode(decoder, packets.get(p)).length);
            assertTrue(energy(decode(decoder, packets.get(40))) > 0);
        }
    }

    static long energy(byte[] pcm) {
        long sum = 0;
        for (int i = 0; i < pcm.length; i += 2)
            sum += Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8));
        return sum;
    }

    @Test
    void skipsInBandRequestsAndRejectsUnknownModes() throws Exception {
        List<byte[]> packets = encode(0, 5, 1, true);
        byte[] plain = packets.get(10);
        Bits bits = new Bits();
        bits.init();
        // Each mode is written as a 0 bit followed by 4 mode bits, hence 5 bits. Mode 13 with
        // count 1 skips 5 + 8 bits, the 13 that follow, and mode 14 with code 2 skips the next 4.
        bits.pack(13, 5);          // a user request of one byte
        bits.pack(1, 4);
        bits.pack(0x1abc, 13);
        bits.pack(14, 5);          // a codec request with 4 bits
        bits.pack(2, 4);
        bits.pack(5, 4);
        for (int i = 0; i < plain.length * 8; i++)
            bits.pack(plain[i / 8] >> (7 - i % 8) & 1, 1);
        byte[] requested = Arrays.copyOf(bits.getBuffer(), bits.getBufferSize());
        AudioDecoder one = new AudioDecoder();
        AudioDecoder two = new AudioDecoder();
        one.configure(0, 8000, 1, false);
        two.configure(0, 8000, 1, false);
        for (int p = 0; p < 10; p++) {
            decode(one, packets.get(p));
            decode(two, packets.get(p));
        }
        // Both decoders share the same history, so the requests must leave the decoded frame
        // unchanged.
        assertArrayEquals(decode(one, plain), decode(two, requested));
        assertThrows(StreamCorruptedException.class, () -> one.feed(new byte[] {0x50, 0, 0, 0}, 0, 4));
    }

    @Test
    void pitchGainsAreLimitedAfterALoss() {
        // gains 0.5, 0.5 and -0.5: their weight 0.5 + 0.5 + 0.25 is cut down to the bound 0.9
        CodebookSynth synth = new CodebookSynth(new int[] {0, 0, -64}, 0, 0);
        BitReader bits = new BitReader();
        bits.reset();
        bits.setData(new byte[1], 0, 1);
        float[] gains = new float[3];
        synth.generate(new float[200], 100, 40, 0, 40, gains, bits, 1, 0, 0.9F);
        // 0.9 / 1.25 = 0.72, so each 0.5 tap scales to 0.36.
        assertArrayEquals(new float[] {0.36F, 0.36F, -0.36F}, gains, 1e-6F);
    }

    @Test
    void synthesisFilterReadsItsMemoryAtTheOffset() {
        float[] a = {1, -0.5F, 0.25F}, b = {1, 0.3F, 0.1F};
        float[] signal = {1, 2, 3, 4}, inPlace = signal.clone(), out = new float[4];
        float[] memory = {9, 9, 0.5F, -0.5F}, memoryCopy = memory.clone();
        // Both routines get the same memory, in separate copies, with 2 as its offset; the two
        // entries before the offset are 9.
        PostFilter.filterBlock(signal, 0, b, a, out, 0, 4, 2, memory, 2);
        PostFilter.applyIirSection(inPlace, 0, b, a, 4, 2, memoryCopy, 2);
        assertArrayEquals(inPlace, out);
    }
}
