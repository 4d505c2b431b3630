/*
 * Computes SHA-1 digests by buffering input into 64-byte blocks and compressing each full block
 * into a five-word chaining state. hashUpdate may be called any number of times after a reset (the
 * constructor performs one). completeDigest then pads the last partial block, appends the message
 * length in bits and writes 20 big-endian bytes. It also resets the state, so the instance is
 * ready for the next message. With emptyPadding set, the padding marker and the length field are
 * written as zeros instead.
 */
package com.calremex.jNeo;

/**
 * SHA-1 message digest.
 */

public class SHA1 extends Hash {

  /**
   * Five 32-bit chaining words, set to the initial constants by hashReset and advanced by every
   * transform call.
   */
  public int[] digest;
  /**
   * Total bytes passed to hashUpdate since the last reset; completeDigest turns it into the bit
   * length.
   */
  public long cnt;
  public byte[] buf;
  /**
   * Count of pending bytes in buf that do not yet form a full block; it stays in 0..63 between
   * calls.
   */
  public int bufd;

  /**
   * Holds the current block as 16 big-endian words; tmp stages the padded final block and w is the
   * 80-word schedule, all reused to avoid allocation per block.
   */
  private int[] data;
  private byte[] tmp;
  private int[] w;
  private int data_len = 64;

  /**
   * 2^61 - 1 is the largest byte count whose bit count, 8*cnt, still fits in 64 bits.
   */
  private static final long MAXCNT = (1L << 61) - 1L;

  public static final int HASH_LEN = 20;

  public SHA1() {
    buf = new byte[data_len];
    digest = new int[5];
    data = new int[16];
    tmp = new byte[64];
    w = new int[80];
    hashReset();
  }

  /**
   * Resets first, so any partially hashed input in this instance is discarded before hashing data.
   */
  public void SHA(byte[] data, int offset, int len, byte[] out, int outOffset,
      boolean emptyPadding) {
    hashReset();
    this.hashUpdate(data, offset, len);
    this.completeDigest(out, outOffset, emptyPadding);
  }

  public void hashUpdate(byte[] data, int offset, int len) {
    int tmplen;

    cnt += len;
    if (cnt > MAXCNT) {
      System.out.println("hashUpdate: Max len exceeded");
    }

    // Fills the buffer to 64 bytes and compresses it. For example, with bufd=10 and len=100, 54
    // bytes complete a block and the remaining 46 fall to the tail copy, leaving bufd=46.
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
    digest[0] = 0x67452301;
    digest[1] = 0xefcdab89;
    digest[2] = 0x98badcfe;
    digest[3] = 0x10325476;
    digest[4] = 0xc3d2e1f0;
  }

  public byte[] completeDigest(boolean emptyPadding) {
    return completeDigest(null, 0, emptyPadding);
  }

  /**
   * A null out allocates a fresh 20-byte array; otherwise the caller must provide 20 bytes
   * starting at offset.
   */
  public byte[] completeDigest(byte[] out, int offset, boolean emptyPadding) {
    if (out == null) {
      out = new byte[HASH_LEN];
      offset = 0;
    }

    // Pending bytes are staged in tmp so padding never writes into buf.
    if (bufd != 0) {
      System.arraycopy(buf, 0, tmp, 0, bufd);
    }
    if (!emptyPadding) {
      tmp[bufd++] = (byte) 0x80;
    } else {
      tmp[bufd++] = (byte) 0;
    }
    // Over 56 bytes leaves no room for the 8-byte length. For example, 60 pending bytes become 61
    // with the marker, so the block is zero-filled to 64 and compressed, and the length goes into
    // a second block.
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
    // Only 14 words are converted because words 14 and 15 hold the length.
    byte2int(tmp, 0, data, 0, 14);
    if (!emptyPadding) {
      // For example, a 3-byte message gives bitcnt=24, so data[14]=0 and data[15]=24.
      long bitcnt = 8 * cnt;
      data[14] = (int) (bitcnt >>> 32);
      data[15] = (int) (bitcnt);
    } else {
      data[14] = 0;
      data[15] = 0;
    }
    transform(data);

    /* format result */
    int m = offset;
    // Each chaining word is emitted most significant byte first.
    for (int i = 0; i < 5; i++) {
      out[m++] = (byte) (digest[i] >>> 24);
      out[m++] = (byte) (digest[i] >>> 16);
      out[m++] = (byte) (digest[i] >>> 8);
      out[m++] = (byte) (digest[i]);
    }
    // Clears the state so this instance can start the next message without an explicit reset.
    hashReset();
    return out;
  }

  /**
   * Called only with amounts 1, 5 and 30, so neither shift is 32.
   */
  private static int rotl(int x, int amt) {
    return ((x << amt) | (x >>> (32 - amt)));
  }

  /**
   * Choose function for rounds 0-19: ((c^d)&b)^d picks c where b has 1 bits and d elsewhere, with
   * the round constant already added.
   */
  private static int f1(int b, int c, int d) {
    return (((b & (c ^ d)) ^ d) + 0x5a827999);
  }

  private static int f2(int b, int c, int d) {
    return ((b ^ c ^ d) + 0x6ed9eba1);
  }

  /**
   * Majority function for rounds 40-59: each bit is set when at least two of b, c and d have it
   * set.
   */
  private static int f3(int b, int c, int d) {
    return (((b & c) | (d & (b | c))) + 0x8f1bbcdc);
  }

  private static int f4(int b, int c, int d) {
    return ((b ^ c ^ d) + 0xca62c1d6);
  }

  /**
   * Compresses one 16-word block into digest. The 80 rounds are unrolled, and instead of shifting
   * five variables each round, their roles rotate. Each line adds into the variable playing e and
   * rotates the one playing b, and the roles line up again every five rounds.
   */
  private void transform(int[] block) {

    int a, b, c, d, e;
    int[] w = this.w;
    a = digest[0];
    b = digest[1];
    c = digest[2];
    d = digest[3];
    e = digest[4];

    for (int i = 0; i < 16; i++) {
      w[i] = block[i];
    }
    // Expands the schedule, with each word being the XOR of four earlier words rotated left by
    // one.
    for (int i = 16; i < 80; i++) {
      w[i] = rotl(w[i - 16] ^ w[i - 14] ^ w[i - 8] ^ w[i - 3], 1);
    }
    e = e + rotl(a, 5) + f1(b, c, d) + w[0];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f1(a, b, c) + w[1];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f1(e, a, b) + w[2];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f1(d, e, a) + w[3];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f1(c, d, e) + w[4];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f1(b, c, d) + w[5];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f1(a, b, c) + w[6];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f1(e, a, b) + w[7];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f1(d, e, a) + w[8];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f1(c, d, e) + w[9];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f1(b, c, d) + w[10];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f1(a, b, c) + w[11];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f1(e, a, b) + w[12];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f1(d, e, a) + w[13];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f1(c, d, e) + w[14];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f1(b, c, d) + w[15];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f1(a, b, c) + w[16];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f1(e, a, b) + w[17];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f1(d, e, a) + w[18];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f1(c, d, e) + w[19];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f2(b, c, d) + w[20];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f2(a, b, c) + w[21];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f2(e, a, b) + w[22];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f2(d, e, a) + w[23];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f2(c, d, e) + w[24];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f2(b, c, d) + w[25];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f2(a, b, c) + w[26];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f2(e, a, b) + w[27];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f2(d, e, a) + w[28];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f2(c, d, e) + w[29];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f2(b, c, d) + w[30];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f2(a, b, c) + w[31];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f2(e, a, b) + w[32];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f2(d, e, a) + w[33];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f2(c, d, e) + w[34];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f2(b, c, d) + w[35];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f2(a, b, c) + w[36];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f2(e, a, b) + w[37];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f2(d, e, a) + w[38];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f2(c, d, e) + w[39];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f3(b, c, d) + w[40];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f3(a, b, c) + w[41];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f3(e, a, b) + w[42];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f3(d, e, a) + w[43];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f3(c, d, e) + w[44];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f3(b, c, d) + w[45];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f3(a, b, c) + w[46];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f3(e, a, b) + w[47];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f3(d, e, a) + w[48];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f3(c, d, e) + w[49];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f3(b, c, d) + w[50];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f3(a, b, c) + w[51];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f3(e, a, b) + w[52];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f3(d, e, a) + w[53];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f3(c, d, e) + w[54];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f3(b, c, d) + w[55];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f3(a, b, c) + w[56];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f3(e, a, b) + w[57];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f3(d, e, a) + w[58];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f3(c, d, e) + w[59];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f4(b, c, d) + w[60];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f4(a, b, c) + w[61];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f4(e, a, b) + w[62];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f4(d, e, a) + w[63];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f4(c, d, e) + w[64];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f4(b, c, d) + w[65];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f4(a, b, c) + w[66];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f4(e, a, b) + w[67];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f4(d, e, a) + w[68];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f4(c, d, e) + w[69];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f4(b, c, d) + w[70];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f4(a, b, c) + w[71];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f4(e, a, b) + w[72];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f4(d, e, a) + w[73];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f4(c, d, e) + w[74];
    c = rotl(c, 30);
    e = e + rotl(a, 5) + f4(b, c, d) + w[75];
    b = rotl(b, 30);
    d = d + rotl(e, 5) + f4(a, b, c) + w[76];
    a = rotl(a, 30);
    c = c + rotl(d, 5) + f4(e, a, b) + w[77];
    e = rotl(e, 30);
    b = b + rotl(c, 5) + f4(d, e, a) + w[78];
    d = rotl(d, 30);
    a = a + rotl(b, 5) + f4(c, d, e) + w[79];
    c = rotl(c, 30);
    // Feed-forward addition; int overflow wraps modulo 2^32, which is the arithmetic the digest
    // expects.
    digest[0] += a;
    digest[1] += b;
    digest[2] += c;
    digest[3] += d;
    digest[4] += e;
  }

  /**
   * Packs 4*len bytes into len words in big-endian order. For example, bytes 0x80 0x01 0x02 0x03
   * give 0x80010203. The first byte needs no mask because shifting it by 24 pushes its
   * sign-extension bits out of the int.
   */
  private static void byte2int(byte[] src, int srcOffset, int[] dst,
      int dstOffset, int len) {
    while (len-- > 0) {
      dst[dstOffset++] = src[srcOffset++] << 24 | ((src[srcOffset++] & 0xff) << 16)
            | ((src[srcOffset++] & 0xff) << 8)
            | (src[srcOffset++] & 0xff);
    }
  }
}
