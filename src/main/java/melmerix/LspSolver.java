/*
 * Turns paired cosine values into filter coefficients by feeding an impulse through two parallel
 * chains of second-order sections, and keeps LSF values spaced inside (0, pi). The state array is
 * shared across calls to transform, so only one thread at a time should use an instance.
 */
package melmerix;

/**
 * Coefficient expansion and spacing helpers for line-spectral-pair values.
 */
public final class LspSolver {
    private float[] state = new float[42];

    /**
     * Expand the paired cosine values into {@code n + 1} output coefficients,
     * running an impulse through the cascaded second-order sections.
     */
    public final void transform(float[] cosines, float[] output, int n) {
        int idx = 0;

        int half = n / 2;

        // Clears exactly the slots this n uses; with 42 slots, half can be at most 10.
        for (int k = 0; k < 4 * half + 2; k++) {
            state[k] = 0f;
        }

        // Starting p and q at 1 makes the first pass the impulse; every later pass feeds in 0.
        float p = 1f;
        float q = 1f;

        for (int k = 0; k <= n; k++) {
            int coefIndex = 0;
            int stage = 0;
            while (stage < half) {
                int base;
                int baseB;
                int baseC;
                // Each stage owns four slots, two delay taps for the p chain and two for the q
                // chain; idx ends on the last one.
                idx = (baseC = (baseB = (base = stage * 4) + 1) + 1) + 1;
                float p2 = p - 2f * cosines[coefIndex] * state[base] + state[baseB];
                float q2 = q - 2f * cosines[coefIndex + 1] * state[baseC] + state[idx];
                state[baseB] = state[base];
                state[idx] = state[baseC];
                state[base] = p;
                state[baseC] = q;
                p = p2;
                q = q2;
                stage++;
                coefIndex += 2;
            }

            // Adds the previous output of the p chain and subtracts that of the q chain, then
            // averages the two sums.
            output[k] = (p + state[idx + 1] + (q - state[idx + 2])) * 0.5f;

            state[idx + 1] = p;
            state[idx + 2] = q;

            p = 0f;
            q = 0f;
        }
    }

    /**
     * Keep the values inside (0, pi) and at least {@code minGap} apart.
     */
    public static void enforceSpacing(float[] values, int count, float minGap) {
        // The two end values are clamped before a single forward pass adjusts the interior.
        if (values[0] < minGap) {
            values[0] = minGap;
        }
        if (values[count - 1] > 3.1415927f - minGap) {
            values[count - 1] = 3.1415927f - minGap;
        }
        for (int j = 1; j < count - 1; j++) {
            if (values[j] < values[j - 1] + minGap) {
                values[j] = values[j - 1] + minGap;
            }
            if (values[j] > values[j + 1] - minGap) {
                // Pulls the value to the midpoint of itself and the next value less minGap; with
                // 0.2, a next value of 0.15 and a gap of 0.1, it becomes 0.125.
                values[j] = 0.5f * (values[j] + values[j + 1] - minGap);
            }
        }
    }
}
