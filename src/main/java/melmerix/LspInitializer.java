package melmerix;

/**
 * Builds an LSF vector from a linear ramp plus two codebook stages.
 */
public final class LspInitializer extends CodebookBase {
    /**
     * Initialize the LSF vector and accumulate the two
     * codebook contributions read from the bitstream.
     */
    public final void computeLsf(float[] values, int count, BitReader reader) {
        // Starting ramp, e.g. 0.75 for index 0 and 1.0625 for index 1.
        for (int i = 0; i < count; i++) {
            values[i] = 0.3125F * i + 0.75F;
        }
        // The coarse row must be read before the fine row, since both take bits from the same
        // stream in turn.
        accumulateTable(values, coarseTable, reader, 0.0039062F, count, 0);
        accumulateTable(values, fineTable, reader, 0.0019531F, count, 0);
    }
}
