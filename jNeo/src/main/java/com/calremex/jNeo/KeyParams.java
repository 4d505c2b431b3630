/*
 * Holds one NTRU parameter set as public fields. The constructor narrows each int argument to the
 * short or byte field type. It also derives the totals DF and DR and the length R_LEN.
 */
package com.calremex.jNeo;

/**
 * Selected NTRU Parameters
 */
class KeyParams {
    /**
     * These are the values that the constructor compares R_FORM against to choose R_LEN.
     */
    public static final byte POLY_FORM_COMPOSITE = 0;
    public static final byte POLY_FORM_PACKED_BIN = 1;
    public static final byte POLY_FORM_COEFF_LIST = 2;


    public short N;
    public short Q;

    public byte HASH_ALG;  //hash algorithm number

    public byte F_FORM;
    public short DF;
    public short DF1;
    public short DF2;
    public short DF3;

    public short DG;

    public byte R_FORM;
    public short R_LEN;
    public short DR;
    public short DR1;
    public short DR2;
    public short DR3;

    public short F1;
    public short F1_INV_MODQ;

    public int P1G1R1;

    public short PART1;
    public short PART2;
    public short K_BASE;
    public short K_REC_BOUND;

    public short UINTS_PER_POLY;
    public short BYTES_PER_POLY; //for r_form


    public short HALF_BYTES;

    public short MOD_Q_FACT;

    public byte BYTE_MASK;

    public byte B_BYTES;

    public byte H_BYTES;
    public byte HTRUNC_BYTES;
    public byte[] OID;

    public byte NOPAD_BLKSZ;
    public byte SVES1_BLKSZ;
    public byte SVES2_BLKSZ;
    public byte SVES3_BLKSZ;

    public KeyParams(int n, int q, int dg,
                     byte fForm, int df1, int df2, int df3,
                     byte rForm, int dr1, int dr2, int dr3,
                     int f1, int f1InvModq, int p1g1r1,
                     int part1, int part2,
                     int KBase, int KRecBound,
                     int uintsPerPoly, int bytesPerPoly, int halfBytes, int ModqFact,
                     int byteMask, int b_bytes, int hBytes, int hTruncBytes,
                     byte[] oid,
                     int nopadBlkSz, int sves1BlkSz, int sves2BlkSz, int sves3BlkSz,
                     byte hashAlgorithm) {
        // Each cast keeps only the low bits, so an argument must fit its field type. For example,
        // (short)40000 becomes -25536 and (byte)255 becomes -1.
        N = (short) n;
        Q = (short) q;

        //dg
        DG = (short) dg;

        //f
        F_FORM = fForm;
        DF1 = (short) df1;
        DF2 = (short) df2;
        DF3 = (short) df3;
        // DF is the sum of the three parts. With 8, 8 and 6 it is 22.
        DF = (short) (DF1 + DF2 + DF3);

        //r
        R_FORM = rForm;

        DR1 = (short) dr1;
        DR2 = (short) dr2;
        DR3 = (short) dr3;
        // DR is summed the same way as DF, from DR1, DR2 and DR3.
        DR = (short) (DR1 + DR2 + DR3);

        // With the composite form, R_LEN is the total DR. With packed binary, it is the byte
        // length of a packed polynomial. For POLY_FORM_COEFF_LIST, or any other value, R_LEN keeps
        // its default of 0.
        if (R_FORM == POLY_FORM_COMPOSITE)
            R_LEN = DR;
        else if (R_FORM == POLY_FORM_PACKED_BIN)
            R_LEN = (short) bytesPerPoly;

        F1 = (short) f1;
        F1_INV_MODQ = (short) f1InvModq;
        P1G1R1 = p1g1r1;
        PART1 = (short) part1;
        PART2 = (short) part2;
        K_BASE = (short) KBase;
        K_REC_BOUND = (short) KRecBound;

        UINTS_PER_POLY = (short) uintsPerPoly;

        BYTES_PER_POLY = (short) bytesPerPoly;

        HALF_BYTES = (short) halfBytes;

        MOD_Q_FACT = (short) ModqFact;

        BYTE_MASK = (byte) byteMask;

        B_BYTES = (byte) b_bytes;

        H_BYTES = (byte) hBytes;
        HTRUNC_BYTES = (byte) hTruncBytes;

        // The array reference is stored, not copied, so later changes to the caller's array show
        // through OID.
        OID = oid;

        NOPAD_BLKSZ = (byte) nopadBlkSz;
        SVES1_BLKSZ = (byte) sves1BlkSz;
        SVES2_BLKSZ = (byte) sves2BlkSz;
        SVES3_BLKSZ = (byte) sves3BlkSz;

        HASH_ALG = hashAlgorithm;
    }
}
