/*
 * Holds the NTRUSign parameter constants and two cyclic convolutions of a polynomial by a binary
 * polynomial. Signing code inherits them through NTRUBase. Both convolutions clear result first.
 * Then, for each position i where BITCHAR reads 1, they add poly rotated by i, so result[k]
 * collects every poly[j] with (i + j) mod polyLen equal to k. The byte version sums with 8-bit
 * wraparound and the short version with 16-bit wraparound; either one can reduce mod 128 at the
 * end.
 */
package com.calremex.jNeo;

class NTRUSignBase extends NTRUBase {

    public static final short NTRUSign_N = 251;
    /**
     * 220 equals ceil(251 coefficients * 7 bits / 8) = ceil(1757 / 8), the byte count for N values
     * of NTRUSign_q_bits bits each.
     */
    public static final short NTRUSign_N_PACKED = 220;
    public static final short NTRUSign_2N = 502;
    /**
     * 126 equals ceil(251 / 2).
     */
    public static final short NTRUSign_N_div_2 = 126;

    public static final short NTRUSign_q = 128;
    public static final short NTRUSign_q_div_2 = 64;
    /**
     * 7 bits because 128 = 2^7.
     */
    public static final short NTRUSign_q_bits = 7;
    /**
     * 13 groups times 3 elements gives 39, which is the value of NTRUSign_dm.
     */
    public static final byte NTRUSign_m_num_groups = 13;
    public static final byte NTRUSign_m_num_elements = 3;

    public static final short NTRUSign_dm = 39;
    protected static final short NTRUSign_df = 73;
    protected static final short NTRUSign_dg = 71;

    protected static final short NTRUSign_Keygen_CNorm = 45;

    protected static final int NTRUSign_SigNormBound = 310;
    protected static final int NTRUSign_SigNormBound2 = 24121100;
    protected static final int NTRUSign_BYTES_PER_POLY = 32;
    protected static final int NTRUSign_UINTS_PER_POLY = 16;

    // cyclic convolution of poly with the binary polynomial bin
    // result is overwritten! both assumed to be byte-based
    // result is reduced mod 128 when no_of_terms is 0
    protected static void NTRU_convolutionbinaryCBC(byte[] result, int resultOff, byte[] bin, int binOff, byte[] poly, int polyOff, int polyLen, int no_of_terms) {
        int size = polyLen;
        // result is cleared before poly is read, so result must not overlap poly; otherwise poly
        // terms would be zeroed before they are added.
        NTRUConst.memClrOffset(result, resultOff, size);
        for (int count = 0; count < size; count++) {
            if (BITCHAR(bin, binOff, count) == 1) {
                int src = polyOff;
                int polyEnd = polyOff + size;
                int resultEnd = resultOff + size;
                // The first loop adds poly[0..size-count-1] into result[count..size-1], and the
                // second wraps the rest, poly[size-count..size-1], into result[0..count-1].
                // Example with size 5 and count 2: poly[0..2] lands in result[2..4] and poly[3..4]
                // in result[0..1].
                int dst = resultOff + count;
                while (dst < resultEnd) {
                    result[dst] += poly[src++];
                    dst++;
                }
                dst = resultOff;
                while (src < polyEnd) {
                    result[dst] += poly[src++];
                    dst++;
                }
            }
        }
        // Any nonzero no_of_terms keeps the raw wrapped byte sums. Wrapping mod 256 still agrees
        // with the true sum mod 128, because 128 divides 256, so reducing once at the end is
        // enough.
        if (no_of_terms == 0) {
            int resultEnd = resultOff + size;
            for (int count = resultOff; count < resultEnd; count++) {
                result[count] = MOD128(result[count]);
            } /* byte arithmetic - will be mod 128 */
        }
    }

    // cyclic convolution of poly with the binary polynomial bin
    // result is overwritten! (short-based result, byte-based poly)
    protected static void NTRU_convolutionbinarySBC(short[] result, int resultOff, byte[] bin, int binOff, byte[] poly, int polyOff, int polyLen, int no_of_terms) {
        int size = polyLen;
        // Uses the same rotation as the byte version. The short accumulator wraps mod 65536, which
        // is also a multiple of 128, so the final reduction still gives the true sum mod 128.
        NTRUConst.memClrOffset(result, resultOff, size);
        for (int count = 0; count < size; count++) {
            if (BITCHAR(bin, binOff, count) == 1) {
                int src = polyOff;
                int polyEnd = polyOff + size;
                int resultEnd = resultOff + size;
                int dst = resultOff + count;
                while (dst < resultEnd) {
                    result[dst] += poly[src++];
                    dst++;
                }
                dst = resultOff;
                while (src < polyEnd) {
                    result[dst] += poly[src++];
                    dst++;
                }
            }
        }
        if (no_of_terms == 0) {
            int resultEnd = resultOff + size;
            for (int count = resultOff; count < resultEnd; count++) {
                result[count] = MOD128(result[count]);
            } /* reduce mod 128 */
        }
    }
}
