/*
 * Computes a message digest incrementally with one of three hash engines, chosen by algorithm
 * number, or rebuilds a finished digest from an exported blob. The export layout is the key-bits
 * byte, a zero pad byte, the key source, the hash algorithm, then the digest bytes.
 * completeMessageDigest finalizes once and caches the result. After that, updateMessageDigest
 * throws until resetMessageDigest clears the completion flag.
 */
package com.calremex.jNeo;

public class MessageDigest extends NTRUBase {
    /**
     * Only the engine that matches digHashAlg is created, and the other two stay null.
     */
    private SHA1 mSHA1;
    private SHA256 mSHA256;
    private SHA512 mSHA512;
    private byte[] Digest;

    private boolean digestComplete;

    public byte digKeyBits;
    public byte digHashAlg;
    public byte digKeySource;

    public static byte DigestExportSize = 20;

    public byte getHashAlg() {
        return digHashAlg;
    }

    /**
     * Export length is the digest length plus the 4 header bytes. A 32-byte digest gives 36.
     */
    public static byte exportSize(byte hashAlg) {
        return (byte) (NTRUConst.NTRU_DIGESTLEN(hashAlg) + 4);
    }

    public byte[] export() {
        return export(null, 0);
    }

    /**
     * Reads the Digest field directly rather than calling getDigest, so the output holds the last
     * completed or imported digest. A null outb gets an array of exactly exportSize(digHashAlg)
     * bytes.
     */
    public byte[] export(byte[] outb, int outOff) {
        if (outb == null) {
            outb = new byte[(byte) (NTRUConst.NTRU_DIGESTLEN(digHashAlg) + 4)];
            outOff = 0;
        }
        outb[outOff] = digKeyBits;
        outb[outOff + 1] = 0;   // pad byte
        outOff += 2;
        outb[outOff++] = digKeySource;
        outb[outOff++] = digHashAlg;

        NTRUConst.memMoveOffset(outb, outOff, Digest, 0, (short) Digest.length);
        return outb;
    }

    /**
     * An unsupported algorithm throws before any field is set.
     */
    public MessageDigest(byte hashAlg) throws NTRUException {
        if (hashAlg == NTRUConst.NTRU_SHA1_HASH)
            mSHA1 = new SHA1();
        else if (hashAlg == NTRUConst.NTRU_SHA256_HASH)
            mSHA256 = new SHA256();
        else if (hashAlg == NTRUConst.NTRU_SHA512_HASH)
            mSHA512 = new SHA512();
        else
            throw new NTRUException(NTRUException.NTRU_HASHALG);

        digKeySource = NTRUConst.NTRU_KEYSOURCE_FORMAT_1;
        digHashAlg = hashAlg;
        digKeyBits = NTRUConst.NTRU_MSG_DIGEST;

        digestComplete = false;
    }

    /**
     * The first call finalizes the hash; later calls return the cached array.
     */
    protected byte[] getDigest() {
        if (digestComplete)
            return Digest;
        else
            return completeMessageDigest();
    }

    /**
     * Validation runs in order: null, range, room for the 4-byte header, and then an exact length.
     * That length is derived from the algorithm in byte 3, so for a 32-byte digest digKeyLen must
     * be 36.
     */
    public MessageDigest(byte[] digKey, int digKeyOff, int digKeyLen) throws NTRUException {
        if (digKey == null) throw new NTRUException(NTRUException.NTRU_NULLDATPTR);
        if ((digKeyLen + digKeyOff) > digKey.length) throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        if (digKeyLen < 4) throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        if (digKeyLen != (byte) (NTRUConst.NTRU_DIGESTLEN(digKey[digKeyOff + 3]) + 4))
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);

        digKeyBits = digKey[digKeyOff];
        digKeySource = digKey[digKeyOff + 2];
        digHashAlg = digKey[digKeyOff + 3];

        // Only format-1 blobs are accepted.
        if (digKeySource != NTRUConst.NTRU_KEYSOURCE_FORMAT_1)
            throw new NTRUException(NTRUException.NTRU_BADVERSION);

        Digest = new byte[NTRUConst.NTRU_DIGESTLEN(digHashAlg)];
        NTRUConst.memMoveOffset(Digest, 0, digKey, digKeyOff + 4, (short) Digest.length);

        if (digHashAlg == NTRUConst.NTRU_SHA1_HASH)
            mSHA1 = new SHA1();
        else if (digHashAlg == NTRUConst.NTRU_SHA256_HASH)
            mSHA256 = new SHA256();
        else if (digHashAlg == NTRUConst.NTRU_SHA512_HASH)
            mSHA512 = new SHA512();
        else
            throw new NTRUException(NTRUException.NTRU_HASHALG);
        // An imported digest is already final, so updates are rejected until resetMessageDigest is
        // called.
        digestComplete = true;
    }

    /**
     * Zeroes the digest bytes but leaves digestComplete unchanged, so getDigest would then return
     * the zeroed array.
     */
    public void clearData() {
        if (Digest != null)
            NTRUConst.memClrOffset(Digest, 0, Digest.length);
    }

    /**
     * @param message contains the message to be updated
     * @param moffset offset to the message array
     * @param mlen length of the message
     * @throws com.calremex.jNeo.NTRUException Wrong parameter
     */
    public void updateMessageDigest(byte[] message, int moffset, int mlen) throws NTRUException {
        if (message == null) throw new NTRUException(NTRUException.NTRU_NULLDATPTR);
        if (mlen <= 0) throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        if ((mlen + moffset) > message.length) throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        // Once the digest is final, more data is refused rather than being added to a finished
        // hash.
        if (digestComplete) throw new NTRUException(NTRUException.NTRU_HASHRESETERR);

        if (digHashAlg == NTRUConst.NTRU_SHA1_HASH)
            mSHA1.hashUpdate(message, moffset, mlen);
        else if (digHashAlg == NTRUConst.NTRU_SHA256_HASH)
            mSHA256.hashUpdate(message, moffset, mlen);
        else if (digHashAlg == NTRUConst.NTRU_SHA512_HASH)
            mSHA512.hashUpdate(message, moffset, mlen);
    }

    public byte[] completeMessageDigest() {
        /* If digest is not created yet, create it*/
        if (!digestComplete) {
            // A new Digest array is allocated on each completion, so an array returned earlier is
            // not overwritten by a later digest.
            digestComplete = true;
            Digest = new byte[NTRUConst.NTRU_DIGESTLEN(digHashAlg)];
            if (digHashAlg == NTRUConst.NTRU_SHA1_HASH)
                mSHA1.completeDigest(Digest, 0, false);
            else if (digHashAlg == NTRUConst.NTRU_SHA256_HASH)
                mSHA256.completeDigest(Digest, 0, false);
            else if (digHashAlg == NTRUConst.NTRU_SHA512_HASH)
                mSHA512.completeDigest(Digest, 0, false);
        }
        return Digest;
    }

    // marks the digest as incomplete so updates can continue; no data is cleared
    public void resetMessageDigest() {
        digestComplete = false;
    }

}
