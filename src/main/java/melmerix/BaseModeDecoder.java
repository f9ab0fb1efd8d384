/*
 * Decodes one narrowband frame at a time from a bit reader into float samples. readMode picks the
 * sub-mode after skipping side bands and in-band requests. The sub-mode's layer then supplies the
 * LSP codebook, the pitch source and the innovation codebook, which fill the excitation one
 * sub-frame at a time before the synthesis filter writes it to output. A null reader is concealed
 * while dtx is off; with dtx on, and for sub-mode 0, the frame becomes comfort noise. The
 * excitation history, the last LSPs, pitch and gains, the three-entry pitch gain ring and
 * lostCount carry over between calls, so init must run before the first frame.
 */
package melmerix;

import java.io.StreamCorruptedException;
import java.util.Random;

/**
 * Narrowband frame decoder: 160 samples a frame, in four sub-frames of 40.
 */
public final class BaseModeDecoder extends BaseCodec implements FrameDecoder {
    /** Sub-frame gain steps for sub-modes with three and with one gain bits */
    private static final float[] GAIN_STEPS_3 = {-2.79475F, -1.81066F, -1.16985F, -0.848119F, -0.58719F, -0.329818F, -0.063266F, 0.282826F};
    private static final float[] GAIN_STEPS_1 = {-0.35F, 0.05F};
    /** Bits that follow each in-band request code, but for the stereo code 9 */
    private static final int[] REQUEST_BITS = {1, 1, 4, 4, 4, 4, 4, 4, 8, 0, 16, 16, 32, 32, 64, 64};

    /**
     * Filled by readMode when in-band code 9 arrives, and applied later by decodeStereo.
     */
    private final EnvelopeFollower stereo = new EnvelopeFollower();
    /**
     * Unseeded, so comfort noise and concealed frames differ from run to run.
     */
    private final Random random = new Random();
    /**
     * The three pitch taps the pitch source writes for each sub-frame; they are read back for the
     * gain estimate and the post filter.
     */
    private final float[] pitchCoefs = new float[3];
    private float[] output;
    /**
     * The number of frames concealed in a row; a decoded frame or comfort noise resets it to zero.
     */
    private int lostCount;
    /**
     * The lag of the sub-frame with the largest pitch gain estimate in the last decoded frame,
     * which conceal repeats; it starts at 40.
     */
    private int lastPitch;
    private float lastPitchGain;
    private float[] pitchGains;
    /**
     * The next slot to write in pitchGains; the oldest of the three entries is overwritten first.
     */
    private int pitchGainIndex;
    private float lastOpenLoopGain;
    /**
     * Where the next vocoder pulse falls, measured from the start of the next sub-frame.
     */
    private int pulseOffset;
    private float voicedLast;
    private float voicedInnovation;
    private float voicedMean;

    /**
     * With a 640-sample buffer and 160-sample frames, configure puts the current frame at
     * excitation offset 400, so 400 samples of history stay behind it for pitch lags.
     */
    public void init() {
        layers = buildBaseTable();
        subMode = 5;
        configure(160, 40, 10, 640);
        output = new float[frameSize];
        lastPitch = 40;
        pitchGains = new float[3];
    }

    /**
     * Returns 0 once frameSize samples are in out, and 1 at a terminator, leaving out untouched.
     */
    public int decodeFrame(BitReader bits, float[] out) throws StreamCorruptedException {
        if (bits == null && dtx == 0) {
            conceal(out);
            return 0;
        }
        if (bits == null) {
            subMode = 0;
        } else {
            int mode = readMode(bits);
            if (mode < 0)
                return 1;
            subMode = mode;
        }
        // Shifts the history left by one frame before anything writes the new frame; comfort noise
        // depends on this shift too.
        System.arraycopy(excitation, frameSize, excitation, 0, bufferSize - frameSize);
        Layer layer = layers[subMode];
        if (layer == null) {
            comfortNoise(out);
            return 0;
        }
        // Fields must be read in stream order: LSPs, frame pitch, pitch gain, open-loop gain and,
        // in sub-mode 1, the dtx code, then per sub-frame data; reordering the reads
        // desynchronises the stream.
        layer.lspCodebook.computeLsf(lsp, lpcSize, bits);
        if (lostCount != 0) {
            // After a loss the filter memory fades by how far the LSPs moved.
            float moved = 0.0F;
            for (int i = 0; i < lpcSize; i++)
                moved += Math.abs(lastLsp[i] - lsp[i]);
            // Example: unchanged LSPs give a fade of 0.6, while a total move of 5 gives 0.6 *
            // e^-1, about 0.22.
            float fade = (float) (0.6 * Math.exp(-0.2 * moved));
            for (int i = 0; i < 2 * lpcSize; i++)
                memory[i] *= fade;
        }
        // Setting lastLsp equal to lsp makes every sub-frame interpolate to the current LSPs,
        // since there is no usable previous frame.
        if (first != 0 || lostCount != 0)
            System.arraycopy(lsp, 0, lastLsp, 0, lpcSize);

        int pitch = 0;
        float pitchGain = 0.0F;
        // A range of -1 means the frame carries no pitch lag; otherwise seven bits give 17 to 144.
        if (layer.pitchRange != -1)
            pitch = MIN_PITCH + bits.readBits(7);
        if (layer.forcedPitchGain != 0)
            pitchGain = 0.066667F * bits.readBits(4);
        // Five bits q give exp(q/3.5), from 1 at q = 0 up to about 7000 at q = 31.
        float openLoopGain = (float) Math.exp(bits.readBits(5) / 3.5);
        if (subMode == 1)
            dtx = bits.readBits(4) == 15 ? 1 : 0;
        else
            dtx = 0;

        int bestPitch = 40;
        float bestGain = 0.0F;
        float gainSum = 0.0F;
        for (int sub = 0; sub < subframeCount; sub++) {
            int start = subframeSize * sub;
            int exc = excitationOffset + start;
            // The weight (sub + 1)/4 gives 0.25, 0.5, 0.75 and 1, so the last sub-frame uses the
            // current LSPs exactly.
            interpolate(sub, 0.002F);
            if (enhanced)
                weighNarrowband(layer.enhancerK1, layer.enhancerK2);
            float sign = 1.0F;
            piGain[sub] = 0.0F;
            // The alternating sum is the LPC polynomial evaluated at z = -1; the wideband decoder
            // reads it through getPiGain.
            for (int i = 0; i <= lpcSize; i++) {
                piGain[sub] += sign * lpc[i];
                sign = -sign;
            }
            for (int i = 0; i < subframeSize; i++)
                excitation[exc + i] = 0.0F;

            // The range picks the lag: 0 uses the frame pitch, a positive range starts its window
            // at pitch - range + 1 but never below 17 (pitch 40 with range 3 gives 38), and -1
            // passes 17.
            int lag = MIN_PITCH;
            if (layer.pitchRange == 0)
                lag = pitch;
            else if (layer.pitchRange > 0)
                lag = Math.max(MIN_PITCH, pitch - layer.pitchRange + 1);
            int t = layer.pitchSource.generate(excitation, exc, lag, pitchGain, subframeSize, pitchCoefs, bits, lostCount, start, lastPitchGain);
            // After a loss, a falling open-loop gain scales the pitch part down by new/(old + 1),
            // always below 1.
            if (lostCount != 0 && openLoopGain < lastOpenLoopGain) {
                float fade = openLoopGain / (lastOpenLoopGain + 1.0F);
                for (int i = 0; i < subframeSize; i++)
                    excitation[exc + i] *= fade;
            }
            // Outer taps count fully when positive and half when negative; taps 0.2, 0.5 and -0.4
            // give 0.5 + 0.2 + 0.2 = 0.9.
            float g = Math.abs(pitchCoefs[1]);
            g += pitchCoefs[0] > 0.0F ? pitchCoefs[0] : -0.5F * pitchCoefs[0];
            g += pitchCoefs[2] > 0.0F ? pitchCoefs[2] : -0.5F * pitchCoefs[2];
            gainSum += g;
            if (g > bestGain) {
                bestPitch = t;
                bestGain = g;
            }

            for (int i = start; i < start + subframeSize; i++)
                innovation[i] = 0.0F;
            // Three gain bits index eight steps and one bit indexes two; with no gain bits the
            // open-loop gain holds for every sub-frame.
            float gain = openLoopGain;
            if (layer.subframeGainBits == 3)
                gain = (float) (openLoopGain * Math.exp(GAIN_STEPS_3[bits.readBits(3)]));
            else if (layer.subframeGainBits == 1)
                gain = (float) (openLoopGain * Math.exp(GAIN_STEPS_1[bits.readBits(1)]));
            if (layer.innovationCodebook != null)
                layer.innovationCodebook.apply(innovation, start, subframeSize, bits);
            for (int i = start; i < start + subframeSize; i++)
                innovation[i] *= gain;

            // Sub-mode 1 replaces the sub-frame with the vocoder mix instead of adding the
            // innovation to the pitch part.
            if (subMode == 1)
                vocode(exc, start, pitch, pitchGain, openLoopGain);
            else
                for (int i = 0; i < subframeSize; i++)
                    excitation[exc + i] += innovation[start + i];

            // The second pass reads a further set of codebook bits at the same gain divided by
            // 2.2.
            if (layer.doubleCodebook != 0) {
                for (int i = 0; i < subframeSize; i++)
                    extra[i] = 0.0F;
                layer.innovationCodebook.apply(extra, 0, subframeSize, bits);
                for (int i = 0; i < subframeSize; i++) {
                    extra[i] *= gain * (1.0 / 2.2);
                    excitation[exc + i] += extra[i];
                }
            }

            // The excitation buffer keeps the unfiltered signal for later pitch prediction, while
            // output receives the filtered copy.
            System.arraycopy(excitation, exc, output, start, subframeSize);
            if (enhanced && layer.postFilterGain > 0.0F)
                filter.postFilter(excitation, exc, output, start, subframeSize, t, pitchCoefs, layer.postFilterGain);
            synthesize(output, start, subframeSize);
        }
        System.arraycopy(output, 0, out, 0, frameSize);
        // lastLsp changes only after the loop, because every sub-frame interpolates from the
        // previous frame's LSPs.
        System.arraycopy(lsp, 0, lastLsp, 0, lpcSize);
        first = 0;
        lostCount = 0;
        lastPitch = bestPitch;
        // With four sub-frames, the fixed 0.25 makes this the mean gain estimate.
        lastPitchGain = 0.25F * gainSum;
        rememberPitchGain(lastPitchGain);
        lastOpenLoopGain = openLoopGain;
        return 0;
    }

    /** Reads the mode of the next frame, skipping side bands and in-band requests; -1 at a terminator */
    private int readMode(BitReader bits) throws StreamCorruptedException {
        // Requests and user data do not end the loop; it repeats until a real mode or the
        // terminator.
        while (true) {
            // Each leading 1 bit announces a side band; a third one throws. The skip is the
            // table's count less the four bits just read, the flag and the three-bit mode.
            for (int band = 0; bits.readBits(1) != 0; band++) {
                if (band == 2)
                    throw new StreamCorruptedException("More than two side bands");
                int bandMode = bits.readBits(3);
                if (BlockCodec.frameBits[bandMode] < 0)
                    throw new StreamCorruptedException("Invalid side band mode " + bandMode);
                bits.skipBits(BlockCodec.frameBits[bandMode] - 4);
            }
            int mode = bits.readBits(4);
            if (mode == 15)
                return -1;
            // Code 9 is parsed as stereo parameters; any other code skips its table width, so code
            // 2 skips 4 bits.
            if (mode == 14) {
                int code = bits.readBits(4);
                if (code == 9)
                    stereo.readParams(bits);
                else
                    bits.skipBits(REQUEST_BITS[code]);
            } else if (mode == 13) {
                // User data: a 4-bit count n is followed by 5 + 8n skipped bits, so n = 1 skips
                // 13.
                bits.skipBits(5 + 8 * bits.readBits(4));
            } else if (mode > 8) {
                // Modes 9 to 12 are rejected; modes 0 to 8 go back to the caller.
                throw new StreamCorruptedException("Invalid mode " + mode);
            } else {
                return mode;
            }
        }
    }

    /** Sub-mode 1: a pulse train at the pitch lag mixed with the noise innovation */
    private void vocode(int exc, int start, int pitch, float pitchGain, float openLoopGain) {
        for (int i = 0; i < subframeSize; i++)
            excitation[exc + i] = 0.0F;
        // Pulses of height sqrt(pitch) are placed every pitch samples, and the remainder carries
        // into the next sub-frame. With pitch 50 and 40-sample sub-frames, the pulse at 0 leaves
        // offset 10, and the next sub-frame's pulse at 10 leaves 20.
        for (; pulseOffset < subframeSize; pulseOffset += pitch) {
            if (pulseOffset >= 0)
                excitation[exc + pulseOffset] = (float) Math.sqrt(1.0F * pitch);
        }
        pulseOffset -= subframeSize;
        // Maps the pitch gain to 0..1: 0.6 gives 0.5, 0.85 or more gives 1, and 0.35 or less gives
        // 0.
        float voicing = Math.max(0.0F, Math.min(1.0F, 0.5F + 2.0F * (pitchGain - 0.6F)));
        for (int i = 0; i < subframeSize; i++) {
            float pulse = excitation[exc + i];
            float noise = innovation[start + i];
            // The voiced share mixes the pulse with the previous pulse and the noise minus the
            // previous noise; the unvoiced share is plain noise.
            excitation[exc + i] = 0.8F * voicing * pulse * openLoopGain + 0.6F * voicing * voicedLast * openLoopGain
                    + 0.5F * voicing * noise - 0.5F * voicing * voicedInnovation + (1.0F - voicing) * noise;
            voicedLast = pulse;
            voicedInnovation = noise;
            // A slow running mean is taken off each sample so the mix carries no steady offset.
            voicedMean = 0.95F * voicedMean + 0.05F * excitation[exc + i];
            excitation[exc + i] -= voicedMean;
        }
    }

    /** Sub-mode 0: noise shaped by the last filter, at the level of the last innovation */
    private void comfortNoise(float[] out) {
        // weights1 is overwritten here; the next decoded frame rebuilds it through weigh before
        // using it.
        PostFilter.applyBandwidthExpansion(0.93F, lpc, weights1, lpcSize);
        // innovation is not refreshed here, so every comfort frame in a row has the level of the
        // last decoded frame, and zero before any frame.
        float level = innovationLevel();
        for (int i = excitationOffset; i < excitationOffset + frameSize; i++)
            excitation[i] = 3.0F * level * (random.nextFloat() - 0.5F);
        // The next decoded frame then starts its interpolation from its own LSPs.
        first = 1;
        PostFilter.feedbackFilter(excitation, excitationOffset, weights1, out, 0, frameSize, lpcSize, memory);
        lostCount = 0;
    }

    /** Conceals a lost frame by repeating the last pitch period with fading noise */
    private void conceal(float[] out) {
        // The fade is exp(-0.04 n^2): 1 for the first loss, 0.96 for the second, and about 0.37
        // once five are lost.
        float fade = (float) Math.exp(-0.04 * lostCount * lostCount);
        // Median of the three remembered gains: for 0.2, 0.8 and 0.5 it is max(0.2, min(0.8, 0.5))
        // = 0.5.
        float median = Math.max(Math.min(pitchGains[0], pitchGains[1]), Math.min(Math.max(pitchGains[0], pitchGains[1]), pitchGains[2]));
        if (median < lastPitchGain)
            lastPitchGain = median;
        float gain = Math.min(lastPitchGain, 0.95F) * fade;
        System.arraycopy(excitation, frameSize, excitation, 0, bufferSize - frameSize);
        // Sub-mode 0 has no layer, so 0.7 stands in for both factors.
        Layer layer = layers[subMode];
        float k1 = layer != null ? layer.enhancerK1 : 0.7F;
        float k2 = layer != null ? layer.enhancerK2 : 0.7F;
        // The noise makes up for the weaker pitch part: a gain of 0.95 leaves sqrt(0.05), about
        // 0.22.
        float noise = fade * (float) Math.sqrt(1.0F - gain) * 3.0F * innovationLevel();
        // The filter stays the last frame's, so its weighting is the same for every sub-frame.
        if (enhanced)
            weighNarrowband(k1, k2);
        for (int sub = 0; sub < subframeCount; sub++) {
            int start = subframeSize * sub;
            int exc = excitationOffset + start;
            for (int i = exc; i < exc + subframeSize; i++)
                excitation[i] = gain * excitation[i - lastPitch] + noise * (random.nextFloat() - 0.5F);
            System.arraycopy(excitation, exc, output, start, subframeSize);
            synthesize(output, start, subframeSize);
        }
        System.arraycopy(output, 0, out, 0, frameSize);
        first = 0;
        lostCount++;
        // The faded gain enters the ring, so later medians drop as the losses go on.
        rememberPitchGain(gain);
    }

    /** The enhancer's weighting filters, the third one derived from k1 and k2 */
    private void weighNarrowband(float k1, float k2) {
        // Example: k1 = 0.7 and k2 = 0.5 give (1 - 0.37/0.55)/0.9, about 0.36.
        weigh(k1, k2, (1.0F - (1.0F - 0.9F * k1) / (1.0F - 0.9F * k2)) / 0.9F);
    }

    /**
     * RMS of the innovation over the whole last frame.
     */
    private float innovationLevel() {
        float energy = 0.0F;
        for (int i = 0; i < frameSize; i++)
            energy += innovation[i] * innovation[i];
        return (float) Math.sqrt(energy / frameSize);
    }

    private void rememberPitchGain(float gain) {
        pitchGains[pitchGainIndex] = gain;
        pitchGainIndex = (pitchGainIndex + 1) % 3;
    }

    public void decodeStereo(float[] samples, int n) {
        stereo.decodeStereo(samples, n);
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public boolean isDtx() {
        return dtx != 0;
    }

    /**
     * Returns the live array, which the next frame overwrites.
     */
    public float[] getPiGain() {
        return piGain;
    }

    /**
     * A copy of the current frame's excitation, taken from the frame offset.
     */
    public float[] getExcitation() {
        float[] exc = new float[frameSize];
        System.arraycopy(excitation, excitationOffset, exc, 0, frameSize);
        return exc;
    }

    /**
     * Returns the live array, which the next frame overwrites.
     */
    public float[] getInnovation() {
        return innovation;
    }
}
