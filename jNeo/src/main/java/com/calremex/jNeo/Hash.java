package com.calremex.jNeo;

/**
 * Abstract class for using hash functions in encryption and decryption functions.
 *
 */
public abstract class Hash {
    /**
     * hash entirely reset the internal state, then update, then complete the digest, then copy into msghash array at the
     * mhashOffset, MLen is the length of the message to be hashed. If emptyPadding is true, the pad byte and the length
     * field of the digest are zero
     *
     * @param message the message to be hashed
     * @param moffset the start offset of the message
     * @param mlen length of the message
     * @param msghash hashed message
     * @param mhashoff start offset of the hashed message
     * @param emptyPadding flag for a zero pad byte and length field instead of the standard padding
     */
    public void Hash(byte[] message, int moffset, int mlen, byte[] msghash, int mhashoff, boolean emptyPadding) {
        // Resetting first means earlier hashUpdate calls on this object never leak into this
        // digest. Each call depends only on the given message range.
        hashReset();
        hashUpdate(message, moffset, mlen);
        // The digest length written at mhashoff is getDigestLen(), so msghash needs that many
        // bytes from mhashoff.
        completeDigest(msghash, mhashoff, emptyPadding);
    }

    /**
     * @return hash length
     */
    public abstract int getDigestLen();

    /**
     * update message
     *
     * @param message the message to be hashed
     * @param moffset the start offset of the message
     * @param mlen message length
     */
    public abstract void hashUpdate(byte[] message, int moffset, int mlen);

    /**
     * reset the digest
     */
    public abstract void hashReset();

    /**
     * completes the hash function
     *
     * @param msghash hashed message
     * @param mhashoff hashed message offset
     * @param emptyPadding flag for a zero pad byte and length field instead of the standard padding
     * @return completed hash digest
     */
    public abstract byte[] completeDigest(byte[] msghash, int mhashoff, boolean emptyPadding);

}
