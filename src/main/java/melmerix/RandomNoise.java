/*
 * Adds uniform noise between -1.5 and 1.5 to frameSize samples from off; reader is not used.
 */
package melmerix;

public final class RandomNoise extends NoiseEffect
{

    public RandomNoise() {
    }

    public final void apply(float in[], int off, int frameSize, BitReader reader) {
        for (int i = 0; i < frameSize; i++) {
            in[off + i] += (float) (3D * (Math.random() - 0.5D));
        }

    }
}
