/*
 * Computes SHA-256 incrementally: hashUpdate gathers input into 64-byte blocks and compresses each
 * full block into the eight-word state digest. completeDigest pads the remainder, appends the bit
 * length, writes the 32-byte big-endian result and resets, so the same object can hash the next
 * message. transform runs the 64-round compression on 16 big-endian words produced by byte2int.
 */
package com.calremex.jNeo;

/**
 * SHA-256 message digest.
 */

public class SHA256 extends Hash {

  /**
   * Chaining state, updated in place by each transform and restored by hashReset.
   */
  public int[] digest;
  /**
   * Counts bytes, not bits; completeDigest multiplies by 8 only when it writes the length.
   */
  public long cnt;
  public byte[] buf;
  /**
   * Bytes waiting in buf, always below 64 between calls.
   */
  public int bufd;

  private int[] data;
  private byte[] tmp;
  private int[] w;
  private int data_len = 64;

  public static final int HASH_LEN = 32;

  /**
   * Round constants, one per compression round, read as K[i].
   */
  private static final int[] K = {
      0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
      0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
      0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
      0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
      0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
      0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
      0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
      0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

  public SHA256() {
    buf = new byte[data_len];
    digest = new int[8];
    data = new int[16];
    tmp = new byte[64];
    w = new int[64];
    hashReset();
  }

  /**
   * The parameter data shadows the int[] field, so the block words go to this.data.
   */
  public void hashUpdate(byte[] data, int offset, int len) {
    int tmplen;

    cnt += len;
    // Example: with bufd = 10 and len = 100, one block takes 54 bytes and leaves len = 46, which
    // is stored with bufd = 46. An exact fill is compressed at once, so buf never stays full.
    while (len >= (tmplen = data_len - bufd)) {
      System.arraycopy(data, offset, this.buf, bufd, tmplen);
      byte2int(buf, 0, this.data, 0, 16);
      transform(this.data);
      len -= tmplen;
      offset += tmplen;
      bufd = 0;
    }
    if (len > 0) {
      System.arraycopy(data, offset, this.buf, bufd, len);
      bufd += len;
    }
  }

  public int getDigestLen() {
    return HASH_LEN;
  }

  public void hashReset() {
    bufd = 0;
    cnt = 0;
    // SHA-256 initial chaining values.
    digest[0] = 0x6a09e667;
    digest[1] = 0xbb67ae85;
    digest[2] = 0x3c6ef372;
    digest[3] = 0xa54ff53a;
    digest[4] = 0x510e527f;
    digest[5] = 0x9b05688c;
    digest[6] = 0x1f83d9ab;
    digest[7] = 0x5be0cd19;
  }

  /**
   * out must have room for offset + 32 bytes. A null out allocates a new 32-byte array and ignores
   * offset. emptyPadding has the meaning it has in SHA1: pad byte and length field are zero.
   */
  public byte[] completeDigest(byte[] out, int offset, boolean emptyPadding) {
    if (out == null) {
      out = new byte[HASH_LEN];
      offset = 0;
    }

    if (bufd != 0) {
      System.arraycopy(buf, 0, tmp, 0, bufd);
    }
    tmp[bufd++] = emptyPadding ? (byte) 0 : (byte) 0x80;
    // The 8-byte length must fit after the pad byte: with 60 bytes buffered the pad ends at 61, so
    // an extra zero-filled block is compressed first, while 55 bytes end exactly at 56 and fit.
    if (bufd > 56) {
      while (bufd < 64) {
        tmp[bufd++] = (byte) 0;
      }
      byte2int(tmp, 0, data, 0, 16);
      transform(data);
      bufd = 0;
    }
    while (bufd < 56) {
      tmp[bufd++] = (byte) 0;
    }
    byte2int(tmp, 0, data, 0, 14);
    // For cnt = 3, the field is 24, split across data[14] and data[15] as the high and low words.
    long bitcnt = emptyPadding ? 0 : 8 * cnt;
    data[14] = (int) (bitcnt >>> 32);
    data[15] = (int) (bitcnt);
    transform(data);

    /* format result */
    int m = offset;
    for (int i = 0; i < 8; i++) {
      out[m++] = (byte) (digest[i] >>> 24);
      out[m++] = (byte) (digest[i] >>> 16);
      out[m++] = (byte) (digest[i] >>> 8);
      out[m++] = (byte) (digest[i]);
    }
    hashReset();
    return out;
  }

  private static int rotr(int x, int amt) {
    return ((x >>> amt) | (x << (32 - amt)));
  }

  private void transform(int[] block) {
    int[] w = this.w;
    for (int i = 0; i < 16; i++) {
      w[i] = block[i];
    }
    for (int i = 16; i < 64; i++) {
      int s0 = rotr(w[i - 15], 7) ^ rotr(w[i - 15], 18) ^ (w[i - 15] >>> 3);
      int s1 = rotr(w[i - 2], 17) ^ rotr(w[i - 2], 19) ^ (w[i - 2] >>> 10);
      w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    int a = digest[0], b = digest[1], c = digest[2], d = digest[3];
    int e = digest[4], f = digest[5], g = digest[6], h = digest[7];
    // int additions wrap modulo 2^32, which is the arithmetic the rounds need.
    for (int i = 0; i < 64; i++) {
      int t1 = h + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
      int t2 = (rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
      h = g;
      g = f;
      f = e;
      e = d + t1;
      d = c;
      c = b;
      b = a;
      a = t1 + t2;
    }
    digest[0] += a;
    digest[1] += b;
    digest[2] += c;
    digest[3] += d;
    digest[4] += e;
    digest[5] += f;
    digest[6] += g;
    digest[7] += h;
  }

  private static void byte2int(byte[] src, int srcOffset, int[] dst,
      int dstOffset, int len) {
    while (len-- > 0) {
      // The first byte needs no mask, because shifting it left by 24 pushes its sign-extension
      // bits out of the int.
      dst[dstOffset++] = src[srcOffset++] << 24 | ((src[srcOffset++] & 0xff) << 16)
            | ((src[srcOffset++] & 0xff) << 8)
            | (src[srcOffset++] & 0xff);
    }
  }
}
