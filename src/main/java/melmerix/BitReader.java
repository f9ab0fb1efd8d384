/*
 * Reads bits most significant first from its own copy of the input, tracking a byte index and a
 * bit offset from 0 to 7.
 */
package melmerix;

public final class BitReader {

    public final void reset() {
        data = new byte[1024];
        bytePos = 0;
        bitPos = 0;
    }

    /**
     * Advances without reading; skipping 11 bits from bit 6 moves two bytes and lands on bit 1.
     */
    public final void skipBits(int i) {
        bytePos += i >> 3;
        bitPos += i & 7;
        if (bitPos > 7) {
            bitPos -= 8;
            bytePos++;
        }
    }

    /**
     * Peeks at the current bit without advancing.
     */
    public final int readBit() {
        return (data[bytePos] & 0xff) >> 7 - bitPos & 1;
    }

    /**
     * Reuses the array unless k exceeds its length, so reset must have run first to allocate it.
     */
    public final void setData(byte abyte0[], int j, int k) {
        if (k > data.length)
            data = new byte[k];
        for (int l = 0; l < k; l++)
            data[l] = abyte0[j + l];

        bytePos = 0;
        bitPos = 0;
    }

    /**
     * Shifts each bit in on the right, so reading the bits 1, 0, 1 gives 5.
     */
    public final int readBits(int j) {
        int k;
        for (k = 0; j != 0; j--) {
            k <<= 1;
            k |= (data[bytePos] & 0xff) >> 7 - bitPos & 1;
            bitPos++;
            if (bitPos == 8) {
                bitPos = 0;
                bytePos++;
            }
        }

        return k;
    }

    private byte[] data;
    private int bytePos;
    private int bitPos;

}
