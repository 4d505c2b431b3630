package com.calremex.jNeo;

/**
 * Performs the NTRU Mask Generation Function as described in P1363.1
 */
public class MGF extends NumberGenerator {
    private Hash mSHA;

    protected int mHashLen;
    protected byte mHashAlg;
    protected byte[] mSeed;
    protected int mSeedOff;
    protected int mSeedLen;
    protected byte[] mOutBuf;
    protected int mOutOff;
    protected int mOutUsed;

    protected byte[] mMySeed;
    protected byte[] mMyOutBuf;


    /**
     * Initializes this instance of MGF with the supplied input values.
     *
     * @param seed The seed byte array from which random output is derived.  If
     * <code>copySeed</code> is true, the seed is copied into an internal array of
     * at least <code>seedLen + 4</code> bytes. Otherwise, the seed array
     * is used directly within the MGF engine. The 4 bytes after the seed are set to 0.
     */
    public void initMGF(byte seed[], int seedOff, int seedLen, byte outBuf[], int outOff, int outLen, boolean copySeed, byte hashAlg) throws NTRUException {
        setHashAlg(hashAlg);
        mSeedLen = seedLen;
        // The internal seed buffer is reused when it holds at least seedLen + 4 bytes. A replaced
        // buffer is zeroed before being dropped.
        if (copySeed && (mMySeed == null || mMySeed.length < (seedLen + 4))) {
            if (mMySeed != null) NTRUConst.memClrOffset(mMySeed, 0, mMySeed.length);
            mMySeed = new byte[seedLen + 4];
        }
        if (copySeed) {
            mSeed = mMySeed;
            mSeedOff = 0;
            System.arraycopy(seed, seedOff, mSeed, 0, seedLen);
        } else {
            // Without a copy, the caller's array must have 4 writable bytes after the seed. They
            // are overwritten with the block counter.
            mSeed = seed;
            mSeedOff = seedOff;
        }
        // These 4 bytes form a counter starting at zero. Each block is the hash of seed plus
        // counter.
        mSeed[mSeedOff + mSeedLen] = 0;
        mSeed[mSeedOff + mSeedLen + 1] = 0;
        mSeed[mSeedOff + mSeedLen + 2] = 0;
        mSeed[mSeedOff + mSeedLen + 3] = 0;
        mOutUsed = 0;

        // The caller's buffer is used only if it can hold one full digest. Otherwise an internal
        // mHashLen-byte buffer is used.
        if (outBuf == null || outLen < mHashLen) {
            if (mMyOutBuf == null || mMyOutBuf.length < mHashLen) {
                if (mMyOutBuf != null) NTRUConst.memClrOffset(mMyOutBuf, 0, mMyOutBuf.length);
                mMyOutBuf = new byte[mHashLen];
            }
            mOutBuf = mMyOutBuf;
            mOutOff = 0;
        } else {
            mOutBuf = outBuf;
            mOutOff = outOff;
        }

        // The first block is produced immediately, so reads start from a full buffer and the
        // counter now stands at 1.
        fillBuffer();

    }

    /**
     * Only drops the references. mMySeed and mMyOutBuf keep their contents and are reused by the
     * next initMGF.
     */
    public void clearMGF() {
        mSeed = null;
        mOutBuf = null;
    }

    /**
     * Return the next byte of random output.
     *
     * @return Next byte of random output.
     */
    public byte getChar() {
        if (mOutUsed >= mHashLen)
            fillBuffer();
        return mOutBuf[mOutOff + (mOutUsed++)];
    }

    /**
     * Return the next two bytes of random output as a <code>short</code>.
     *
     * @return Next two bytes of random output as a <code>short</code>.
     */
    public short getShort() {
        // Two unread bytes are needed. If only one remains it is skipped: with mHashLen 20 and
        // mOutUsed 19, byte 19 is never returned.
        if (mOutUsed + 1 >= mHashLen)
            fillBuffer();
        // Big-endian: the first byte becomes the high 8 bits.
        return (short) ((((short) (0xFF & mOutBuf[mOutOff + (mOutUsed++)])) << 8) | ((short) (0xFF & mOutBuf[mOutOff + (mOutUsed++)])));
    }

    /**
     * Fill an array of bytes with <code>len</code> bytes of random outut.
     *
     * @param res The array to be filled with random bytes.
     * @param resOff Offset in <code>res</code> at which the random bytes are put.
     * @param len Number of bytes to return.
     */
    public void getBytes(byte res[], int resOff, int len) {
        int numCopy;

        if (mHashLen - mOutUsed <= len)
            numCopy = mHashLen - mOutUsed;
        else
            numCopy = len;
        System.arraycopy(mOutBuf, mOutOff + mOutUsed, res, resOff, numCopy);
        resOff += numCopy;
        len -= numCopy;
        mOutUsed += numCopy;
        if (len == 0)
            return;  // if here, then half of out buff grabbed, and half needed
        // The test is strict, so a final exact full block goes through the path below and leaves
        // mOutUsed equal to mHashLen. Example with 20-byte blocks and 5 left, len 45: copy 5, loop
        // once, then the last 20 bytes.
        while (len > mHashLen) {  // skip filling out buffer, and just drive hashs directly
            fillBuffer();
            System.arraycopy(mOutBuf, mOutOff, res, resOff, mHashLen); //just copy an entire out, since not needing less
            resOff += mHashLen;
            len -= mHashLen;
        }
        fillBuffer();  // len < mOutLen... now exactly right amount
        System.arraycopy(mOutBuf, mOutOff, res, resOff, len);
        mOutUsed = len;
        return;
    }

    /**
     * Run the MGF function in one call
     *
     * @param seed The input seed from which the MGF output is derived.
     * The value for <code>seedLen</code> should take into account additional
     * memory added to the end of <code>seed</code> used internally.
     * @param seedLen The length of the input seed data.
     * @param outBuf Buffer used to store the output from the MGF operation.
     * @param outLen Number of bytes to be contained in output.
     */
    public void runMGF(byte hashAlg, byte seed[], int seedOff, int seedLen, byte outBuf[], int outOff, int outLen) throws NTRUException {
        setHashAlg(hashAlg);
        mSeed = seed;
        mSeedOff = seedOff;
        mSeedLen = seedLen;
        mOutBuf = outBuf;
        mOutOff = outOff;

        // Here seedLen excludes the 4 counter bytes, but seed must still have room for them after
        // the seed.
        mSeed[mSeedOff + mSeedLen] = 0;
        mSeed[mSeedOff + mSeedLen + 1] = 0;
        mSeed[mSeedOff + mSeedLen + 2] = 0;
        mSeed[mSeedOff + mSeedLen + 3] = 0;

        // each run hashes the seed with the next counter value straight into the output buffer
        while (outLen > 0) {
            fillBuffer();
            mOutOff += mHashLen;
            outLen -= mHashLen;
        }

        return;
    }

    private void fillBuffer() {
        mOutUsed = 0;
        mSHA.Hash(mSeed, mSeedOff, (mSeedLen + 4), mOutBuf, mOutOff, false);
        // Only the last counter byte is incremented, with no carry into the other three.
        mSeed[mSeedOff + mSeedLen + 3] += 1;
    }

    private void setHashAlg(byte hashAlg) throws NTRUException {
        // The hash object is rebuilt only when the algorithm changes. mHashAlg starts at 0, so the
        // first call always builds one.
        if (mHashAlg != hashAlg) {
            mHashAlg = hashAlg;
            if (hashAlg == NTRUConst.NTRU_SHA1_HASH)
                mSHA = new SHA1();
            else if (hashAlg == NTRUConst.NTRU_SHA256_HASH)
                mSHA = new SHA256();
            else if (hashAlg == NTRUConst.NTRU_SHA512_HASH)
                mSHA = new SHA512();
            else
                throw new NTRUException(NTRUException.NTRU_HASHALG);
            mHashLen = NTRUConst.NTRU_DIGESTLEN(hashAlg);
        }
    }
}
