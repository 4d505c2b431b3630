/*
 * Builds vendor-specific attribute sets for vendor 311 that carry MPPE key material and
 * encryption-policy values, for three cases: a key block from a password, send and receive start
 * keys derived from an MS-CHAP2-Response, and keys supplied by EAP-TLS. Each builder appends the
 * same two policy attributes from createEncryptionPolicies. The builders leave keys in the clear;
 * encode is the separate step that replaces each key attribute with a form encrypted under the
 * shared secret and request authenticator.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.RadRand;

/**
 * 
 * Creates and encodes MPPE key attributes as Microsoft (vendor 311)
 * vendor-specific attributes.
 * 
 */

public final class MPPEServer {
    /**
     * 
     * Constant to signal 40-bit encryption key size
     * 
     */

    public static final int KEY_40  = 40;

    /**
     * 
     * Constant to signal 56-bit encryption key size
     * 
     */

    public static final int KEY_56  = 56;

    /**
     * 
     * Constant to signal 128-bit encryption key size
     * 
     */

    public static final int KEY_128 = 128;

    /**
     * 
     * Create the MPPE key set from the specified password. This method must be
     * used with MSCHAPv1.
     * 
     */

    public final VendorSpecific[] createMPPEKeys(byte[] password,
                                                 boolean ntHash) throws RADIUSException {
        // When ntHash is true the password argument is already a 16-byte NT password hash and only
        // its first 16 bytes are used; otherwise it is converted with toUnicode and hashed.
        byte[] ntPasswordHash = null;
        MSChapV2 chap = new MSChapV2();

        if (ntHash) {
            ntPasswordHash = new byte[16];
            System.arraycopy(password, 0, ntPasswordHash, 0, 16);
        } else {
            ntPasswordHash = chap.NtPasswordHash(chap.toUnicode(password));
        }

        byte[] lmPasswordHash = chap.LmPasswordHash(password);
        byte[] hashHash = chap.HashNtPasswordHash(ntPasswordHash);
        // 32-byte block: bytes 0-7 from the LM hash, 8-23 from the hash of the NT hash, and 24-31
        // left zero.
        byte[] key = new byte[32];

        System.arraycopy(lmPasswordHash, 0, key, 0, 8);
        System.arraycopy(hashHash, 0, key, 8, 16);

        VendorSpecific[] attrs = new VendorSpecific[3];

        VendorSpecific vsa1 = new VendorSpecific(311);
        // Type 12 carries this block; encode later encrypts it with RADIUSEncrypt.password.
        vsa1.addAttribute(12, key);

        VendorSpecific[] policies = createEncryptionPolicies();
        attrs[0] = vsa1;
        attrs[1] = policies[0];
        attrs[2] = policies[1];

        return attrs;
    }

    public final VendorSpecific[] createV2MPPEKeys(byte[] password,
                                                   boolean ntHash,
                                                   int keyLength,
                                                   AttributeList al) throws IllegalArgumentException, RADIUSException {

        Attribute[] attrs = al.getVendorSpecific(311, 25);

        // Exactly one type-25 attribute is required; with none or several, no keys are produced
        // and an empty array is returned.
        if (attrs.length != 1) {
            return new VendorSpecific[0];
        }

        byte[] bytes = attrs[0].getAttributeData();
        byte[] ntResponse = new byte[24];

        // The NT-Response is the 24 bytes at offset 26 of the 50-byte response, copied below.
        if (bytes.length != 50) {
            throw new IllegalArgumentException("MS-CHAP2-Response length is incorrect - expecting 50, found " +
                                               bytes.length);
        }

        System.arraycopy(bytes, 26, ntResponse, 0, 24);

        MSChapV2 chap = new MSChapV2();

        // Compute *really* complex initial keys for MS-MPPE ....

        byte[] ntPasswordHash = null;

        if (ntHash) {
            ntPasswordHash = new byte[16];
            System.arraycopy(password, 0, ntPasswordHash, 0, 16);
        } else {
            ntPasswordHash = chap.NtPasswordHash(chap.toUnicode(password));
        }

        byte[] hashHash = chap.HashNtPasswordHash(ntPasswordHash);
        // The master key comes from the hash of the NT hash and the NT-Response; both direction
        // keys derive from it.
        byte[] masterKey = chap.getMasterKey(hashHash, ntResponse);
        byte[] newKeySend, newKeyReceive;

        // 40- and 56-bit sizes both get 8-byte keys and 128-bit gets 16; any other keyLength
        // throws before any attribute is built.
        switch (keyLength) {
        case KEY_40:
        case KEY_56:
            // The third argument is true for the send key and false for the receive key; the last
            // argument is true in both.
            newKeySend = chap.getAsymmetricStartKey(masterKey, 8, true, true);
            newKeyReceive = chap.getAsymmetricStartKey(masterKey,
                                                       8,
                                                       false,
                                                       true);
            break;

        case KEY_128:
            newKeySend = chap.getAsymmetricStartKey(masterKey, 16, true, true);
            newKeyReceive = chap.getAsymmetricStartKey(masterKey,
                                                       16,
                                                       false,
                                                       true);
            break;

        default:
            throw new IllegalArgumentException("Key size of " + keyLength +
                                               " is not supported");
        }

        VendorSpecific[] keys = new VendorSpecific[4];

        VendorSpecific vsa1 = new VendorSpecific(311);
        // Type 16 carries the send key and type 17 the receive key; encode salt-encrypts both.
        vsa1.addAttribute(16, newKeySend);

        VendorSpecific vsa2 = new VendorSpecific(311);
        vsa2.addAttribute(17, newKeyReceive);

        VendorSpecific[] policies = createEncryptionPolicies();

        keys[0] = vsa1;
        keys[1] = vsa2;
        keys[2] = policies[0];
        keys[3] = policies[1];

        return keys;
    }

    /**
     * 
     * Create the MPPE key set from the EAP-TLS 2 keys.
     * 
     */

    public final VendorSpecific[] createTLSMPPEKeys(byte[] recv, byte[] send) {
        // Longer inputs are cut to 16 bytes; shorter ones leave the rest of the 16-byte buffer
        // zero.
        int recvLength = recv.length;
        int sendLength = send.length;

        if (recv.length > 16) {
            recvLength = 16;
        }

        if (send.length > 16) {
            sendLength = 16;
        }

        VendorSpecific[] vs = new VendorSpecific[4];

        byte[] bytes = new byte[16];
        VendorSpecific vsa = new VendorSpecific(311);

        System.arraycopy(recv, 0, bytes, 0, recvLength);
        vsa.addAttribute(16, bytes);
        vs[0] = vsa;

        vsa = new VendorSpecific(311);
        bytes = new byte[16];
        System.arraycopy(send, 0, bytes, 0, sendLength);
        vsa.addAttribute(17, bytes);
        vs[1] = vsa;

        VendorSpecific[] policies = createEncryptionPolicies();
        vs[2] = policies[0];
        vs[3] = policies[1];

        return vs;
    }

    /**
     * Returns type 7 with the four bytes 0,0,0,1 and type 8 with 0,0,0,6; every key builder
     * appends both.
     */
    private final VendorSpecific[] createEncryptionPolicies() {
        /*
         * We can now assert the encryption policies for MPPE. The value in your
         * outer-packet should match these attributes.
         */

        VendorSpecific vsa = new VendorSpecific(311);

        byte[] bytes = new byte[4];
        bytes[3] = 1; // Allow
        vsa.addAttribute(7, bytes);

        VendorSpecific vsa2 = new VendorSpecific(311);

        bytes = new byte[4];
        bytes[3] = 6;
        vsa2.addAttribute(8, bytes);

        VendorSpecific[] attrs = new VendorSpecific[2];
        attrs[0] = vsa;
        attrs[1] = vsa2;

        return attrs;
    }

    /**
     * 
     * Encrypts MPPE key attributes with the shared secret and request
     * authenticator.
     * 
     */

    public final VendorSpecific[] encode(VendorSpecific[] attrs,
                                         byte[] sharedSecret,
                                         byte[] requestAuth) {
        // Key attributes are replaced in place inside the given array and the same array is
        // returned; other tags pass through unchanged.
        for (int i = 0; i < attrs.length; i++) {
            Attribute[] attributes = attrs[i].getAttributes();

            for (int j = 0; j < attributes.length; j++) {
                Attribute a = attributes[j];

                switch (a.getTag()) {
                case 12:

                    byte[] key = RADIUSEncrypt.password(a.getAttributeData(),
                                                        sharedSecret,
                                                        requestAuth);

                    a = new Attribute(a.getTag(), key);
                    attrs[i].setAttributeAt(j, a);
                    break;

                case 16:
                case 17:

                    byte[] text = a.getAttributeData();
                    // Each attribute gets a fresh two-byte random salt whose first byte has its
                    // top bit forced to one, e.g. 0x12 becomes 0x92.
                    byte[] saltBytes = new byte[2];
                    RadRand.nextBytes(saltBytes);
                    saltBytes[0] |= 0x80;

                    byte[] cText = RADIUSEncrypt.saltEncode(saltBytes,
                                                            text,
                                                            sharedSecret,
                                                            requestAuth);

                    a = new Attribute(a.getTag(), cText);
                    attrs[i].setAttributeAt(j, a);
                    break;

                default:
                    break;
                }
            }
        }

        return attrs;
    }
}
