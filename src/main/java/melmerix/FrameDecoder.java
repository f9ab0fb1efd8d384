package melmerix;

import java.io.StreamCorruptedException;

public interface FrameDecoder {

    int decodeFrame(BitReader bitreader, float f[]) throws StreamCorruptedException;

    void processSamples(float af[], int i);

    void setConcealed(boolean flag);

    int getFrameSize();

    boolean isReady();

    float[] getCoefficients();

    float[] getOutput();

    float[] getState();
}
