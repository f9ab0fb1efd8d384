package melmerix;

/**
 * Narrowband codec state shared by the decoders: the sub-mode table, the excitation buffer and
 * the LSP and LPC filter state.
 */
public class BaseCodec implements SpectrumSource {
    /** The shortest pitch lag of the narrowband codec */
    public static final int MIN_PITCH = 17;

    /** The sub-mode table */
    public Layer[] layers;
    /** The current sub-mode */
    public int subMode;
    /** The excitation buffer */
    public float[] excitation;
    /** Where the current frame starts in the excitation buffer */
    public int excitationOffset;
    /** The frame size */
    public int frameSize;
    /** The DTX state: 1 while the encoder sends silence frames */
    public int dtx;

    public int subframeSize;
    public int subframeCount;
    public int lpcSize;
    public int bufferSize;
    /** 1 until a frame with LSPs has been decoded, and after a reset */
    public int first;
    public boolean enhanced = true;

    public float[] innovation;
    public float[] extra;
    public float[] lsp;
    public float[] lastLsp;
    public float[] interpLsp;
    public float[] lpc;
    public float[] memory;
    public float[] piGain;
    public float[] weights1;
    public float[] weights2;
    public float[] weights3;

    public final LspSolver solver = new LspSolver();
    public final PostFilter filter = new PostFilter();

    /** Sets up the buffers for the given frame, sub-frame, LPC and excitation buffer sizes */
    public void configure(int frameSize, int subframeSize, int lpcSize, int bufferSize) {
        this.first = 1;
        this.frameSize = frameSize;
        this.subframeSize = subframeSize;
        this.subframeCount = frameSize / subframeSize;
        this.lpcSize = lpcSize;
        this.bufferSize = bufferSize;
        this.excitation = new float[bufferSize];
        this.excitationOffset = bufferSize - frameSize * 3 / 2;
        this.innovation = new float[frameSize];
        this.extra = new float[subframeSize];
        this.lsp = new float[lpcSize];
        this.lastLsp = new float[lpcSize];
        this.interpLsp = new float[lpcSize];
        this.lpc = new float[lpcSize + 1];
        this.memory = new float[5 * lpcSize];
        this.piGain = new float[subframeCount];
        this.weights1 = new float[lpcSize + 1];
        this.weights2 = new float[lpcSize + 1];
        this.weights3 = new float[lpcSize + 1];
        this.dtx = 0;
        filter.reset();
    }

    /** Interpolates the LSPs for a sub-frame, keeps them apart by margin and builds the LPC filter */
    public final void interpolate(int subframe, float margin) {
        float t = (1.0F + subframe) / subframeCount;
        for (int i = 0; i < lpcSize; i++) {
            interpLsp[i] = (1.0F - t) * lastLsp[i] + t * lsp[i];
        }
        LspSolver.enforceSpacing(interpLsp, lpcSize, margin);
        for (int i = 0; i < lpcSize; i++) {
            interpLsp[i] = (float) Math.cos(interpLsp[i]);
        }
        solver.transform(interpLsp, lpc, lpcSize);
    }

    /** Builds the enhancer's three weighting filters from the LPC filter */
    public final void weigh(float k1, float k2, float k3) {
        PostFilter.applyBandwidthExpansion(k1, lpc, weights1, lpcSize);
        PostFilter.applyBandwidthExpansion(k2, lpc, weights2, lpcSize);
        PostFilter.applyBandwidthExpansion(k3, lpc, weights3, lpcSize);
    }

    /** Runs the synthesis filter in place, through the weighting filters when enhanced */
    public final void synthesize(float[] signal, int off, int len) {
        if (enhanced) {
            PostFilter.applyIirSection(signal, off, weights2, weights1, len, lpcSize, memory, lpcSize);
            PostFilter.applyIirSection(signal, off, weights3, lpc, len, lpcSize, memory, 0);
            return;
        }
        for (int i = 0; i < lpcSize; i++) {
            memory[lpcSize + i] = 0.0F;
        }
        PostFilter.feedbackFilter(signal, off, lpc, signal, off, len, lpcSize, memory);
    }

    /** Builds the narrowband sub-mode table, modes 1 to 8 */
    public static Layer[] buildBaseTable() {
        ShortRampGenerator lowLsp = new ShortRampGenerator();
        RampGenerator lsp = new RampGenerator();
        ForcedPitchSource forced = new ForcedPitchSource();
        CodebookSynth lowPitch = new CodebookSynth(lowPitchGainTable, 5, 7);
        CodebookSynth pitch = new CodebookSynth(pitchGainTable, 7, 7);
        CodecFilter shapes5x64 = new CodecFilter(40, 5, 8, shape5x64Table, 6, 0);
        Layer[] table = new Layer[16];
        table[1] = new Layer(0, 1, 0, 0, lowLsp, forced, new RandomNoise(), 0.7f, 0.7f, -1.0f, 43);
        table[2] = new Layer(0, 0, 0, 0, lowLsp, new CodebookSynth(lowPitchGainTable, 5, 0),
                new CodecFilter(40, 10, 4, shape10x16Table, 4, 0), 0.7f, 0.5f, 0.55f, 119);
        table[3] = new Layer(-1, 0, 1, 0, lowLsp, lowPitch,
                new CodecFilter(40, 10, 4, shape10x32Table, 5, 0), 0.7f, 0.55f, 0.45f, 160);
        table[4] = new Layer(-1, 0, 1, 0, lowLsp, lowPitch,
                new CodecFilter(40, 8, 5, shape8x128Table, 7, 0), 0.7f, 0.63f, 0.35f, 220);
        table[5] = new Layer(-1, 0, 3, 0, lsp, pitch, shapes5x64, 0.7f, 0.65f, 0.25f, 300);
        table[6] = new Layer(-1, 0, 3, 0, lsp, pitch,
                new CodecFilter(40, 5, 8, shape5x256Table, 8, 0), 0.68f, 0.65f, 0.1f, 364);
        table[7] = new Layer(-1, 0, 3, 1, lsp, pitch, shapes5x64, 0.65f, 0.65f, -1.0f, 492);
        table[8] = new Layer(0, 1, 0, 0, lowLsp, forced,
                new CodecFilter(40, 20, 2, shape20x32Table, 5, 0), 0.7f, 0.5f, 0.65f, 79);
        return table;
    }
}
