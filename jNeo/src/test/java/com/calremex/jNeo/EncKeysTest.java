package com.calremex.jNeo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EncKeysTest {
    static final byte[] SETS = { 3, 4, 5, 9 };

    static Context ctx(byte ps) throws NTRUException {
        return new Context(new RandomNumber(NTRUConst.NTRU_HASHALGO(ps)));
    }

    @Test
    void generateExportImportEncryptDecrypt() throws Exception {
        for (byte ps : SETS) {
            Context ctx = ctx(ps);
            EncKeys keys = new EncKeys(ctx, ps);
            boolean pack = ps == 3;
            byte[] pub = keys.exportPubKey(pack);
            byte[] priv = keys.exportPrivKey(pack);
            assertEquals(EncKeys.pubKeyExportSize(ps, pack), pub.length);
            assertEquals(EncKeys.privKeyExportSize(ps, pack), priv.length);
            // the public key re-exported from a private-only import must import again
            EncKeys privOnly = new EncKeys(null, 0, 0, priv, 0, priv.length, pack);
            byte[] pub2 = privOnly.exportPubKey(pack);
            assertArrayEquals(pub, pub2);
            EncKeys pubOnly = new EncKeys(pub2, 0, pub2.length, null, 0, 0, pack);
            assertEquals(ps, pubOnly.getParameterSet());

            byte[] msg = new byte[20];
            for (int i = 0; i < msg.length; i++) msg[i] = (byte) (ps + i);
            byte[] ct = new byte[EncKeys.ciphertextSize(ps)];
            pubOnly.blockEncrypt(ctx, msg, 0, msg.length, ct, 0);
            byte[] out = new byte[64];
            // scratch held in the context moves decryption's own scratch off offset 0
            ctx.getTmpShortStorage(new int[1], 1);
            int n = privOnly.blockDecrypt(ctx, ct, 0, ct.length, out, 0);
            assertEquals(msg.length, n, "ps " + ps);
            assertArrayEquals(msg, java.util.Arrays.copyOf(out, n), "ps " + ps);
            // a changed ciphertext fails the re-encryption check
            ct[5] ^= 1;
            assertThrows(NTRUException.class, () -> privOnly.blockDecrypt(ctx, ct, 0, ct.length, new byte[64], 0));
            pubOnly.clearData();
        }
    }

    @Test
    void seededGenerationRepeats() throws Exception {
        byte[] seed = "same seed".getBytes();
        for (byte ps : SETS) {
            // the context's own generator is random: only the seed may decide the keys
            byte[] a = new EncKeys(ctx(ps), seed, 0, seed.length, ps).exportPrivKey(false);
            byte[] b = new EncKeys(ctx(ps), seed, 0, seed.length, ps).exportPrivKey(false);
            assertArrayEquals(a, b, "ps " + ps);
        }
    }

    @Test
    void blockSizeWithoutPadMatchesBlockEncrypt() throws Exception {
        // set 3 offers no pad 64, so blockEncrypt without a pad type uses 48
        byte ps = 3;
        Context ctx = ctx(ps);
        EncKeys keys = new EncKeys(ctx, ps);
        int n = EncKeys.blockSize(ps);
        byte[] ct = new byte[EncKeys.ciphertextSize(ps)];
        keys.blockEncrypt(ctx, new byte[n], 0, n, ct, 0);
        NTRUException e = assertThrows(NTRUException.class, () -> keys.blockEncrypt(ctx, new byte[n + 1], 0, n + 1, ct, 0));
        assertEquals(NTRUException.NTRU_PLNTXTLEN, e.getCode());
    }

    @Test
    void productFormIndicesDoNotCollideAtZero() throws Exception {
        // this seed draws a pair f1 + f2 = 251 next to a pair 0 + 0: both are position 0 mod N
        byte[] seed = "s2289".getBytes();
        EncKeys k = new EncKeys(ctx((byte) 3), seed, 0, seed.length, (byte) 3);
        boolean[] seen = new boolean[251];
        for (int i = 0; i < 8; i++)
            for (int j = 8; j < 16; j++) {
                int pos = (k.privateKeyF[i] + k.privateKeyF[j]) % 251;
                assertFalse(seen[pos], "position " + pos);
                seen[pos] = true;
            }
    }
}
