/*
 * Computes SHA-512 in the same scheme as SHA256, but with 64-bit words: input gathers in 128-byte
 * blocks and each full block is compressed into the eight-long state digest. completeDigest pads,
 * writes a 16-byte length field, emits 64 big-endian bytes and resets for reuse. transform runs 80
 * rounds over a schedule expanded from the 16 longs that byte2long reads.
 */
package com.calremex.jNeo;

/**
 * SHA-512 message digest.
 */

public class SHA512 extends Hash {

  public long[] digest;
  /**
   * Message length in bytes; the bit count that completeDigest writes can exceed 64 bits, so it is
   * split over two longs there.
   */
  public long cnt;
  public byte[] buf;
  /**
   * Bytes waiting in buf, always below 128 between calls.
   */
  public int bufd;

  private long[] data;
  private byte[] tmp;
  private long[] w;
  private int data_len = 128;

  public static final int HASH_LEN = 64;

  /**
   * Eighty round constants, one per compression round.
   */
  private static final long[] K = {
      0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
      0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
      0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
      0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
      0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
      0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
      0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
      0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
      0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
      0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
      0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
      0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
      0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
      0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
      0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
      0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
      0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
      0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
      0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
      0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L };

  public SHA512() {
    buf = new byte[data_len];
    digest = new long[8];
    data = new long[16];
    tmp = new byte[128];
    w = new long[80];
    hashReset();
  }

  /**
   * The parameter data shadows the long[] field; this.data holds the block words.
   */
  public void hashUpdate(byte[] data, int offset, int len) {
    int tmplen;

    cnt += len;
    // Example: with bufd = 100 and len = 300, blocks take 28 and then 128 bytes, leaving 144; that
    // is one more block, and the last 16 bytes are stored with bufd = 16.
    while (len >= (tmplen = data_len - bufd)) {
      System.arraycopy(data, offset, this.buf, bufd, tmplen);
      byte2long(buf, 0, this.data, 0, 16);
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
    // SHA-512 initial chaining values.
    digest[0] = 0x6a09e667f3bcc908L;
    digest[1] = 0xbb67ae8584caa73bL;
    digest[2] = 0x3c6ef372fe94f82bL;
    digest[3] = 0xa54ff53a5f1d36f1L;
    digest[4] = 0x510e527fade682d1L;
    digest[5] = 0x9b05688c2b3e6c1fL;
    digest[6] = 0x1f83d9abfb41bd6bL;
    digest[7] = 0x5be0cd19137e2179L;
  }

  /**
   * out must have room for offset + 64 bytes. A null out allocates a new 64-byte array and ignores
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
    // Example: 111 buffered bytes put the pad at 111, so bufd = 112 fits, while 112 bytes give 113
    // and force an extra block.
    tmp[bufd++] = emptyPadding ? (byte) 0 : (byte) 0x80;
    // The length field takes 16 bytes here, so more than 112 bytes need an extra block.
    if (bufd > 112) {
      while (bufd < 128) {
        tmp[bufd++] = (byte) 0;
      }
      byte2long(tmp, 0, data, 0, 16);
      transform(data);
      bufd = 0;
    }
    while (bufd < 112) {
      tmp[bufd++] = (byte) 0;
    }
    byte2long(tmp, 0, data, 0, 14);
    // The bit length 8 * cnt is written as a 128-bit value: cnt << 3 is the low word and cnt >>>
    // 61 holds the three bits shifted out. For cnt = 2^61 + 1 that gives 1 and 8.
    data[14] = emptyPadding ? 0 : cnt >>> 61;
    data[15] = emptyPadding ? 0 : cnt << 3;
    transform(data);

    /* format result */
    int m = offset;
    for (int i = 0; i < 8; i++) {
      // Emits each state word most significant byte first, eight bytes per word.
      for (int s = 56; s >= 0; s -= 8) {
        out[m++] = (byte) (digest[i] >>> s);
      }
    }
    hashReset();
    return out;
  }

  private static long rotr(long x, int amt) {
    return ((x >>> amt) | (x << (64 - amt)));
  }

  private void transform(long[] block) {
    long[] w = this.w;
    for (int i = 0; i < 16; i++) {
      w[i] = block[i];
    }
    // The schedule grows from 16 to 80 words, one for each round below; long additions wrap modulo
    // 2^64.
    for (int i = 16; i < 80; i++) {
      long s0 = rotr(w[i - 15], 1) ^ rotr(w[i - 15], 8) ^ (w[i - 15] >>> 7);
      long s1 = rotr(w[i - 2], 19) ^ rotr(w[i - 2], 61) ^ (w[i - 2] >>> 6);
      w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    long a = digest[0], b = digest[1], c = digest[2], d = digest[3];
    long e = digest[4], f = digest[5], g = digest[6], h = digest[7];
    for (int i = 0; i < 80; i++) {
      long t1 = h + (rotr(e, 14) ^ rotr(e, 18) ^ rotr(e, 41)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
      long t2 = (rotr(a, 28) ^ rotr(a, 34) ^ rotr(a, 39)) + ((a & b) ^ (a & c) ^ (b & c));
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

  private static void byte2long(byte[] src, int srcOffset, long[] dst,
      int dstOffset, int len) {
    while (len-- > 0) {
      long v = 0;
      for (int i = 0; i < 8; i++) {
        // Assembles eight bytes big-endian; masking each byte keeps its sign from spreading into
        // the upper bits.
        v = (v << 8) | (src[srcOffset++] & 0xff);
      }
      dst[dstOffset++] = v;
    }
  }
}
