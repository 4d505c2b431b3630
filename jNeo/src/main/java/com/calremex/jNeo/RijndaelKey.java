/*
 * Wraps Rijndael_Algorithm for encryption in 16-byte blocks. A constructor expands the raw key
 * once into _key, and encrypt and decrypt step through whole blocks in CBC or ECB mode with that
 * schedule. Only the 128 strength selector is accepted, though the raw key may be 16, 24 or 32
 * bytes; the block size is 16 in all cases. CBC can place the IV in front as an extra first block
 * of cipher text, and ciphertextLength and plaintextLength size buffers for that layout. encrypt
 * and decrypt add or strip no padding, so their inputs must already be whole blocks.
 */
package com.calremex.jNeo;

public class RijndaelKey extends Rijndael_Algorithm {

    private Object _key;
    
    public static final byte NTRU_ENC_NTRU = 0x00;
    public static final byte NTRU_ENC_RIJNDAEL = 0x01;

    // symmetric encryption constants
    public static final byte NTRU_SYM_MODE_NONE = 0x00;
    public static final byte NTRU_SYM_MODE_CBC  = 0x01;
    public static final byte NTRU_SYM_MODE_ECB  = 0x02;
    public static final byte NTRU_SYM_MODE_CFB  = 0x03;
    public static final byte NTRU_SYM_MODE_OFB  = 0x04;

    public static final byte NTRU_SYM_KEYSTRENGTH_128 = 0x06;
    public static final byte NTRU_SYM_KEYSTRENGTH_192 = 0x07;
    public static final byte NTRU_SYM_KEYSTRENGTH_256 = 0x08;
    
    /**
     * Returns the key length in bits for a strength selector, or 0 for any other byte.
     */
    public static final short NTRU_SYM_KEYLEN(byte keyStrength)
    {
        return (short)(keyStrength == NTRU_SYM_KEYSTRENGTH_128 ? 128 :
                       keyStrength == NTRU_SYM_KEYSTRENGTH_192 ? 192 :
                       keyStrength == NTRU_SYM_KEYSTRENGTH_256 ? 256 : 0);
    }

    /**
     * Returns 16, 24 or 32 bytes for the three selectors and 0 otherwise. The cipher methods call
     * it only with the 128 selector, so their block is always 16 bytes.
     */
    public static final byte NTRU_SYM_BLKSIZE(byte keyStrength)
    {
        return (byte)(keyStrength == NTRU_SYM_KEYSTRENGTH_128 ? 16 :
                      keyStrength == NTRU_SYM_KEYSTRENGTH_192 ? 24 :
                      keyStrength == NTRU_SYM_KEYSTRENGTH_256 ? 32 : 0);
    }

    public RijndaelKey(byte[] rawKey, byte keyStrength) throws NTRUException
    {
        if (rawKey == null)
            throw new NTRUException(NTRUException.NTRU_NULLSETKEYPTR);
        // The strength selector is checked separately from the key length, so a 24- or 32-byte key
        // is accepted with the 128 selector.
        if (keyStrength != NTRU_SYM_KEYSTRENGTH_128)
            throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
        
        int l = rawKey.length;
        if (l != 16 && l != 24 && l != 32)
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);

        _key = null;
        // The last argument fixes the block size at 16 bytes, whatever the key length.
        _key = Rijndael_Algorithm.makeKey(rawKey, 0, l, 16);
    }

    public RijndaelKey(byte[] rawKey, int keyOff, int keyLen, byte keyStrength) throws NTRUException
    {
        if (rawKey == null)
            throw new NTRUException(NTRUException.NTRU_NULLSETKEYPTR);

        if (keyStrength != NTRU_SYM_KEYSTRENGTH_128)
            throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);

        if (keyLen != 16 && keyLen != 24 && keyLen != 32)
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        
        _key = null;
        // Applies the same checks as the array constructor, but to the slice starting at keyOff.
        _key = Rijndael_Algorithm.makeKey(rawKey, keyOff, keyLen, 16);
    }

    // plain text must already be padded to a whole number of blocks
    public void encrypt(byte[] plainText, int plainTextOff, int len, byte[] cipherText, int cipherTextOff, byte mode, byte[] iv, int ivOff, boolean outputIv) throws NTRUException
    {
        int plainTextLen = len;
        
        if (cipherText == null)
            throw new NTRUException(NTRUException.NTRU_NULLCPHRTXTPTR);

        if (plainText == null)
            throw new NTRUException(NTRUException.NTRU_NULLPLNTXTPTR);

        if (plainTextLen < 0)
            throw new NTRUException(NTRUException.NTRU_PLNTXTLEN);

        if (plainTextLen % NTRU_SYM_BLKSIZE(NTRU_SYM_KEYSTRENGTH_128) != 0)
            throw new NTRUException(NTRUException.NTRU_PLNTXTLEN);

        if (plainTextOff + plainTextLen > plainText.length) {
          throw new NTRUException(NTRUException.NTRU_PLNTXTLEN); } 

        int keyBlockSize = 16;
        // Rounds up to whole blocks. Since plainTextLen is already a multiple of 16, this equals
        // plainTextLen; for example, 32 stays 32.
        int cipherTextLen = keyBlockSize * (1+((plainTextLen - 1)/keyBlockSize));
                
        switch (mode) {
            case NTRU_SYM_MODE_CBC:
                // Room for the IV block is needed only when the IV is written out. For example, 32
                // bytes of plain text then need 48 bytes from cipherTextOff.
                if (outputIv) cipherTextLen += keyBlockSize;

                if (cipherTextOff + cipherTextLen > cipherText.length)
                    throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);
              
                if (iv == null)
                    throw new NTRUException(NTRUException.NTRU_NULLINITV);

                byte[] ivBytes = iv;
                int ivByteOff = ivOff;

                // write IV to cipher text if indicated
                if (outputIv) {
                    System.arraycopy(iv, ivOff, cipherText, cipherTextOff, keyBlockSize);
                    // After the copy, chaining reads the IV from its copy in cipherText, which
                    // gives the same bytes as reading iv.
                    ivBytes = cipherText;
                    ivByteOff = cipherTextOff;
                    cipherTextOff += keyBlockSize;                          
                }
              
                byte[] tmp;
                while (plainTextLen >= keyBlockSize) {
                    for (int i=0; i<keyBlockSize; ++i) {
                        // The plain block is XORed with the previous cipher block, or with the IV,
                        // straight into cipherText, and is then encrypted in place from there.
                        cipherText[cipherTextOff + i] = (byte)(plainText[plainTextOff + i] ^ ivBytes[ivByteOff + i]);
                    }
                    tmp = Rijndael_Algorithm.blockEncrypt(cipherText, cipherTextOff, _key);
                    System.arraycopy(tmp, 0, cipherText, cipherTextOff, tmp.length);
                  
                    plainTextOff += keyBlockSize;
                    // The block just written becomes the chaining value for the next block, so
                    // plainText must not overlap the cipher text already written.
                    ivBytes = cipherText;
                    ivByteOff = cipherTextOff;                      
                    cipherTextOff += keyBlockSize;
                    plainTextLen -= keyBlockSize;
                }
                break;

            case NTRU_SYM_MODE_ECB:
                if (cipherTextOff + cipherTextLen > cipherText.length) {
                  throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN); }

                while (plainTextLen >= keyBlockSize) {
                    // ECB encrypts each block on its own, reading directly from plainText, and
                    // ignores iv and outputIv.
                    tmp = Rijndael_Algorithm.blockEncrypt(plainText, plainTextOff, _key);
                    System.arraycopy(tmp, 0, cipherText, cipherTextOff, tmp.length);

                    plainTextOff += keyBlockSize;
                    cipherTextOff += keyBlockSize;
                    plainTextLen -= keyBlockSize;
                }
                break;

            default:
                throw new NTRUException(NTRUException.NTRU_BADMODE);
        }
    }

    public void decrypt(byte[] cipherText, int cipherTextOff, int cipherTextLen, byte[] plainText, int plainTextOff, byte mode, byte[] iv, int ivOff, boolean bFirstSixteenBytesAreIV) throws NTRUException
    {   
        byte[] tmp;
        
        if (plainText == null)
            throw new NTRUException(NTRUException.NTRU_NULLPLNTXTPTR);

        if (cipherText == null)
            throw new NTRUException(NTRUException.NTRU_NULLCPHRTXTPTR);

        if (cipherTextOff + cipherTextLen > cipherText.length)
            throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);

        if (cipherTextLen <= 0)
            throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);

        if (cipherTextLen % NTRU_SYM_BLKSIZE(NTRU_SYM_KEYSTRENGTH_128) != 0)
            throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);

        switch (mode) {
            case NTRU_SYM_MODE_CBC:
                if (iv == null && !bFirstSixteenBytesAreIV)
                    throw new NTRUException(NTRUException.NTRU_NULLINITV);

                // Without the IV flag, the first block is decrypted and XORed with iv. With the
                // flag, the first cipher block serves only as the chaining value and yields no
                // plain text, so 48 bytes of input give 32 bytes of output.
                if (!bFirstSixteenBytesAreIV) {
                    tmp = Rijndael_Algorithm.blockDecrypt(cipherText, cipherTextOff, _key);
                    System.arraycopy(tmp, 0, plainText, plainTextOff, tmp.length);
                    for (int i=0; i<16; i++) plainText[i + plainTextOff] ^= iv[i + ivOff];
                    plainTextOff += 16;
                }

                // every further block is chained to the cipher text block before it
                int prevOff = cipherTextOff;
                // Both paths then step past the first block, which was either just decrypted or is
                // the IV. prevOff still points at it for the next XOR.
                cipherTextOff += 16;
                cipherTextLen -= 16;
                while (cipherTextLen > 0) {
                    tmp = Rijndael_Algorithm.blockDecrypt(cipherText, cipherTextOff, _key);
                    System.arraycopy(tmp, 0, plainText, plainTextOff, tmp.length);
                    // Chaining XORs with the previous cipher block read from cipherText itself, so
                    // plainText must not overlap the cipher text that is still to be read.
                    for (int i=0; i<16; i++) plainText[i + plainTextOff] ^= cipherText[i + prevOff];

                    plainTextOff += 16;
                    cipherTextOff += 16;
                    prevOff += 16;
                    cipherTextLen -= 16;
                }
                break;
                            
            case NTRU_SYM_MODE_ECB:
                // ECB ignores iv and the IV flag, and every block decrypts independently.
                while (cipherTextLen > 0) {
                    tmp = Rijndael_Algorithm.blockDecrypt(cipherText, cipherTextOff, _key);
                    System.arraycopy(tmp, 0, plainText, plainTextOff, tmp.length);
                                
                    plainTextOff += 16;
                    cipherTextOff += 16;
                    cipherTextLen -= 16;
                }
                break;
                        
            default:
                throw new NTRUException(NTRUException.NTRU_BADMODE);
        }
    }

    public static int ciphertextLength(byte encMode, byte symMode, byte keyStrength, int plainTextLen, boolean containsIV) throws NTRUException
    {
        int length = 0;
        if (plainTextLen <= 0)
            throw new NTRUException(NTRUException.NTRU_PLNTXTLEN);

        if (encMode != NTRU_ENC_RIJNDAEL)
            throw new NTRUException(NTRUException.NTRU_BADTYPE);
        
        switch (encMode) {
            case NTRU_ENC_RIJNDAEL:
                if (keyStrength != NTRU_SYM_KEYSTRENGTH_128)
                    throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);

                if (symMode != NTRU_SYM_MODE_CBC && symMode != NTRU_SYM_MODE_ECB)
                    throw new NTRUException(NTRUException.NTRU_BADMODE);

                // blockSize is 16 here, because only the 128 selector gets past the check above.
                int blockSize = NTRU_SYM_BLKSIZE(keyStrength);

                // CBC with IV carries one extra block in front
                if (symMode == NTRU_SYM_MODE_CBC && containsIV) length += blockSize;

                // Rounds up to whole blocks. Example: 20 bytes in CBC with IV give 16 + 16 * (1 +
                // 19 / 16) = 48.
                return length + blockSize * (1 + ((plainTextLen - 1) / blockSize));

            default:
                throw new NTRUException(NTRUException.NTRU_BADTYPE);
        }
    }
    
    public static int plaintextLength(byte encMode, byte symMode, byte keyStrength, int cipherTextLen, boolean containsIV) throws NTRUException
    {
        int length = 0;
        if (cipherTextLen <= 0)
            throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);

        if (encMode != NTRU_ENC_RIJNDAEL)
            throw new NTRUException(NTRUException.NTRU_BADTYPE);
        
        switch (encMode) {
            case NTRU_ENC_RIJNDAEL:
                if (keyStrength != NTRU_SYM_KEYSTRENGTH_128)
                    throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);

                if (symMode != NTRU_SYM_MODE_CBC && symMode != NTRU_SYM_MODE_ECB)
                    throw new NTRUException(NTRUException.NTRU_BADMODE);

                length = NTRU_SYM_BLKSIZE(keyStrength);
                      
                // Only the IV block is removed and the rest is returned as is. For example, 48
                // bytes in CBC with IV give 32, while ECB returns cipherTextLen unchanged.
                if (symMode == NTRU_SYM_MODE_CBC && containsIV) cipherTextLen -= length;

                // What remains after removing the IV must still be whole blocks. A 40-byte input
                // with IV leaves 24, which is rejected.
                if (cipherTextLen % length != 0) throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);
                                                
                return cipherTextLen;

            default:
                throw new NTRUException(NTRUException.NTRU_BADTYPE);
        }
    }
}
