/*
 * Decodes one wideband or ultra-wideband frame. The nested decoder for the lower mode decodes
 * first and consumes its bits. This class then reads the high band's flag, sub-mode, LSPs and per
 * sub-frame gains and codebook bits. The high band either folds up the low band's innovation or
 * uses its own codebook, with its gain scaled from the low band's pi gain and excitation. join
 * up-samples both bands through the QMF filters and combines them. Concealment and silence reuse
 * the last excitation and filter.
 */
package melmerix;

import java.io.StreamCorruptedException;

/**
 * Wideband (mode 1) and ultra-wideband (mode 2) frame decoder: the low band comes from a decoder
 * of the mode below, the high band from this codec, and the two are joined by the QMF filters.
 */
public final class ExtendedModeDecoder extends BlockCodec implements FrameDecoder {
    /**
     * Negating every odd tap mirrors the low-pass QMF response into the high band.
     */
    private static final float[] qmfHighTable = new float[64];

    static {
        for (int i = 0; i < 64; i++)
            qmfHighTable[i] = (i & 1) == 0 ? qmfTable[i] : -qmfTable[i];
    }

    private FrameDecoder low;

    /** Wideband: a narrowband low band, 320 samples a frame; the low band keeps its enhancer on */
    public void initMode1() {
        BaseModeDecoder base = new BaseModeDecoder();
        base.init();
        low = base;
        useFirstTable();
        configure(160, 40, 8, 640, 0.7F);
        // The excitation of this decoder is addressed from index 0.
        excitationOffset = 0;
    }

    /** Ultra-wideband: a wideband low band, 640 samples a frame */
    public void initMode2() {
        ExtendedModeDecoder wide = new ExtendedModeDecoder();
        wide.initMode1();
        low = wide;
        useSecondTable();
        configure(320, 80, 8, 1280, 0.5F);
        excitationOffset = 0;
    }

    public int decodeFrame(BitReader bits, float[] out) throws StreamCorruptedException {
        // The low band is decoded first so that the reader reaches the high band's bits; a
        // terminator result is passed up unchanged.
        int result = low.decodeFrame(bits, lowSignal);
        if (result != 0)
            return result;
        boolean silent = low.isDtx();
        dtx = silent ? 1 : 0;
        if (bits == null) {
            conceal(out, silent);
            return 0;
        }
        // A set flag is followed by one skipped bit and a 3-bit sub-mode; a clear flag means
        // sub-mode 0.
        if (bits.readBit() != 0) {
            bits.skipBits(1);
            subMode = bits.readBits(3);
        } else {
            subMode = 0;
        }
        for (int i = 0; i < frameSize; i++)
            excitation[i] = 0.0F;
        Layer layer = layers[subMode];
        // Without a layer, a silent frame is filled from the last excitation; otherwise the zeroed
        // excitation drains the filter memory into highSignal.
        if (layer == null) {
            if (silent) {
                conceal(out, true);
                return 0;
            }
            first = 1;
            PostFilter.feedbackFilter(excitation, excitationOffset, lpc, highSignal, 0, frameSize, lpcSize, memory);
            join(out);
            return 0;
        }
        // These are read after the low decode, so they describe this frame's low band.
        float[] lowGain = low.getPiGain();
        float[] lowExc = low.getExcitation();
        float[] lowInnovation = low.getInnovation();
        layer.lspCodebook.computeLsf(lsp, lpcSize, bits);
        if (first != 0)
            System.arraycopy(lsp, 0, lastLsp, 0, lpcSize);

        for (int sub = 0; sub < subframeCount; sub++) {
            int start = subframeSize * sub;
            interpolate(sub, 0.05F);
            if (enhanced)
                weigh(layer.enhancerK1, layer.enhancerK2, layer.enhancerK1 - layer.enhancerK2);
            // The ratio of the low and the high filter's responses at the middle of the band.
            float highResponse = 0.0F;
            float sign = 1.0F;
            piGain[sub] = 0.0F;
            // highResponse gets the alternating sum, the filter at z = -1, while piGain here gets
            // the plain sum.
            for (int i = 0; i <= lpcSize; i++) {
                highResponse += sign * lpc[i];
                sign = -sign;
                piGain[sub] += lpc[i];
            }
            float lowResponse = 1.0F / (Math.abs(lowGain[sub]) + 0.01F);
            highResponse = 1.0F / (Math.abs(highResponse) + 0.01F);
            // Example: low pi gain 0.5 gives 1/0.51, about 1.96, and a high sum of 2 gives 1/2.01,
            // about 0.50, so the ratio is about 0.26 and the gain grows about fourfold.
            float ratio = Math.abs(0.01F + highResponse) / (0.01F + Math.abs(lowResponse));

            for (int i = start; i < start + subframeSize; i++)
                excitation[i] = 0.0F;
            if (layer.innovationCodebook == null) {
                // No innovation of its own: fold the low band's innovation up.
                float gain = (float) Math.exp((bits.readBits(5) - 10.0) / 8.0);
                gain /= ratio;
                for (int i = start; i < start + subframeSize; i++)
                    excitation[i] = foldingGain * gain * lowInnovation[i];
            } else {
                int step = bits.readBits(4);
                float energy = 0.0F;
                for (int i = start; i < start + subframeSize; i++)
                    energy += lowExc[i] * lowExc[i];
                // Four bits give exp(0.27 step - 2), from about 0.135 at step 0 to about 7.8 at
                // step 15, raised further by the low band's energy through sqrt(1 + energy).
                float gain = (float) Math.exp(0.27027026F * step - 2.0F);
                gain = gain * (float) Math.sqrt(1.0F + energy) / ratio;
                layer.innovationCodebook.apply(excitation, start, subframeSize, bits);
                for (int i = start; i < start + subframeSize; i++)
                    excitation[i] *= gain;
                if (layer.doubleCodebook != 0) {
                    for (int i = 0; i < subframeSize; i++)
                        extra[i] = 0.0F;
                    layer.innovationCodebook.apply(extra, 0, subframeSize, bits);
                    for (int i = 0; i < subframeSize; i++)
                        excitation[start + i] += extra[i] * (gain * 0.4F);
                }
            }
            System.arraycopy(excitation, start, highSignal, start, subframeSize);
            synthesize(highSignal, start, subframeSize);
        }
        join(out);
        System.arraycopy(lsp, 0, lastLsp, 0, lpcSize);
        first = 0;
        return 0;
    }

    /** Conceals a lost high band, or fills a silent one, from the last excitation */
    private void conceal(float[] out, boolean silent) {
        // The sub-mode is swapped only to pick the enhancer factors, and is restored at the end.
        int saved = subMode;
        if (silent)
            subMode = 1;
        else
            PostFilter.applyBandwidthExpansion(0.99F, lpc, lpc, lpcSize);
        first = 1;
        if (enhanced) {
            Layer layer = layers[subMode];
            float k1 = layer != null ? layer.enhancerK1 : 0.7F;
            float k2 = layer != null ? layer.enhancerK2 : 0.7F;
            weigh(k1, k2, k1 - k2);
        }
        for (int i = 0; i < frameSize; i++) {
            if (!silent)
                excitation[excitationOffset + i] *= 0.9;
            highSignal[i] = excitation[excitationOffset + i];
        }
        if (enhanced) {
            PostFilter.filterBlock(highSignal, 0, weights2, weights1, highSignal, 0, frameSize, lpcSize, memory, lpcSize);
            PostFilter.filterBlock(highSignal, 0, weights3, lpc, highSignal, 0, frameSize, lpcSize, memory, 0);
        } else {
            synthesize(highSignal, 0, frameSize);
        }
        join(out);
        subMode = saved;
    }

    /** Up-samples both bands through the QMF filters and joins them */
    private void join(float[] out) {
        filter.fastConvolve(lowSignal, qmfTable, lowOut, fullFrameSize, 64, lowMemory);
        filter.fastConvolve(highSignal, qmfHighTable, highOut, fullFrameSize, 64, highMemory);
        // The band difference is doubled, and fullFrameSize samples are written to out.
        for (int i = 0; i < fullFrameSize; i++)
            out[i] = 2.0F * (lowOut[i] - highOut[i]);
    }

    public void decodeStereo(float[] samples, int n) {
        // The stereo parameters arrive in the narrowband part of the stream.
        low.decodeStereo(samples, n);
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    public int getFrameSize() {
        // Reports the joined size at the full rate, not the high band's frame size.
        return getFullFrameSize();
    }

    public float[] getPiGain() {
        return piGain;
    }

    public float[] getInnovation() {
        // A decoder using this one as its low band folds this excitation as the innovation.
        return getExcitation();
    }
}
