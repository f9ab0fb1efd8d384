package melmerix;

/**
 * Rebuilds one subframe of excitation from a three-tap pitch predictor read from the bit stream.
 * generate reads a lag and a gain-table index, may scale the three gains down and copies them to
 * coefs. It then overwrites excBuf from off with a weighted sum of past excitation at lags t+1, t
 * and t-1.
 */
public final class CodebookSynth extends ExcitationSource {

    private float[][] history;
    private float[] gains;
    private int table[];
    private int indexBits;
    private int lagBits;

    public final int generate(float excBuf[], int off, int lagOffset, float pitchGain, int frameSize, float coefs[], BitReader br, int frameNum, int lastT, float pitchL) {
        int idx = br.readBits(lagBits);
        int t = idx + lagOffset;
        int entry = br.readBits(indexBits);
        // Each table value v gives a gain of 0.5 + v/64, so v = 32 gives 1.0.
        gains[0] = 0.5F + 0.015625F * table[entry * 3];
        gains[1] = 0.5F + 0.015625F * table[entry * 3 + 1];
        gains[2] = 0.5F + 0.015625F * table[entry * 3 + 2];
        // After the first frame, a lag above lastT limits the summed gains to pitchL, or to 0.4 *
        // pitchL from frame 4, capped at 0.95. Gains 0.6, 0.6 and 0.3 with pitchL 1 sum to 1.5 and
        // are scaled by 0.95/1.5.
        if (frameNum != 0 && t > lastT) {
            float f1 = Math.abs(gains[1]);
            float f2;
            if (frameNum < 4)
                f2 = pitchL;
            else
                f2 = 0.4F * pitchL;
            if (f2 > 0.95F)
                f2 = 0.95F;
            float f3;
            if (gains[0] > 0.0F)
                f3 = f1 + gains[0];
            else
                f3 = f1 - 0.5F * gains[0];
            float f4;
            if (gains[2] > 0.0F)
                f4 = f3 + gains[2];
            else
                f4 = f3 - 0.5F * gains[2];
            if (f4 > f2) {
                f2 /= f4;
                for (int i = 0; i < 3; i++)
                    gains[i] = f2 * gains[i];

            }
        }
        for (int i = 0; i < 3; i++)
            coefs[i] = gains[i];

        // At lag l, the first min(frameSize, l) samples come from l back, later ones reach a
        // further t back, and any beyond l + t are zero; rows hold 128 values, which bounds
        // frameSize.
        for (int i = 0; i < 3; i++) {
            int l = t + 1 - i;
            int l2 = frameSize;
            if (frameSize > l)
                l2 = l;
            int i3 = frameSize;
            if (frameSize > l + t)
                i3 = l + t;
            for (int j3 = 0; j3 < l2; j3++)
                history[i][j3] = excBuf[(off + j3) - l];

            for (int k3 = l2; k3 < i3; k3++)
                history[i][k3] = excBuf[((off + k3) - l) - t];

            for (int l3 = i3; l3 < frameSize; l3++)
                history[i][l3] = 0.0F;

        }

        for (int j1 = 0; j1 < frameSize; j1++)
            excBuf[off + j1] = gains[0] * history[2][j1] + gains[1] * history[1][j1] + gains[2] * history[0][j1];

        return t;
    }

    public CodebookSynth(int[] tab, int ib, int lb) {
        gains = new float[3];
        table = tab;
        indexBits = ib;
        lagBits = lb;
        history = new float[3][128];
    }
}
