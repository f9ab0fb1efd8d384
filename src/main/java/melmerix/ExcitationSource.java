/*
 * Contract for writing one subframe of excitation into excBuf from off; CodebookSynth returns the
 * lag it used.
 */
package melmerix;

public abstract class ExcitationSource {
    public abstract int generate(float[] excBuf, int off, int lagOffset, float pitchGain, int frameSize, float coefs[], BitReader br, int frameNum, int lastT, float pitchL);
}
