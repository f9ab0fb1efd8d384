/*
 * Adds codebook shapes to a signal, one sub-vector at a time. For every sub-vector, apply first
 * reads an optional sign bit and a shapeBits-wide row index, and only then adds that row of the
 * table, scaled by 1/32 and negated when its sign bit is set. Row r takes table entries
 * r*subvectorSize onward.
 */
package melmerix;

/**
 * Split-shape codebook innovation: each sub-vector adds a signed, scaled row of the shape table.
 */
public final class CodecFilter extends NoiseEffect {

    private final int subvectorSize;
    private final int subvectorCount;
    private final int[] shapes;
    private final int shapeBits;
    private final int signed;
    private final int[] signs;
    private final int[] rows;

    public CodecFilter(int subframeSize, int subvectorSize, int subvectorCount, int[] shapes, int shapeBits, int signed) {
        this.subvectorSize = subvectorSize;
        this.subvectorCount = subvectorCount;
        this.shapes = shapes;
        this.shapeBits = shapeBits;
        this.signed = signed;
        signs = new int[subvectorCount];
        rows = new int[subvectorCount];
    }

    public final void apply(float in[], int off, int frameSize, BitReader reader) {
        for (int i = 0; i < subvectorCount; i++) {
            // When signed is zero no sign bits are read, and every shape is added as it stands.
            signs[i] = signed != 0 ? reader.readBits(1) : 0;
            rows[i] = reader.readBits(shapeBits);
        }

        for (int i = 0; i < subvectorCount; i++) {
            float sign = signs[i] != 0 ? -1.0F : 1.0F;
            for (int j = 0; j < subvectorSize; j++)
                in[off + subvectorSize * i + j] += sign * 0.03125F * shapes[rows[i] * subvectorSize + j];
        }

    }
}
