/*
 * Signal filters for decoded audio. The static methods are stateless filters whose delay or
 * working arrays carry state between calls. The instance keeps the previous pitch taps, the lag
 * and a smoothed gain for postFilter, plus a 1024-value scratch array for fastConvolve. reset
 * returns the pitch state and gain to their start.
 */
package melmerix;

public final class PostFilter {
    private float[] history;
    private float gain;
    private float[] prevCoeffs;
    private int pitchLag;

    public final void reset() {
        pitchLag = 0;
        float[] f = prevCoeffs;
        f[2] = 0.0F;
        f[1] = 0.0F;
        f[0] = 0.0F;
        gain = 1.0F;
    }

    /**
     * Scales coefficient i by gamma^i for i up to order, so gamma 0.9 turns 1, 1, 1 into 1, 0.9,
     * 0.81.
     */
    public static final void applyBandwidthExpansion(float gamma, float[] src, float[] dst, int order) {
        float f = 1.0F;
        for (int i = 0; i < order + 1; i++) {
            dst[i] = src[i] * f;
            f *= gamma;
        }

    }

    /**
     * Filters signal in place with numerator b and denominator a, both order + 1 long, with a[0]
     * not read; delay holds order values from delayOff and must persist between blocks.
     */
    public static final void applyIirSection(float[] signal, int off, float[] b, float[] a, int len, int order,
                                             float[] delay, int delayOff) {
        for (int i = 0; i < len; i++) {
            float f = signal[off + i];
            signal[off + i] = b[0] * f + delay[delayOff + 0];
            float f1 = signal[off + i];
            for (int j = 0; j < order - 1; j++)
                delay[delayOff + j] = delay[delayOff + j + 1] + b[j + 1] * f - a[j + 1] * f1;

            delay[delayOff + order - 1] = b[order] * f - a[order] * f1;
        }

    }

    /**
     * The same recursion as applyIirSection, but it writes y from outOff and leaves x unchanged.
     */
    public static final void filterBlock(float[] x, int inOff, float[] b, float[] a, float[] y, int outOff, int n, int order,
                                         float[] d1, int d2) {
        for (int i = 0; i < n; i++) {
            float f = x[inOff + i];
            y[outOff + i] = b[0] * f + d1[d2 + 0];
            float f1 = y[outOff + i];
            for (int j = 0; j < order - 1; j++)
                d1[d2 + j] = d1[d2 + j + 1] + b[j + 1] * f - a[j + 1] * f1;

            d1[d2 + order - 1] = b[order] * f - a[order] * f1;
        }

    }

    /**
     * An all-pole filter: each output is the input plus working[0], and a[0] is not read, so it
     * acts as 1; working holds order values of state.
     */
    public static final void feedbackFilter(float[] in, int inOff, float[] a, float[] out, int outOff, int n, int order,
                                            float[] working) {
        for (int i = 0; i < n; i++) {
            out[outOff + i] = in[inOff + i] + working[0];
            for (int j = 0; j < order - 1; j++)
                working[j] = working[j + 1] - a[j + 1] * out[outOff + i];

            working[order - 1] = -a[order] * out[outOff + i];
        }

    }

    /**
     * Puts the first half of signal, reversed, into the even slots of history and history1's odd
     * slots after it. It then yields four outputs per step and reads four hIn taps per inner step,
     * so n and len are used in multiples of four. Finally history1's odd slots receive history's
     * leading even slots, the newest signal values, for the next call.
     */
    public final void fastConvolve(float[] signal, float[] hIn, float[] hOut, int n, int len, float[] history1) {
        for (int i = 0; i < n / 2; i++)
            history[2 * i] = signal[n / 2 - 1 - i];

        for (int i = 0; i < len - 1; i += 2)
            history[i + n] = history1[i + 1];

        for (int i = 0; i < n; i += 4) {
            float f = 0.0F;
            float f1 = 0.0F;
            float f2 = 0.0F;
            float f3 = 0.0F;
            float f4 = history[(n - 4) - i];
            for (int j = 0; j < len; j += 4) {
                float f5 = hIn[j];
                float f6 = hIn[j + 1];
                float f7 = history[(n - 2 + j) - i];
                f3 += f5 * f7;
                f2 += f6 * f7;
                f1 += f5 * f4;
                f += f6 * f4;
                f5 = hIn[j + 2];
                f6 = hIn[j + 3];
                f4 = history[n + j - i];
                f3 += f5 * f4;
                f2 += f6 * f4;
                f1 += f5 * f7;
                f += f6 * f7;
            }

            hOut[i] = f3;
            hOut[i + 1] = f2;
            hOut[i + 2] = f1;
            hOut[i + 3] = f;
        }

        for (int i = 0; i < len - 1; i += 2)
            history1[i + 1] = history[i];

    }

    public final void postFilter(float[] inBuf, int off, float[] outBuf, int off1, int n, int t, float[] coeffs,
                                 float coefFactor) {
        float f = 0.0F;
        float f1 = 0.0F;
        float f2 = 0.0F;
        for (int i = off; i < off + n; i++)
            f += inBuf[i] * inBuf[i];

        // Half the summed current and previous taps; a sum of 3.0 gives 1.5, which is above 1.3,
        // so coefFactor is scaled by 1.3/1.5.
        f2 = 0.5F * Math.abs(((coeffs[0] + coeffs[1]) + coeffs[2] + prevCoeffs[0]) + prevCoeffs[1] + prevCoeffs[2]);
        if (f2 > 1.3F)
            coefFactor *= 1.3F / f2;
        if (f2 < 0.5F)
            coefFactor *= 2.0F * f2;
        float f3 = 1.0F / n;
        float f4 = 0.0F;
        int j = 0;
        // Crossfades over the block: the weight f4 rises from 1/n to 1 on the taps at lag t while
        // the previous taps at pitchLag fade out. inBuf must hold t + 1 and pitchLag + 1 samples
        // before off.
        for (int k = off; j < n; k++) {
            f4 += f3;
            outBuf[off1 + j] = inBuf[k] + coefFactor * f4 * (coeffs[0] * inBuf[(k - t) + 1] + coeffs[1] * inBuf[k - t]
                    + coeffs[2] * inBuf[(k - t) - 1]) + coefFactor * (1.0F - f4) * (prevCoeffs[0] * inBuf[(k - pitchLag) + 1]
                    + prevCoeffs[1] * inBuf[k - pitchLag] + prevCoeffs[2] * inBuf[(k - pitchLag) - 1]);
            j++;
        }

        prevCoeffs[0] = coeffs[0];
        prevCoeffs[1] = coeffs[1];
        prevCoeffs[2] = coeffs[2];
        // Saved so the next call fades from these taps and this lag.
        pitchLag = t;
        for (int l = off1; l < off1 + n; l++)
            f1 += outBuf[l] * outBuf[l];

        // The target gain is the square root of input over output energy, kept within 0.5 to 1;
        // the 0.1 keeps the division finite on silent output.
        f2 = (float) Math.sqrt(f / (0.1F + f1));
        if (f2 < 0.5F)
            f2 = 0.5F;
        if (f2 > 1.0F)
            f2 = 1.0F;
        for (int i1 = off1; i1 < off1 + n; i1++) {
            // Moves gain 4% toward the target per sample, so heading from 1.0 toward 0.5 the first
            // sample uses 0.98.
            gain = 0.96F * gain + 0.04F * f2;
            outBuf[i1] *= gain;
        }

    }

    public PostFilter() {
        prevCoeffs = new float[3];
        history = new float[1024];
    }
}
