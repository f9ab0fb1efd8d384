/*
 * Spreads a block of samples into interleaved left and right pairs whose levels follow values set
 * by readParams; the smoothed channel gains carry over between calls.
 */
package melmerix;

public final class EnvelopeFollower {
    public static final float[] ENERGY_RATIOS = new float[]{0.25F, 0.315F, 0.397F, 0.5F};
    private float balance = 1.0F;
    private float energyRatio = 0.5F;
    private float smoothLeft = 1.0F;
    private float smoothRight = 1.0F;

    public final void decodeStereo(float[] samples, int count) {
        // Compute sum of squares
        float energy = 0.0F;
        for (int i = count - 1; i >= 0; i--) {
            float sample = samples[i];
            energy += sample * sample;
        }

        // Split the energy between the two channels
        float total = energy / this.energyRatio;
        // Balance b gives the left channel the share b/(1+b): b = 1 splits evenly, and with
        // energyRatio 0.5 each gain is then close to 1.
        float left = total * this.balance / (1.0F + this.balance);
        float right = total - left;
        float leftGain = (float) Math.sqrt(left / (energy + 0.01F));
        float rightGain = (float) Math.sqrt(right / (energy + 0.01F));

        // Apply envelope, expanding each sample into an interleaved pair
        for (int i = count - 1; i >= 0; i--) {
            float sample = samples[i];
            this.smoothLeft = 0.98F * this.smoothLeft + 0.02F * leftGain;
            this.smoothRight = 0.98F * this.smoothRight + 0.02F * rightGain;
            // Going backwards, slots 2i and 2i+1 never hold a sample still to be read; samples
            // needs room for 2 * count values.
            samples[2 * i] = this.smoothLeft * sample;
            samples[2 * i + 1] = this.smoothRight * sample;
        }
    }

    public final void readParams(BitReader reader) {
        float sign = 1.0F;
        if (reader.readBits(1) != 0) {
            sign = -1.0F;
        }
        // One sign bit and five magnitude bits n give exp(±0.25n); two more bits pick an
        // ENERGY_RATIOS entry.
        this.balance = (float) Math.exp(sign * 0.25 * reader.readBits(5));
        this.energyRatio = ENERGY_RATIOS[reader.readBits(2)];
    }
}
