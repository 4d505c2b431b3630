/*
 * Deterministic byte generator driven by a hash. A state vector one digest long is hashed to
 * produce each output block, and after each block the state becomes state + block + 1.
 * fillRandBuffer fills a two-digest buffer this way, and the getters hand its bytes out in order,
 * refilling when they run short. The state is seeded by hashing a caller's seed, copying that seed
 * raw, or hashing fresh SecureRandom bytes; updateSeed later replaces it. All readers and
 * updateSeed go through synchronized methods, so the buffer, counter and state are shared under
 * one lock.
 */
package com.calremex.jNeo;

import java.security.SecureRandom;
import java.util.Random;

public class RandomNumber extends NumberGenerator {

    private static final byte RNGBLOCKS = 2;
    
    protected int RNGBytesUsed;      // number of random bytes already returned
    protected byte[] RNGRealVector;  // internal state vector, HashLen bytes
    protected byte[] RNGByteBuffer;  // random byte buffer
    protected byte mHashAlg;
    /**
     * Holds two digests' worth of bytes, for example 64 bytes when the digest is 32 bytes long.
     */
    public int RNGBUFFERLEN;
    private Hash    mSHA; /** SHA instance */
 
    private Random _Rnd = new SecureRandom();
    
    /** Converts 1 byte to an unsigned short. */
    protected static final short BYTE2USHORT(byte d) {
      return (short)(d & 0x00FF);
    }
    
    public RandomNumber(byte[] buffer, int off, int len, byte hashalgor, boolean isRaw) throws NTRUException {
      if (buffer == null)
        throw new NTRUException(NTRUException.NTRU_NULLRNGSEEDPTR);
      if (len+off > buffer.length)
        throw new NTRUException(NTRUException.NTRU_BADRNGSEEDLEN);
      if (len < 1)
        throw new NTRUException(NTRUException.NTRU_BADRNGSEEDLEN);
      
      if (hashalgor == NTRUConst.NTRU_SHA1_HASH)
        mSHA = new SHA1();
      else if (hashalgor == NTRUConst.NTRU_SHA256_HASH)
        mSHA = new SHA256();
      else if (hashalgor == NTRUConst.NTRU_SHA512_HASH)
        mSHA = new SHA512();
      else
        throw new NTRUException(NTRUException.NTRU_HASHALG);
      
      mHashAlg = hashalgor;
      byte hashLen = NTRUConst.NTRU_DIGESTLEN(mHashAlg);
      RNGBUFFERLEN = RNGBLOCKS * hashLen;
      RNGRealVector = new byte[hashLen];
      RNGByteBuffer = new byte[RNGBUFFERLEN];
      
      // A raw seed is copied as is, so len must not exceed the digest length. A shorter seed
      // leaves the rest of the state zero.
      if (!isRaw) {
        hash(buffer, off, len, RNGRealVector, 0, false);
      } else {
        System.arraycopy(buffer, off, RNGRealVector, 0, len);
      }
      
      // Fills the buffer right away, so the first read needs no refill.
      fillRandBuffer();
    }
    
    public RandomNumber(byte hashalgor) throws NTRUException {
      if (hashalgor == NTRUConst.NTRU_SHA1_HASH)
        mSHA = new SHA1();
      else if (hashalgor == NTRUConst.NTRU_SHA256_HASH)
        mSHA = new SHA256();
      else if (hashalgor == NTRUConst.NTRU_SHA512_HASH)
        mSHA = new SHA512();
      else
        throw new NTRUException(NTRUException.NTRU_HASHALG);
      
      mHashAlg = hashalgor;
      byte hashLen = NTRUConst.NTRU_DIGESTLEN(mHashAlg);
      RNGBUFFERLEN = RNGBLOCKS * hashLen;
      RNGRealVector = new byte[hashLen];
      RNGByteBuffer = new byte[RNGBUFFERLEN];
      
      // Collects 16 digests' worth of SecureRandom bytes, hashes them into the state, and then
      // zeroes the local seed copy.
      byte[] seed = new byte[16*hashLen];
      for (int i=0; i<seed.length; ++i) {
        seed[i] = (byte)(_Rnd.nextInt() & 0xFF);
      }

      hash(seed, 0, seed.length, RNGRealVector, 0, false);
      for (int i=0; i<seed.length; ++i) {
        seed[i] = 0;
      }
      
      // Marks the buffer as used up, so the first read triggers fillRandBuffer instead of the
      // constructor filling it.
      RNGBytesUsed = RNGBUFFERLEN;
    }
    
    public synchronized void updateSeed(int len, byte[] buffer, int off, byte hashalgor) throws NTRUException {
      if (buffer == null)
        throw new NTRUException(NTRUException.NTRU_NULLRNGSEEDPTR);      
      if (len > buffer.length)
        throw new NTRUException(NTRUException.NTRU_BADRNGSEEDLEN);
      if (len < 1)
        throw new NTRUException(NTRUException.NTRU_BADRNGSEEDLEN);
      
      // A different algorithm reallocates the state and buffer for the new digest length. With
      // either algorithm, the state then becomes the hash of the new seed alone and is not mixed
      // with the old state.
      if (mHashAlg != hashalgor) {
        if (hashalgor == NTRUConst.NTRU_SHA1_HASH)
          mSHA = new SHA1();
        else if (hashalgor == NTRUConst.NTRU_SHA256_HASH)
          mSHA = new SHA256();
        else if (hashalgor == NTRUConst.NTRU_SHA512_HASH)
          mSHA = new SHA512();
        else
          throw new NTRUException(NTRUException.NTRU_HASHALG);
        
        mHashAlg = hashalgor;
        byte hashLen = NTRUConst.NTRU_DIGESTLEN(mHashAlg);
        RNGBUFFERLEN = RNGBLOCKS * hashLen;
        RNGRealVector = new byte[hashLen];
        RNGByteBuffer = new byte[RNGBUFFERLEN];
      }

      hash(buffer, off, len, RNGRealVector, 0, false);
      
      // Refilling throws away any unread bytes produced from the old state.
      fillRandBuffer();
    }
    
    @Override public void getBytes(byte[] out, int off, int len) throws NTRUException {
      getRandom(out, off, len);
    }
    
    public synchronized void getRandom(byte[] out, int off, int len) throws NTRUException {
      if (out == null)
        throw new NTRUException(NTRUException.NTRU_BADBUFPTR);
      if (off+len > out.length)
        throw new NTRUException(NTRUException.NTRU_BADBUFLEN);
      if (len < 0)
        throw new NTRUException(NTRUException.NTRU_BADBUFLEN);

      for (int i=off; i<off+len; ++i) {
        out[i] = (byte)(getRandChar() & 0x00FF);
      }
    }

    @Override public synchronized byte getChar() {
      if (RNGBytesUsed >= RNGBUFFERLEN)
        fillRandBuffer();
      return RNGByteBuffer[RNGBytesUsed++];
    }

    @Override public synchronized short getShort() {
      // Refills when fewer than two bytes remain, which skips a single leftover byte. The two
      // bytes then form a big-endian value, high byte first.
      if (RNGBytesUsed+1 >= RNGBUFFERLEN)
        fillRandBuffer();
      return (short) (((short)(0x00FF & RNGByteBuffer[RNGBytesUsed++]) << 8) | 
                       (short)(0x00FF & RNGByteBuffer[RNGBytesUsed++]));
    }
    
    public synchronized byte getRandChar() {
      if (RNGBytesUsed >= RNGBUFFERLEN)
        fillRandBuffer();
      return RNGByteBuffer[RNGBytesUsed++];
    }
    
    // WARNING : this loops forever if bound is 0 or less
    public synchronized byte getRandChar(int bound) {
      short result = 0;
      do {
        if (RNGBytesUsed >= RNGBUFFERLEN)
          fillRandBuffer();
        result = BYTE2USHORT(RNGByteBuffer[RNGBytesUsed++]);
      } while (result >= bound);
      return (byte)result;
    }

    /**
     * Adds src to dst as big-endian numbers, plus one if inc is set.
     */
    private void incAndAdd(byte[] dst, int dstOff, byte[] src, int srcOff, boolean inc) {
      short res = 0;
      short tmp = 0;
      
      // Starting res at 256 makes the first res >> 8 equal 1, which adds the increment into the
      // last, least significant byte.
      if (inc)
        res = 1 << 8;
      
      for (int i=NTRUConst.NTRU_DIGESTLEN(mHashAlg)-1; i>=0; --i) {
        tmp = BYTE2USHORT(src[srcOff+i]);
        tmp += BYTE2USHORT(dst[dstOff+i]);
        // tmp is at most 255 + 255 + 1 = 511, and its high bits carry into the next byte up. A
        // carry out of byte 0 is dropped, so the sum wraps modulo 2^(8 * digest length). Example:
        // last bytes 0xFF and 0x00 with inc give 0x100, which stores 0x00 and carries 1.
        tmp += (res >> 8);
        res = tmp;
        dst[dstOff+i] = (byte) tmp;
      }
    }

    // concatenate RNGBLOCKS data blocks of size HashLen to be returned sequentially,
    // the state vector is advanced after each block
    protected void fillRandBuffer() {
      int outputIterator = 0;

      byte hashLen = NTRUConst.NTRU_DIGESTLEN(mHashAlg);
      for (int i=0; i<RNGBLOCKS; i++) {
        // Each block hashes the current state, and the state then advances by that block plus one
        // before the next block is hashed.
        hash(RNGRealVector, 0, hashLen, RNGByteBuffer, outputIterator, true);
        incAndAdd(RNGRealVector, 0, RNGByteBuffer, outputIterator, true);
        outputIterator += hashLen;
      }

      RNGBytesUsed = 0; // next generation at first byte again
    }

    protected void hash(byte[] input, int off, int len, byte[] output, int outOff, boolean emptyPadding) {
      mSHA.Hash(input, off, len, output, outOff, emptyPadding);
    }
}
