package melmerix;

// ============================================================================
/** Block codec with two sets of layer tables */
// ============================================================================
public class BlockCodec extends BaseCodec {
// constants
// ============================================================================
  /** The bits in a frame of each mode */
  public static final int[] frameBits = { 4, 36, 112, 192, 352, -1, -1, -1 };
// data
// ============================================================================
  // local fields 
  // ----------------------------------------------------------------------------
  /** The length of the output sample buffer */
  public int fullFrameSize;
  /** The gain of the low band innovation folded into the high band */
  public float foldingGain;
  /** The high band signal */
  public float[] highSignal;
  /** The low band after the QMF filter */
  public float[] lowOut;
  /** The high band after the QMF filter */
  public float[] highOut;
  /** The low band signal */
  public float[] lowSignal;
  /** The low band QMF filter memory */
  public float[] lowMemory;
  /** The high band QMF filter memory */
  public float[] highMemory;
  // methods
  // ----------------------------------------------------------------------------
	/** Selects the first layer table set */
	public void useFirstTable() {
		layers = buildFirstTable();
		subMode = 3;
	}

	/** Selects the second layer table set */
	public void useSecondTable() {
		layers = buildSecondTable();
		subMode = 1;
	}

	/** Sets up the codec and its work buffers */
	public void configure(int frameSize, int subframeSize, int lpcSize, int bufferSize, float foldingGain) {
		super.configure(frameSize, subframeSize, lpcSize, bufferSize);
		//
		fullFrameSize = (2 * frameSize);                                             // for convenience
		this.foldingGain = foldingGain;
		//
		highSignal = new float[fullFrameSize];                                       // initialize the buffers
		lowOut = new float[fullFrameSize];
		highOut = new float[fullFrameSize];
		lowSignal = new float[frameSize];
		lowMemory = new float[64];
		highMemory = new float[64];
	}

// ############################################################################
// static methods
// ----------------------------------------------------------------------------

	 /** Builds the first layer table set */
	public static Layer[] buildFirstTable() {
		LspInitializer lsp = new LspInitializer();
		CodecFilter f0 = new CodecFilter(40, 10, 4, firstFilterTable, 5, 0);
		CodecFilter f1 = new CodecFilter(40, 8, 5, secondFilterTable, 7, 1);
		Layer[] codeTabs = new Layer[8];
		// The last argument, the bits in a frame, matches frameBits for modes 1 to 4. Mode 0 and
		// modes 5 to 7 stay null, and frameBits marks 5 to 7 with -1.
		codeTabs[1] = new Layer(0, 0, 1, 0, lsp, null, null, 0.75f, 0.75f, -1.0f, 36);
		codeTabs[2] = new Layer(0, 0, 1, 0, lsp, null, f0, 0.85f, 0.6f, -1.0f, 112);
		codeTabs[3] = new Layer(0, 0, 1, 0, lsp, null, f1, 0.75f, 0.7f, -1.0f, 192);
		// f1 is one instance shared by modes 3 and 4, and a single LspInitializer serves every
		// layer in the set.
		codeTabs[4] = new Layer(0, 0, 1, 1, lsp, null, f1, 0.75f, 0.75f, -1.0f, 352);
		return codeTabs;
	}

	 /** Builds the second layer table set */
	public static Layer[] buildSecondTable() {
		LspInitializer lsp = new LspInitializer();
		Layer[] codeTabs = new Layer[8];
		// Only mode 1 is defined in this set.
		codeTabs[1] = new Layer(0, 0, 1, 0, lsp, null, null, 0.75f, 0.75f, -1.0f, 2);
		return codeTabs;
	}
// bean access methods
// ----------------------------------------------------------------------------

	/** Returns the length of the output sample buffer */
	public final int getFullFrameSize() {                                           // basic data
		return fullFrameSize;
	}

	/** Returns whether the encoder sends silence frames */
	public final boolean isDtx() {
		return (0 != dtx);
	}
// methods
// ============================================================================
		/** Copies the doubled excitation into every other slot of a new buffer */
		public final float[] computeSamples() {
			// Odd slots stay 0, and the doubling keeps the mean of the twice-as-long buffer equal
			// to the mean of the excitation. frameSize must not exceed fullFrameSize / 2.
			float[] nextBlock = new float[fullFrameSize];
			for(int i = 0 ; i < frameSize ; i++) {
			  nextBlock[2 * i] = 2.0F * excitation[excitationOffset + i];
			}
			return nextBlock;
		}
// functional interface methods
// ============================================================================
	/** Returns the computed samples */
	public final float[] getExcitation() {
		// A new array is built on each call.
		return computeSamples();
	}

// ============================================================================
}
// ============================================================================
// end BlockCodec
// ============================================================================
