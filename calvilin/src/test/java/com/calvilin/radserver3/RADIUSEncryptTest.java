/*
 * Checks RADIUSEncrypt's password hiding and salted encoding against MD5 values computed in the
 * test, and checks that RadRand mixes every part of long inputs into its pool. The fixed SECRET
 * and AUTH let the first test compare with a known ciphertext. The others recompute single blocks
 * with md5 and compare byte by byte.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;

import com.calvilin.radserver3.radutil.RadRand;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RADIUSEncryptTest
{
    static final byte[] SECRET = "xyzzy5461".getBytes(StandardCharsets.US_ASCII);
    static final byte[] AUTH = AttributeListTest.bytes(0x0f, 0x40, 0x3f, 0x94, 0x73, 0x97, 0x80, 0x57,
        0xbd, 0x83, 0xd5, 0xcb, 0x98, 0xf4, 0x22, 0x7a);

    /**
     * MD5 of a followed by b.
     */
    static byte[] md5(byte[] a, byte[] b) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(a);
        return md.digest(b);
    }

    @Test
    void userPasswordMatchesRfc2865Example()
    {
        byte[] c = RADIUSEncrypt.encrypt("arctangent".getBytes(StandardCharsets.US_ASCII), SECRET, AUTH);
        assertArrayEquals(AttributeListTest.bytes(0x0d, 0xbe, 0x70, 0x8d, 0x93, 0xd4, 0x13, 0xce,
            0x31, 0x96, 0xe4, 0x3f, 0x78, 0x2a, 0x0a, 0xee), c);
        byte[] p = RADIUSEncrypt.decrypt(c, SECRET, AUTH);
        // decrypt keeps the 16-byte padded block. trim removes the padding and gives back the ten
        // characters.
        assertEquals(16, p.length);
        assertEquals("arctangent", new String(RADIUSEncrypt.trim(p), StandardCharsets.US_ASCII));
    }

    @Test
    void longPasswordChainsTheBlocks() throws Exception
    {
        byte[] plain = "a password longer than two blocks of 16".getBytes(StandardCharsets.US_ASCII);
        byte[] c = RADIUSEncrypt.encrypt(plain, SECRET, AUTH);
        // 40 bytes of password round up to three 16-byte blocks.
        assertEquals(48, c.length);
        byte[] c1 = java.util.Arrays.copyOfRange(c, 0, 16);
        // The second block's key is MD5 of the secret and the first ciphertext block, so the
        // blocks chain on ciphertext, not on AUTH.
        byte[] b2 = md5(SECRET, c1);
        for (int i = 0; i < 16; i++)
            assertEquals(plain[16 + i], (byte)(c[16 + i] ^ b2[i]));
        byte[] p = RADIUSEncrypt.decrypt(c, SECRET, AUTH);
        assertArrayEquals(plain, RADIUSEncrypt.trim(p));
        assertEquals(48, p.length);
    }

    @Test
    void saltedEncodingRoundTrips() throws Exception
    {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++)
            key[i] = (byte)(i * 17);
        byte[] salt = { (byte)0x92, 0x34 };
        byte[] c = RADIUSEncrypt.saltEncode(salt, key, SECRET, AUTH);
        // Two salt bytes, then the key length byte and 16 key bytes, padded from 17 to 32.
        assertEquals(2 + 32, c.length);
        assertEquals((byte)0x92, c[0]);
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(SECRET);
        md.update(AUTH);
        // The first block's key is MD5 of secret, authenticator and salt.
        byte[] b1 = md.digest(salt);
        // The first hidden byte is the key length, 16.
        assertEquals(16, (c[2] ^ b1[0]) & 0xff);
        assertArrayEquals(key, RADIUSEncrypt.saltDecode(c, SECRET, AUTH));

        // Started before the two-argument saltEncode, which draws its salt from RadRand.
        RadRand.start();
        byte[] r = RADIUSEncrypt.saltEncode(key, SECRET, AUTH);
        // The random salt has its high bit set.
        assertTrue((r[0] & 0x80) != 0);
        assertArrayEquals(key, RADIUSEncrypt.saltDecode(r, SECRET, AUTH));
    }

    @Test
    void everyByteOfAnInputLongerThanThePoolReachesIt() throws Exception
    {
        Field f = RadRand.class.getDeclaredField("pool");
        f.setAccessible(true);
        // The test reads the private static pool directly and relies on add changing this same
        // array.
        byte[] pool = (byte[]) f.get(null);
        // A byte in the second block and the last byte of the tail, each in an input of two pool
        // lengths and five bytes.
        for (int k : new int[] { pool.length + 100, 2 * pool.length + 4 })
        {
            byte[] input = new byte[2 * pool.length + 5];
            input[k] = 1;
            byte[] before = pool.clone();
            RadRand.add(input);
            assertFalse(Arrays.equals(before, pool));
        }
        // Fifty-one pool lengths of input; only that add completes is checked.
        RadRand.add(new byte[51 * pool.length]);
    }
}
