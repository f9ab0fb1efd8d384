package melmerix;

public final class EnvelopeFollower {
    public static final float[] RATE_TABLE = new float[]{0.25F, 0.315F, 0.397F, 0.5F};
    private float attackGain = 1.0F;
    private float releaseRatio = 0.5F;
    private float smoothedLow = 1.0F;
    private float smoothedHigh = 1.0F;

    public final void computeEnvelope(float[] history, int count) {
        // Compute sum of squares
        float energy = 0.0F;
        for (int i = count - 1; i >= 0; i--) {
            float sample = history[i];
            energy += sample * sample;
        }

        // Split the energy between the two outputs
        float wet = energy / this.releaseRatio;
        float dryAttack = wet * this.attackGain;
        float mix = dryAttack / (1.0F + this.attackGain);
        float derivedWet = wet - mix;
        float dryGain = (float) Math.sqrt((double) (mix / (energy + 0.01F)));
        float wetGain = (float) Math.sqrt((double) (derivedWet / (energy + 0.01F)));

        // Apply envelope, expanding each sample into an interleaved pair
        for (int i = count - 1; i >= 0; i--) {
            float sample = history[i];
            this.smoothedLow = 0.98F * this.smoothedLow + 0.02F * dryGain;
            this.smoothedHigh = 0.98F * this.smoothedHigh + 0.02F * wetGain;
            history[2 * i] = this.smoothedLow * sample;
            history[2 * i + 1] = this.smoothedHigh * sample;
        }
    }

    public final void readParams(BitReader reader) {
        float sign = 1.0F;
        if (reader.readBits(1) != 0) {
            sign = -1.0F;
        }
        this.attackGain = (float) Math.exp((double) (sign * 0.25 * reader.readBits(5)));
        int rateIdx = reader.readBits(2);
        this.releaseRatio = RATE_TABLE[rateIdx];
    }
}
