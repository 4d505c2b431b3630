/*
 * Holds the random-number object used for hashing and two fixed-size scratch arenas, one of bytes
 * and one of shorts, that are used like stacks. A caller takes a mark, which is the current
 * offset, then takes space by moving that offset forward. Later it passes the mark back, which
 * lowers the offset and zeroes the released region. Offsets are only valid against the shared base
 * array, so allocations must be released in reverse order.
 */
package com.calremex.jNeo;

public class Context {

    /**
     * Used by hash, so a Context must have a non-null RandomNumber before hash is called.
     */
    protected RandomNumber m_rn;
    protected MGF mgf;

    public Context(RandomNumber rn) {
        //
        // context is used to store data during the execution of the encryption or deryption process
        //
        mgf = new MGF();
        m_rn = rn;
    }

    /**
     * Pass this value to returnTmpStorage later to release every byte allocation made after it in
     * one step.
     */
    protected int getTmpStorageMark() {
        return tmpStorageCurrentOffset;
    }

    public RandomNumber getRandomNumber() {
        return m_rn;
    }

    public void setRandomNumber(RandomNumber rn) {
        m_rn = rn;
    }

    // byte
    private static final int TMP_STORAGE_SIZE = 7000;
    /**
     * One buffer serves every byte allocation. getTmpStorage and getByteStorageBase both return
     * this same array, and callers index it with their own offset.
     */
    private byte[] tmpStorage = new byte[TMP_STORAGE_SIZE];
    private int tmpStorageCurrentOffset = 0;
    /**
     * High-water mark of tmpStorageCurrentOffset. It is raised on each allocation and never
     * lowered by returnTmpStorage.
     */
    private int tmpStorageMax = 0;
    /**
     * Allocate storage for the array
     *
     * @param outOffset offset of the new allocated array
     * @param requestedSize the size to be allocated
     * @return base storage for the byte array
     */
    protected byte[] getTmpStorage(int[] outOffset, int requestedSize) {
        // The test uses >, so a request that exactly fills the arena succeeds. With the offset at
        // 6990, a request of 10 ends at 7000 and passes, while a request of 20 ends at 7010 and
        // returns null with the offset unchanged.
        if (tmpStorageCurrentOffset + requestedSize > TMP_STORAGE_SIZE) {
            return null;
        }
        else {
            outOffset[0] = tmpStorageCurrentOffset;
            tmpStorageCurrentOffset += requestedSize;
            if (tmpStorageCurrentOffset > tmpStorageMax) tmpStorageMax = tmpStorageCurrentOffset;
            return tmpStorage;
        }
    }

    protected byte[] getByteStorageBase() {
        return tmpStorage;
    }

    /**
     * Same allocation as getTmpStorage, but it returns the offset directly, or -1 when the arena
     * is full. The caller pairs it with getByteStorageBase.
     */
    protected int getByteStorage(int requestedSize) {
        int offset;
        if (tmpStorageCurrentOffset + requestedSize > TMP_STORAGE_SIZE) {
            return -1;
        }
        else {
            offset = tmpStorageCurrentOffset;
            tmpStorageCurrentOffset += requestedSize;
            if (tmpStorageCurrentOffset > tmpStorageMax) tmpStorageMax = tmpStorageCurrentOffset;
            return offset;
        }
    }

    protected void returnTmpStorage(int newOffset) {
        int retCount;
        // Worked case: with the current offset 300 and a mark of 100, retCount is 200, so bytes
        // 100 to 299 are zeroed before reuse.
        retCount = tmpStorageCurrentOffset - newOffset;
        tmpStorageCurrentOffset = newOffset;
        NTRUConst.memClrOffset(tmpStorage, tmpStorageCurrentOffset, retCount);
    }

    // short
    private static final int TMP_SHORT_STORAGE_SIZE = 1500;
    /**
     * A separate short arena with its own offset and high-water mark, so byte and short marks are
     * not interchangeable.
     */
    private short[] tmpShortStorage = new short[TMP_SHORT_STORAGE_SIZE];
    private int tmpShortStorageCurrentOffset = 0;
    private int tmpShortStorageMax = 0;

    protected int getTmpShortStorageMark() {
        return tmpShortStorageCurrentOffset;
    }

    protected short[] getShortStorageBase() {
        return tmpShortStorage;
    }

    /**
     * Mirrors getByteStorage: it returns the start index in getShortStorageBase, or -1 if the
     * request would pass 1500 entries.
     */
    protected int getShortStorage(int requestedSize) {
        int offset;
        if (tmpShortStorageCurrentOffset + requestedSize > TMP_SHORT_STORAGE_SIZE) {
            return -1;
        }
        else {
            offset = tmpShortStorageCurrentOffset;
            tmpShortStorageCurrentOffset += requestedSize;
            if (tmpShortStorageCurrentOffset > tmpShortStorageMax) tmpShortStorageMax = tmpShortStorageCurrentOffset;
            return offset;
        }
    }

    protected short[] getTmpShortStorage(int[] outOffset, int requestedSize) {
        if (tmpShortStorageCurrentOffset + requestedSize > TMP_SHORT_STORAGE_SIZE) {
            return null;
        }
        else {
            outOffset[0] = tmpShortStorageCurrentOffset;
            tmpShortStorageCurrentOffset += requestedSize;
            if (tmpShortStorageCurrentOffset > tmpShortStorageMax) tmpShortStorageMax = tmpShortStorageCurrentOffset;
            return tmpShortStorage;
        }
    }

    /**
     * Lowers the short offset to the mark and zeroes the released entries, as returnTmpStorage
     * does for bytes.
     */
    protected void returnTmpShortStorage(int newOffset) {
        int retCount;
        retCount = tmpShortStorageCurrentOffset - newOffset;
        tmpShortStorageCurrentOffset = newOffset;
        NTRUConst.memClrOffset(tmpShortStorage, tmpShortStorageCurrentOffset, retCount);
    }

    /**
     * Passes all arguments, including the emptyPadding flag, unchanged to the stored RandomNumber.
     */
    protected void hash(byte[] message, int moffset, int mlen, byte[] msghash, int mhashoff, boolean emptyPadding) {
        m_rn.hash(message, moffset, mlen, msghash, mhashoff, emptyPadding);
    }

}
