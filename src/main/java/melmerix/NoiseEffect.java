/*
 * Applies an effect in place to frameSize samples of an array.
 */
package melmerix;

public abstract class NoiseEffect {
    public abstract void apply(float[] in, int n, int frameSize, BitReader reader);
}
