/*
 * Operations AudioDecoder calls on a mode's decoder: frame decoding, stereo expansion, enhancement
 * flag and frame size.
 */
package melmerix;

import java.io.StreamCorruptedException;

public interface FrameDecoder {

    int decodeFrame(BitReader bits, float[] out) throws StreamCorruptedException;

    void decodeStereo(float[] samples, int frameSize);

    void setEnhanced(boolean enhanced);

    int getFrameSize();

    boolean isDtx();

    float[] getPiGain();

    float[] getExcitation();

    float[] getInnovation();
}
