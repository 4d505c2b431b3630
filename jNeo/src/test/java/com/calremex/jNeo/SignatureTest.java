package com.calremex.jNeo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SignatureTest {
    static MessageDigest digest(String s) throws NTRUException {
        MessageDigest md = new MessageDigest((byte) 1);
        md.updateMessageDigest(s.getBytes(), 0, s.length());
        md.completeMessageDigest();
        return md;
    }

    @Test
    void signAndVerifyThroughExportAndImport() throws Exception {
        // public keys of 14 and 16, refused for 18 and 20 (same form of m, other h)
        SgnKeys[] other = new SgnKeys[2];
        for (byte ps : new byte[] { 14, 16, 18, 20 }) {
            // With this seed, sign draws a set-18 signature that is over the bound as verify
            // measures it (Sig and m - Sig * h), so it must measure it that way too.
            byte[] seed = ("sign " + ps + " #" + (ps == 18 ? 43 : 0)).getBytes();
            Context ctx = new Context(new RandomNumber(seed, 0, seed.length, (byte) 1, false));
            SgnKeys keys = new SgnKeys(ctx, ps);
            boolean pack = ps % 4 == 0;
            byte[] priv = keys.exportPrivKey(pack), pub = keys.exportPubKey(pack);
            assertEquals(SgnKeys.pubKeyExportSize(ps, pack), pub.length);
            SgnKeys signer = new SgnKeys(null, 0, 0, priv, 0, priv.length, pack);
            SgnKeys verifier = new SgnKeys(pub, 0, pub.length, null, 0, 0, pack);
            assertEquals(ps == 16 || ps == 20, verifier.compositeM());
            assertEquals(ps >= 18, verifier.usePerturbations());

            Signature sig = new Signature(ps);
            assertEquals(0, sig.sign(ctx, signer, digest("message")));
            byte[] blob = pack ? sig.export(null, 0, true) : sig.export(new byte[Signature.SigExportSize], 0);
            assertEquals(Signature.exportSize(ps, pack), blob.length);
            Signature got = new Signature(blob, 0, blob.length, pack);
            got.verify(ctx, verifier, digest("message"));
            assertEquals(NTRUException.NTRU_VERIFYFAIL,
                    assertThrows(NTRUException.class, () -> got.verify(ctx, verifier, digest("message!"))).getCode());
            if (ps >= 18)
                assertThrows(NTRUException.class, () -> got.verify(ctx, other[ps == 18 ? 0 : 1], digest("message")));
            else
                other[ps == 14 ? 0 : 1] = verifier;
            // a public key alone cannot sign
            assertEquals(NTRUException.NTRU_SGNPRVKEYPTR, new Signature(ps).sign(ctx, verifier, digest("message")));
        }
    }

    @Test
    void set14SignatureOverTheNormBoundIsDrawnAgain() throws Exception {
        // With this seed the first set-14 signature of "m0" is over the norm bound.
        byte[] seed = "J6 seeded 14 #664".getBytes();
        Context ctx = new Context(new RandomNumber(seed, 0, seed.length, (byte) 1, false));
        SgnKeys keys = new SgnKeys(ctx, (byte) 14);
        Signature sig = new Signature((byte) 14);
        assertEquals(0, sig.sign(ctx, keys, digest("m0")));
        sig.verify(ctx, keys, digest("m0"));
    }

    @Test
    void importRefusesBlobShorterThanHeader() {
        NTRUException e = assertThrows(NTRUException.class, () -> new Signature(new byte[4], 0, 4));
        assertEquals(NTRUException.NTRU_BADLENGTH, e.getCode());
    }
}
