/*
 * Shared constants and copy helpers: ids for key strengths and parameter sets, hash-algorithm ids
 * with their digest sizes, type flags for key and message data, padding ids, and routines that
 * move, byte-swap or clear regions of byte and short arrays at given offsets. NTRU_HASHALGO maps
 * an id to a hash id and NTRU_DIGESTLEN maps that hash id to a digest length; both return 0 for
 * anything unlisted.
 */
package com.calremex.jNeo;

public class NTRUConst {
	public static final String VERSIONSTRING = "jNeo v3.5.1";

	public static final byte NTRU_KEYSTRENGTH_NONE                            = 0;
	public static final byte NTRU_KEYSTRENGTH_107                             = 1;
	public static final byte NTRU_KEYSTRENGTH_167                             = 2;
	public static final byte NTRU_KEYSTRENGTH_251                             = 3;
	public static final byte NTRU_KEYSTRENGTH_347                             = 4;
	public static final byte NTRU_KEYSTRENGTH_503                             = 5;
	public static final byte NTRU_PARAMSET_EES251EP4                          = 9;
	public static final byte NTRU_PARAMSET_EES251SP2                          = 14;
	public static final byte NTRU_PARAMSET_EES251SP3                          = 15;
	public static final byte NTRU_PARAMSET_EES251SP4                          = 16;
	public static final byte NTRU_PARAMSET_EES251SP5                          = 17;
	public static final byte NTRU_PARAMSET_EES251SP6                          = 18;
	public static final byte NTRU_PARAMSET_EES251SP7                          = 19;
	public static final byte NTRU_PARAMSET_EES251SP8                          = 20;
	public static final byte NTRU_PARAMSET_EES251SP9                          = 21;

	public static final byte   NTRU_SHA160_HASH             = 1;
	/**
	 * Key-strength and parameter-set ids take distinct values, so one chain checks both.
	 * EES251SP3, SP5, SP7, SP9 and strengths 107 and 167 fall through to 0.
	 */
	public static final byte NTRU_HASHALGO(byte id)
	{
	    if (id == NTRU_PARAMSET_EES251EP4) return NTRU_SHA160_HASH;
	    if (id == NTRU_PARAMSET_EES251SP2) return NTRU_SHA160_HASH;
	    if (id == NTRU_PARAMSET_EES251SP4) return NTRU_SHA160_HASH;
	    if (id == NTRU_PARAMSET_EES251SP6) return NTRU_SHA160_HASH;
	    if (id == NTRU_PARAMSET_EES251SP8) return NTRU_SHA160_HASH;
	    if (id == NTRU_KEYSTRENGTH_251) return NTRU_SHA160_HASH;
	    if (id == NTRU_KEYSTRENGTH_347) return NTRU_SHA256_HASH;
	    if (id == NTRU_KEYSTRENGTH_503) return NTRU_SHA512_HASH;

	    return (byte) 0x00;
	}

	/**
	 * Same value as NTRU_SHA160_HASH, so either name yields the 20-byte digest length.
	 */
	public static final byte   NTRU_SHA1_HASH               = 1;
	
	public static final byte   NTRU_SHA256_HASH             = 2;
	public static final byte   NTRU_SHA512_HASH             = 3;

	public static final byte NTRU_DIGESTLEN(byte algo)
	{
	    if (algo == NTRU_SHA160_HASH) return NTRU_SHA160_DIGESTSIZE;
	    if (algo == NTRU_SHA256_HASH) return NTRU_SHA256_DIGESTSIZE;
	    if (algo == NTRU_SHA512_HASH) return NTRU_SHA512_DIGESTSIZE;

	    return (byte) 0x00;
	}
	
	protected static final byte NTRU_KEYSOURCE_NERI_55                         = 0;
	protected static final byte NTRU_KEYSOURCE_TUMBLER_1                       = 1;
	protected static final byte NTRU_KEYSOURCE_TUMBLER_2                       = 2;
	protected static final byte NTRU_KEYSOURCE_FORMAT_1                        = 3;
	protected static final byte NTRU_KEYSOURCE_FORMAT_2                        = 4;

	/**
	 * The values up to 0x20 are single bits and none reaches bit 7, which NTRU_OID_PRESENT reads
	 * and NTRU_OID_MASK strips.
	 */
	protected static final byte NTRU_PUBLIC_KEY                      	= 0x01;
	protected static final byte NTRU_PRIVATE_KEY                      = 0x02;
	protected static final byte NTRU_ENCRYPTION_KEY                   = 0x04;
	protected static final byte NTRU_SIGNING_KEY                      = 0x08;
	protected static final byte NTRU_SIGN_SIGNATURE                   = 0x10;
	protected static final byte NTRU_MSG_DIGEST                       = 0x20;
	protected static final byte NTRU_CIPHERTEXT                       = 0x30;
	protected static final byte NTRU_SYMMETRIC_KEY                    = 0x40;
	protected static final byte NTRU_OID_MASK                         = 0x7F;
		
	protected static final byte NTRU_R_MODq                           = 0;
	protected static final byte NTRU_R_MODp                           = 1;
	protected static final byte NTRU_R_NONE                           = 2;
	
	/**
	 * The final & 0x01 drops the sign bits that a negative byte brings into the shift; (byte)0x81
	 * gives 1.
	 */
	protected static final byte NTRU_OID_PRESENT(byte type) { return (byte) ((byte) ((type & 0x80) >> 7) & 0x01); }
	
	protected static final byte NTRU_SHA160_DIGESTSIZE                        = 20;
	protected static final byte NTRU_SHA256_DIGESTSIZE                     	 = 32;
	protected static final byte NTRU_SHA384_DIGESTSIZE                        = 48;
	protected static final byte NTRU_SHA512_DIGESTSIZE                        = 64;
	
	public static final short NTRU_N_PACKED                       			= 220;

	public static final byte NTRU_PAD_NONE                                    = 16;	
	public static final byte NTRU_PAD_SVES1                                   = 32;
	public static final byte NTRU_PAD_SVES2                                   = 48;
	public static final byte NTRU_PAD_SVES3                                   = 64;

	
	/**
	 * System.arraycopy acts as if through a temporary copy, so the regions may overlap. len is a
	 * short, so one move covers at most 32767 elements.
	 */
	protected static final void memMoveOffset(byte[] dst, int dstOff, byte[] src, int srcOff, short len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	
	protected static final void memMoveOffset(short[] dst, int dstOff, short[] src, int srcOff, short len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	
	/**
	 * Reads 2*len bytes, high byte first. The 0xFF masks stop sign extension, so 0x12, 0x34 gives
	 * 0x1234.
	 */
	protected static final void memMoveOffsetBE(short[] dst, int dstOff, byte[] src, int srcOff, short len) {
		int iSrc = srcOff;
		for(int iDst = dstOff; iDst < dstOff + len; iDst++) {
			dst[iDst] = (short) ((short) (src[iSrc] & 0x00FF) << 8 | (short) (src[iSrc + 1] & 0x00FF));
			iSrc += 2;
		}
	}

	/**
	 * Low byte first: 0x12, 0x34 gives 0x3412.
	 */
	protected static final void memMoveOffsetLE(short[] dst, int dstOff, byte[] src, int srcOff, short len) {
		int iSrc = srcOff;
		for(int iDst = dstOff; iDst < dstOff + len; iDst++) {
			dst[iDst] = (short) ((short) (src[iSrc + 1] & 0x00FF) << 8 | (short) (src[iSrc] & 0x00FF));
			iSrc += 2;
		}
	}

	/**
	 * Writes 2*len bytes, high byte of each short first.
	 */
	protected static final void memMoveOffsetBE(byte[] dst, int dstOff, short[] src, int srcOff, short len) {
		int iDst = dstOff;
		for(int iSrc = srcOff; iSrc < srcOff + len; iSrc++) {
			dst[iDst++] = (byte) ((short) (src[iSrc] >> 8) & (short) 0x00FF);
			dst[iDst++] = (byte) (src[iSrc] & (short) 0x00FF);
		}
	}

	/**
	 * Writes 2*len bytes, low byte of each short first.
	 */
	protected static final void memMoveOffsetLE(byte[] dst, int dstOff, short[] src, int srcOff, short len) {
		int iDst = dstOff;
		for(int iSrc = srcOff; iSrc < srcOff + len; iSrc++) {
			dst[iDst++] = (byte) (src[iSrc] & (short) 0x00FF);
			dst[iDst++] = (byte) ((short) (src[iSrc] >> 8) & (short) 0x00FF);
		}
	}

	/**
	 * Each byte becomes one short in 0..255.
	 */
	protected static final void memMoveOffsetTrunc(short[] dst, int dstOff, byte[] src, int srcOff, short len) {
		int iSrc = srcOff;
		for(int iDst = dstOff; iDst < dstOff + len; iDst++) {
			dst[iDst] = (short) ((short) src[iSrc] & (short) 0x00FF);
			iSrc++;
		}
	}

	/**
	 * Only the low 8 bits of each short survive.
	 */
	protected static final void memMoveOffsetTrunc(byte[] dst, int dstOff, short[] src, int srcOff, short len) {
		int iSrc = srcOff;
		int iDst = dstOff;
		while(iSrc < srcOff+len) {
			dst[iDst] = (byte) (src[iSrc] & (short) 0x00FF);
			iSrc++;
			iDst++;
		}
	}

	/**
	 * Zero sources for the clears below; they are only read here, so they stay zero.
	 */
	private static byte[] zerob = new byte[16];
	private static short[] zeros = new short[16];
	/**
	 * Copies 16 zeros at a time, so len 40 clears 16, 16, then 8. A len of 0 or less writes
	 * nothing.
	 */
	protected static final void memClrOffset(byte[] dst, int dstOff, int len) {
		for(; len > zerob.length; len-=zerob.length,dstOff += zerob.length)
			System.arraycopy(zerob, 0, dst, dstOff, zerob.length);
		if(len>0)
			System.arraycopy(zerob, 0, dst, dstOff, len);
	}
	protected static final void memClrOffset(short[] dst, int dstOff, int len) {
		for(; len > zeros.length; len-=zeros.length,dstOff += zeros.length)
			System.arraycopy(zeros, 0, dst, dstOff, zeros.length);
		if(len>0)
			System.arraycopy(zeros, 0, dst, dstOff, len);	
	}
}
