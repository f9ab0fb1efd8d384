package melmerix;

/**
 * Pitch excitation with the lag and gain given by the frame instead of read per sub-frame.
 */
public final class ForcedPitchSource extends ExcitationSource {
    public final int generate(float excBuf[], int off, int lagOffset, float pitchGain, int frameSize, float coefs[], BitReader br, int frameNum, int lastT, float pitchL) {
        if (pitchGain > 0.99F)
            pitchGain = 0.99F;
        for (int i = 0; i < frameSize; i++)
            excBuf[off + i] = excBuf[off + i - lagOffset] * pitchGain;

        coefs[0] = 0.0F;
        coefs[1] = pitchGain;
        coefs[2] = 0.0F;
        return lagOffset;
    }
}
