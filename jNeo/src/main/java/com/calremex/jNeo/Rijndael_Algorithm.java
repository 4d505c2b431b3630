package com.calremex.jNeo;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael with a 16-byte block (AES), one block at a time. The key object returned by makeKey
 * holds an encrypting and a decrypting cipher; each call locks the cipher it uses.
 */
public class Rijndael_Algorithm {

    public static Object makeKey(byte[] k, int off, int len, int blockSize) throws NTRUException
    {
        if (blockSize != 16)
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        try {
            SecretKeySpec spec = new SecretKeySpec(k, off, len, "AES");
            Cipher enc = Cipher.getInstance("AES/ECB/NoPadding");
            Cipher dec = Cipher.getInstance("AES/ECB/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, spec);
            dec.init(Cipher.DECRYPT_MODE, spec);
            return new Cipher[] { enc, dec };
        } catch (java.security.GeneralSecurityException e) {
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        }
    }

    public static byte[] blockEncrypt(byte[] in, int inOff, Object key)
    {
        return crypt(((Cipher[]) key)[0], in, inOff);
    }

    public static byte[] blockDecrypt(byte[] in, int inOff, Object key)
    {
        return crypt(((Cipher[]) key)[1], in, inOff);
    }

    private static byte[] crypt(Cipher c, byte[] in, int inOff)
    {
        synchronized (c) {
            try {
                return c.doFinal(in, inOff, 16);
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
