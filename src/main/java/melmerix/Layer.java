/*
 * Plain holder for one layer's settings: four integer switches, three codebook or excitation
 * objects and three float coefficients. All are public and are assigned once by the constructor
 * from its arguments of the same names. It has no methods of its own.
 */
package melmerix;

public final class Layer {
    public int pitchRange;
    public int forcedPitchGain;
    public int subframeGainBits;
    public int doubleCodebook;
    public CodebookBase lspCodebook;
    public ExcitationSource pitchSource;
    public NoiseEffect innovationCodebook;
    public float enhancerK1;
    public float enhancerK2;
    public float postFilterGain;

    public Layer(int pitchRange, int forcedPitchGain, int subframeGainBits, int doubleCodebook,
                 CodebookBase lspCodebook, ExcitationSource pitchSource, NoiseEffect innovationCodebook,
                 float enhancerK1, float enhancerK2, float postFilterGain, int bitsPerFrame) {
        this.pitchRange = pitchRange;
        this.forcedPitchGain = forcedPitchGain;
        this.subframeGainBits = subframeGainBits;
        this.doubleCodebook = doubleCodebook;
        this.lspCodebook = lspCodebook;
        this.pitchSource = pitchSource;
        this.innovationCodebook = innovationCodebook;
        this.enhancerK1 = enhancerK1;
        this.enhancerK2 = enhancerK2;
        this.postFilterGain = postFilterGain;
    }
}
