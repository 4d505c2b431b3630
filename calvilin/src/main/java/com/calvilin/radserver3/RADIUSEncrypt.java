/*
 * Hides attribute values with the shared secret and the request authenticator, MD5 based.
 * encrypt/decrypt: User-Password (RFC 2865 section 5.2), the value NUL padded to a multiple of 16
 * bytes, block i XORed with MD5(secret + previous cipher block), the first with MD5(secret +
 * authenticator). saltEncode/saltDecode: Tunnel-Password and the MPPE keys (RFC 2868 section 3.5,
 * RFC 2548 section 2.4.2), a length byte before the value and a 2-byte salt after the
 * authenticator in the first digest; the salt leads the result.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;

import java.security.MessageDigest;

public final class RADIUSEncrypt
{
    /**
     * XORs buf from off on, 16 bytes at a time, with the chained MD5 blocks. iv follows the secret
     * in the first digest; each later one takes the cipher block before it.
     */
    private static void hide(byte[] buf, int off, byte[] secret, byte[] iv, boolean encrypt)
    {
        MessageDigest md5 = MD5Digest.get();
        byte[] prev = iv;
        for (; off < buf.length; off += 16)
        {
            md5.update(secret);
            md5.update(prev);
            byte[] b = md5.digest();
            int n = Math.min(16, buf.length - off);
            byte[] cipher = new byte[n];
            for (int i = 0; i < n; i++)
            {
                if (!encrypt)
                    cipher[i] = buf[off + i];
                buf[off + i] ^= b[i];
                if (encrypt)
                    cipher[i] = buf[off + i];
            }
            prev = cipher;
        }
    }

    /** @return plain, NUL padded to a multiple of 16 bytes (at least 16), hidden */
    public static byte[] encrypt(byte[] plain, byte[] secret, byte[] auth)
    {
        byte[] buf = new byte[Math.max(16, (plain.length + 15) / 16 * 16)];
        System.arraycopy(plain, 0, buf, 0, plain.length);
        hide(buf, 0, secret, auth, true);
        return buf;
    }

    /** @return the padded plain text, as long as cipher */
    public static byte[] decrypt(byte[] cipher, byte[] secret, byte[] auth)
    {
        byte[] buf = cipher.clone();
        hide(buf, 0, secret, auth, false);
        return buf;
    }

    /** MS-CHAP-MPPE-Keys, hidden as User-Password is (RFC 2548 section 2.4.1). */
    public static byte[] password(byte[] plain, byte[] secret, byte[] auth)
    {
        return encrypt(plain, secret, auth);
    }

    /** @return the array cut after its last byte that is not NUL */
    public static byte[] trim(byte[] buf)
    {
        int n = buf.length;
        while (n > 0 && buf[n - 1] == 0)
            n--;
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    /** saltEncode with a fresh random salt, its top bit set. */
    public static byte[] saltEncode(byte[] plain, byte[] secret, byte[] auth)
    {
        byte[] salt = new byte[2];
        RadRand.nextBytes(salt);
        salt[0] |= 0x80;
        return saltEncode(salt, plain, secret, auth);
    }

    /** @return salt (2 bytes) followed by the hidden length byte, plain and NUL padding */
    public static byte[] saltEncode(byte[] salt, byte[] plain, byte[] secret, byte[] auth)
    {
        byte[] buf = new byte[2 + (plain.length + 16) / 16 * 16];
        buf[0] = salt[0];
        buf[1] = salt[1];
        buf[2] = (byte)plain.length;
        System.arraycopy(plain, 0, buf, 3, plain.length);
        hide(buf, 2, secret, iv(auth, salt), true);
        return buf;
    }

    /** @return the value hidden by saltEncode, without salt, length byte and padding */
    public static byte[] saltDecode(byte[] salted, byte[] secret, byte[] auth)
    {
        byte[] buf = salted.clone();
        hide(buf, 2, secret, iv(auth, salted), false);
        int n = buf.length > 2 ? Math.min(buf[2] & 0xff, buf.length - 3) : 0;
        byte[] out = new byte[n];
        System.arraycopy(buf, 3, out, 0, n);
        return out;
    }

    /** authenticator followed by the 2 salt bytes */
    private static byte[] iv(byte[] auth, byte[] salt)
    {
        byte[] iv = new byte[auth.length + 2];
        System.arraycopy(auth, 0, iv, 0, auth.length);
        iv[auth.length] = salt[0];
        iv[auth.length + 1] = salt[1];
        return iv;
    }
}
