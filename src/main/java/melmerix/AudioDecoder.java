/*
 * Turns encoded audio frames into 16-bit little-endian PCM bytes. configure must run first: it
 * picks a FrameDecoder by mode, sizes the float and PCM buffers and resets the shared BitReader.
 * Each feed loads the bytes into that reader, decodes one frame into samples, then clamps, rounds
 * and appends them to pcmBuffer. readPcmBytes then drains everything queued since the last read. A
 * null array decodes a frame with no bit source.
 */
package melmerix;

import java.io.StreamCorruptedException;

public final class AudioDecoder {

    private int channels;
    private float[] samples;
    private short[] pcmBuffer;
    private int pcmCount;
    private FrameDecoder frameDecoder;
    private int frameSize;
    private BitReader bits;

    public AudioDecoder() {
        channels = 0;
        bits = new BitReader();
    }

    /**
     * Unknown modes return false before any field changes, so the earlier decoder and buffers stay
     * in use. Both buffers hold sampleRate * channelCount * 2 values, so 8000 with 2 channels
     * gives 32000.
     */
    public final boolean configure(int mode, int sampleRate, int channelCount, boolean enhanced) {
        switch (mode) {
            case 0:
                frameDecoder = new BaseModeDecoder();
                ((BaseModeDecoder) frameDecoder).init();
                break;

            case 1:
                frameDecoder = new ExtendedModeDecoder();
                ((ExtendedModeDecoder) frameDecoder).initMode1();
                break;

            case 2:
                frameDecoder = new ExtendedModeDecoder();
                ((ExtendedModeDecoder) frameDecoder).initMode2();
                break;

            default:
                return false;
        }
        frameDecoder.setEnhanced(enhanced);
        frameSize = frameDecoder.getFrameSize();
        channels = channelCount;
        int j = sampleRate * channelCount;
        samples = new float[j * 2];
        pcmBuffer = new short[j * 2];
        pcmCount = 0;
        bits.reset();
        return true;
    }

    /**
     * Writes each queued sample low byte first, so -2 (0xFFFE) becomes 0xFE then 0xFF. Returns
     * twice the sample count, or 0 when nothing is queued; out needs that many bytes from offset.
     */
    public final int readPcmBytes(byte[] out, int offset) {
        if (pcmCount <= 0)
            return pcmCount;
        for (int i = 0; i < pcmCount; i++) {
            out[offset + (i << 1)] = (byte) (pcmBuffer[i] & 0xff);
            out[offset + (i << 1) + 1] = (byte) (pcmBuffer[i] >> 8 & 0xff);
        }

        int k = pcmCount * 2;
        pcmCount = 0;
        return k;
    }

    public final void feed(byte[] data, int offset, int length)
            throws StreamCorruptedException {
        if (data == null) {
            processFrame(true);
            return;
        } else {
            bits.setData(data, offset, length);
            processFrame(false);
            return;
        }
    }

    private void processFrame(boolean flag)
            throws StreamCorruptedException {
        if (flag)
            frameDecoder.decodeFrame(null, samples);
        else
            frameDecoder.decodeFrame(bits, samples);
        if (channels == 2) {
            frameDecoder.decodeStereo(samples, frameSize);
        }
        int i = 0;
        // Clamping to the 16-bit range first keeps the short cast below from wrapping.
        for (i = 0; i < frameSize * channels; i++) {
            if (samples[i] > 32767F) {
                samples[i] = 32767F;
                continue;
            }
            if (samples[i] < -32768F) {
                samples[i] = -32768F;
            }
        }

        for (i = 0; i < frameSize * channels; i++) {
            // Rounds half away from zero, so 1.5 becomes 2 and -1.5 becomes -2; pcmCount keeps
            // growing across frames until readPcmBytes resets it.
            pcmBuffer[pcmCount] = samples[i] <= 0.0F ? (short) (samples[i] - 0.5D) : (short) (samples[i] + 0.5D);
            pcmCount++;
        }

    }

}
