/*
 * Uses the same 0.25-step seeding as RampGenerator, then applies only the main, low and high
 * tables, the latter two at half the main step.
 */
package melmerix;

public final class ShortRampGenerator extends CodebookBase {
    public final void computeLsf(float[] lsf, int voicing, BitReader reader) {
        for (int i = 0; i < voicing; i++) {
            lsf[i] = 0.25F * i + 0.25F;
        }
        accumulateTable(lsf, mainTable, reader, 0.0039062F, 10, 0);
        accumulateTable(lsf, lowTable, reader, 0.0019531F, 5, 0);
        accumulateTable(lsf, highTable, reader, 0.0019531F, 5, 5);
    }
}
