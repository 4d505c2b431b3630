/*
 * Checks the package's hash, random-number and AES code against the JDK's MessageDigest and Cipher
 * and against fixed expected outputs. Digests are fed in two updates, then exported. The hash
 * classes are also driven with the emptyPadding flag, seeded RandomNumber output must repeat, and
 * RijndaelKey runs in ECB and CBC with offsets and both ways of handling the IV.
 */
package com.calremex.jNeo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class HashAesTest {
    static final HexFormat HEX = HexFormat.of();

    @Test
    void digestEqualsStandardShaForAllAlgorithms() throws Exception {
        String[] names = { "SHA-1", "SHA-256", "SHA-512" };
        byte[] msg = new byte[300];
        for (int i = 0; i < msg.length; i++) msg[i] = (byte) (i * 7 + 1);
        // lengths around the one- and two-block padding limits of both block sizes
        int[] lens = { 1, 55, 56, 63, 64, 111, 112, 127, 128, 300 };
        // Algorithm codes 1, 2 and 3 pick names[0], names[1] and names[2], so code 2 is compared
        // with the JDK's SHA-256 digest.
        for (byte alg = 1; alg <= 3; alg++) {
            java.security.MessageDigest ref = java.security.MessageDigest.getInstance(names[alg - 1]);
            // a digest that was never completed can still be cleared
            new MessageDigest(alg).clearData();
            for (int len : lens) {
                MessageDigest md = new MessageDigest(alg);
                // The message goes in as two updates: the first len / 2 + 1 bytes, then the rest.
                // For len 55 that is 28 then 27 bytes; for len 1 the first update already takes
                // the only byte, so the second is skipped.
                md.updateMessageDigest(msg, 0, len / 2 + 1);
                if (len / 2 + 1 < len) md.updateMessageDigest(msg, len / 2 + 1, len - len / 2 - 1);
                md.completeMessageDigest();
                byte[] exp = md.export();
                assertEquals(MessageDigest.exportSize(alg), exp.length);
                // The export holds 4 bytes ahead of the digest, so only the bytes after them are
                // compared with the reference.
                byte[] digest = java.util.Arrays.copyOfRange(exp, 4, exp.length);
                assertArrayEquals(ref.digest(java.util.Arrays.copyOf(msg, len)), digest, names[alg - 1] + " len " + len);
            }
        }
    }

    @Test
    void emptyPaddingIsBareCompressionAsInSha1() {
        // emptyPadding = true on a short input: the zero-padded block compressed once with the standard IV
        byte[] zero = new byte[32];
        assertEquals("da5698be17b9b46962335799779fbeca8ce5d491c0d26243bafef9ea1837a9d8",
                HEX.formatHex(new SHA256().completeDigest(null, 0, true)));
        byte[] out = new byte[64];
        // Hashing 32 explicit zero bytes gives the same leading bytes as the empty call above, as
        // it should when a short input is zero-padded.
        new SHA256().Hash(zero, 0, 32, out, 0, true);
        assertEquals("da5698be", HEX.formatHex(out, 0, 4));
        // every algorithm differs from its standard digest, and the state is reset afterwards
        Hash[] hs = { new SHA1(), new SHA256(), new SHA512() };
        for (Hash h : hs) {
            h.hashUpdate(zero, 0, 32);
            // The second round matches the first only if completion starts the next input from a
            // fresh state, and the third round uses the false flag.
            byte[] e = h.completeDigest(null, 0, true);
            h.hashUpdate(zero, 0, 32);
            assertArrayEquals(e, h.completeDigest(null, 0, true));
            h.hashUpdate(zero, 0, 32);
            assertFalse(java.util.Arrays.equals(e, h.completeDigest(null, 0, false)));
        }
    }

    @Test
    void seededRandomNumbersRepeatForEveryHash() throws Exception {
        byte[] seed = "seed".getBytes();
        for (byte alg = 1; alg <= 3; alg++) {
            // 200 bytes span several output blocks, so the first 64 bytes can be compared with
            // bytes 128 to 191.
            byte[] a = new byte[200], b = new byte[200];
            new RandomNumber(seed, 0, seed.length, alg, false).getRandom(a, 0, a.length);
            new RandomNumber(seed, 0, seed.length, alg, false).getRandom(b, 0, b.length);
            assertArrayEquals(a, b);
            // the output keeps changing from block to block
            assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOfRange(a, 0, 64),
                    java.util.Arrays.copyOfRange(a, 128, 192)));
        }
    }

    @Test
    void aesEcbMatchesFips197AndRoundTrips() throws Exception {
        byte[] pt = HEX.parseHex("00112233445566778899aabbccddeeff");
        String[][] v = { { "000102030405060708090a0b0c0d0e0f", "69c4e0d86a7b0430d8cdb78070b4c55a" },
                { "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f",
                        "8ea2b7ca516745bfeafc49904b496089" } };
        for (String[] kv : v) {
            byte[] key = HEX.parseHex(kv[0]);
            RijndaelKey k = new RijndaelKey(key, RijndaelKey.NTRU_SYM_KEYSTRENGTH_128);
            // The ciphertext is written at offset 4 of a 20-byte buffer, so formatHex(ct, 4, 20)
            // reads exactly the 16 bytes written.
            byte[] ct = new byte[20];
            k.encrypt(pt, 0, 16, ct, 4, RijndaelKey.NTRU_SYM_MODE_ECB, null, 0, false);
            assertEquals(kv[1], HEX.formatHex(ct, 4, 20));
            byte[] back = new byte[16];
            k.decrypt(ct, 4, 16, back, 0, RijndaelKey.NTRU_SYM_MODE_ECB, null, 0, false);
            assertArrayEquals(pt, back);
        }
        // A 16-byte key requested at 256-bit strength is refused with NTRU_BADKEYSTRENGTH.
        NTRUException e = assertThrows(NTRUException.class,
                () -> new RijndaelKey(new byte[16], RijndaelKey.NTRU_SYM_KEYSTRENGTH_256));
        assertEquals(NTRUException.NTRU_BADKEYSTRENGTH, e.getCode());
    }

    @Test
    void aesCbcMatchesFips197AndRoundTrips() throws Exception {
        byte[] key = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
        byte[] pt = new byte[48];
        System.arraycopy(HEX.parseHex("00112233445566778899aabbccddeeff"), 0, pt, 0, 16);
        for (int i = 16; i < 48; i++) pt[i] = (byte) i;
        byte[] iv = new byte[16];
        RijndaelKey k = new RijndaelKey(key, 0, 16, RijndaelKey.NTRU_SYM_KEYSTRENGTH_128);
        byte[] ct = new byte[64];
        // With the last flag true the IV is written ahead of the ciphertext, so 48 plaintext bytes
        // fill all 64 output bytes.
        k.encrypt(pt, 0, 48, ct, 0, RijndaelKey.NTRU_SYM_MODE_CBC, iv, 0, true);
        // IV first, then with a zero IV the first block is the FIPS-197 block
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", HEX.formatHex(ct, 16, 32));
        // JDK AES/CBC/NoPadding serves as the reference, and 48 bytes are three whole blocks, so
        // no padding is needed.
        Cipher ref = Cipher.getInstance("AES/CBC/NoPadding");
        ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(ref.doFinal(pt), java.util.Arrays.copyOfRange(ct, 16, 64));
        byte[] back = new byte[48];
        // Decrypting all 64 bytes with a null IV and the flag true reads the IV back from the
        // first block.
        k.decrypt(ct, 0, 64, back, 0, RijndaelKey.NTRU_SYM_MODE_CBC, null, 0, true);
        assertArrayEquals(pt, back);
        back = new byte[48];
        // The same ciphertext without its IV block decrypts when the IV is passed in and the flag
        // is false.
        k.decrypt(ct, 16, 48, back, 0, RijndaelKey.NTRU_SYM_MODE_CBC, iv, 0, false);
        assertArrayEquals(pt, back);
    }
}
