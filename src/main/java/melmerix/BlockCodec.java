package melmerix;

// ============================================================================
/** Block codec with two sets of layer tables */
// ============================================================================
public class BlockCodec extends BaseCodec {
// constants
// ============================================================================
  /** The frame size for each mode */
  public static final int[] frameSizes = { 4, 36, 112, 192, 352, -1, -1, -1 };
// data
// ============================================================================
  // local fields 
  // ----------------------------------------------------------------------------
  /** The length of the output sample buffer */
  public int subbandCount;
  /** A scaling factor */
  public float scale;
  /** The first temporary buffer */
  public float[] bufferA;
  /** The second temporary buffer */
  public float[] bufferB;
  /** The third temporary buffer */
  public float[] bufferC;
  /** The layer-sized buffer */
  public float[] bufferD;
  /** The first 64 value buffer */
  public float[] bufferE;
  /** The second 64 value buffer */
  public float[] bufferF;
  // methods
  // ----------------------------------------------------------------------------
	/** Selects the first layer table set */
	public void useFirstTable() {
		layers = buildFirstTable();
		stage = 3;
	}

	/** Selects the second layer table set */
	public void useSecondTable() {
		layers = buildSecondTable();
		stage = 1;
	}

	/** Sets up the codec and its work buffers */
	public void configure(int layerSize, int bitRate, int trackCount, int outputChannelCount, float sampleScale) {
		super.configure(layerSize, bitRate, trackCount, outputChannelCount);
		//
		subbandCount = (2 * layerSize);                                              // for convenience
		scale = sampleScale;
		//
		bufferA = new float[subbandCount];                                           // initialize the buffers
		bufferB = new float[subbandCount];
		bufferC = new float[subbandCount];
		bufferD = new float[layerSize];
		bufferE = new float[64];
		bufferF = new float[64];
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
		// The last argument matches frameSizes for modes 1 to 4. Mode 0 and modes 5 to 7 stay
		// null, and frameSizes marks 5 to 7 with -1.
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
	public final int getSubbandCount() {                                           // basic data
		return subbandCount;
	}

	/** Returns whether the active state is set */
	public final boolean isActive() {
		return (0 != activeState);
	}
// methods
// ============================================================================
		/** Copies the doubled coefficients into every other slot of a new buffer */
		public final float[] computeSamples() {
			// Odd slots stay 0, and the doubling keeps the mean of the twice-as-long buffer equal
			// to the mean of the coefficients. count must not exceed subbandCount / 2.
			float[] nextBlock = new float[subbandCount];
			for(int i = 0 ; i < count ; i++) {
			  nextBlock[2 * i] = 2.0F * coefficients[offset + i];
			}
			return nextBlock;
		}
// functional interface methods
// ============================================================================
	/** Returns the computed samples */
	public final float[] getOutput() {
		// A new array is built on each call.
		return computeSamples();
	}

// ============================================================================
}
// ============================================================================
// end BlockCodec
// ============================================================================
