package melmerix;

/**
 * Base class for LSF decoding from codebook indices.
 */
public abstract class CodebookBase implements SpectrumSource {
    /**
     * Compute the LSF (line-spectral-frequency) vector.
     */
    public abstract void computeLsf(float[] values, int count, BitReader reader);

    /**
     * Read a 6-bit row index from the bitstream and accumulate the
     * scaled codebook row into the target buffer.
     */
    public static void accumulateTable(float[] target, int[] table, BitReader reader,
                                       float scale, int count, int offset) {
        // Six bits give a row from 0 to 63, so table must hold at least 64 * count entries.
        int index = reader.readBits(6);

        for (int i = 0; i < count; i++) {
            // Rows are stored one after another, each count values long.
            target[i + offset] += scale * table[index * count + i];
        }
    }
}
