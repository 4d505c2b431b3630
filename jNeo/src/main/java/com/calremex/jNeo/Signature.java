package com.calremex.jNeo;

/**
 * Signature class; holds an NTRUSign signature, and produces and verifies signatures.
 * 
 */
public class Signature extends NTRUSignBase
{
    public static final int SigExportSize = 256; 

    /** Key bits value of the parameter set */
    public byte sigKeyBits;

    /** Parameter set ID of the signature */
    public byte sigKeyLevel;

    /** Key source identifier of the parameter set; only 4 is supported */
    public byte sigKeySource;

    /** Hash algorithm identifier of the parameter set */
    public byte sigHashAlgorithm;

    /** Random byte appended to the message hash when deriving the message representative */
    private byte randByte;
    
    /** The signature polynomial, coefficients mod 128 */ 
    public byte[] Sig;
    
    /**
     * Creates an empty signature for the given parameter set.
     * 
     * @param SecrParamID The parameter set ID.
     * @throws NTRUException If the parameter set is not supported.
     */
    public Signature(byte SecrParamID) throws NTRUException {
        // Only the parameter sets 14, 16, 18 and 20 are accepted; any other ID throws code 51
        // before a field is set.
        byte hashAlgorithm = 0;
        
        switch (SecrParamID) {
        case NTRUConst.NTRU_PARAMSET_EES251SP2:
        case NTRUConst.NTRU_PARAMSET_EES251SP4:
        case NTRUConst.NTRU_PARAMSET_EES251SP6:
        case NTRUConst.NTRU_PARAMSET_EES251SP8:
            hashAlgorithm = NTRUConst.NTRU_HASHALGO(SecrParamID);
            break;
        default:
            throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
        }

        sigKeyBits = NTRUConst.NTRU_SIGN_SIGNATURE;
        sigKeyLevel = SecrParamID;
        sigKeySource = NTRUConst.NTRU_KEYSOURCE_FORMAT_2;
        sigHashAlgorithm = hashAlgorithm;
        
        // 256 minus the 5 header bytes gives 251, one byte per signature coefficient, the same
        // length that importBytes allocates.
        Sig = new byte[SigExportSize - 5];
    }

    /** 
     * Creates an empty signature for the given parameter set.
     * The second argument is not used; the hash algorithm is always 1.
     * 
     * @param SecrParamID The parameter set ID.
     * @param mgfhash_saltbits Not used.
     * @throws NTRUException If the parameter set is not supported.
     */
    public Signature( byte SecrParamID, byte mgfhash_saltbits) throws NTRUException {
        // The hash algorithm is fixed at 1 here, so the check below never throws; the second
        // argument has no effect.
        int hashAlgorithm = NTRUConst.NTRU_SHA1_HASH;
        
        switch (SecrParamID) {
        case NTRUConst.NTRU_PARAMSET_EES251SP2:
        case NTRUConst.NTRU_PARAMSET_EES251SP4:
        case NTRUConst.NTRU_PARAMSET_EES251SP6:
        case NTRUConst.NTRU_PARAMSET_EES251SP8:
            break;
        default:
            throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
        }

        if (hashAlgorithm != NTRUConst.NTRU_SHA1_HASH) {
            throw new NTRUException(NTRUException.NTRU_HASHALG);
        }

        sigKeyBits = NTRUConst.NTRU_SIGN_SIGNATURE;
        sigKeyLevel = SecrParamID;
        sigKeySource = NTRUConst.NTRU_KEYSOURCE_FORMAT_2; 
        sigHashAlgorithm = (byte) hashAlgorithm;

        Sig = new byte[SigExportSize - 5 ];
    }
    
    /**
     * Returns the parameter set of this signature
     * @return The parameter set ID.
     */
    public byte getParameterSet() {
        return sigKeyLevel;
    }

    /**
     * Returns the key strength of this signature
     * @return The parameter set ID.
     */
    public byte getKeyStrength()
    {
        // This returns the same value as getParameterSet.
        return sigKeyLevel;
    }

    /**
     * Returns the hash algorithm of this signature
     * @return The hash algorithm ID.
     */
    public byte getHashAlg()
    {
    	return sigHashAlgorithm;
    };

    /**
     * Returns the size of the object when exported as a byte array
     * @param paramSetID The parameter set to use.
     * @return The mandatory result buffer size when exporting, or 0 for an unknown parameter set.
     */
    public static int exportSize(int paramSetID) {
      return exportSize( paramSetID, false );
    }

    /**
     * Returns the size of the object when exported as a byte array
     * @param paramSetID The parameter set to use.
     * @param unzipTern Passed on to the packing routine.
     * @return The mandatory result buffer size when exporting, or 0 for an unknown parameter set.
     */
    public static int exportSize(int paramSetID, boolean unzipTern) {
      if (paramSetID != NTRUConst.NTRU_PARAMSET_EES251SP2 && paramSetID != NTRUConst.NTRU_PARAMSET_EES251SP4 && paramSetID != NTRUConst.NTRU_PARAMSET_EES251SP6 && paramSetID != NTRUConst.NTRU_PARAMSET_EES251SP8) {
          return 0;
      }

      // Called with null buffers only to obtain the packed length of 251 coefficients mod 128; the
      // 5 adds the header bytes written by export.
      return 5 + NTRUBase.maybePackModQ( null, 0, null, 0, NTRUSign_N, NTRUSign_q, unzipTern );
    }
    
    /**
     * Exports the object using the canonical byte format
     * @return A byte array containing the object in canonical format
     */
    public byte[] export() {
      return export( null, 0, false );
    }

    /**
     * Exports the object using the canonical byte format
     * @param exportArray An existing array which will store the exported object.
     * @param exportOffset The offset at which to store the exported object.
     * @return A byte array containing the object in canonical format
     */
    public byte[] export(byte[] exportArray, int exportOffset) {
      return export( exportArray, exportOffset, false );
    }

    /**
     * Exports the object using the canonical byte format
     * @param exportArray An existing array which will store the exported object.
     * @param exportOffset The offset at which to store the exported object.
     * @param zipTern Passed on to the packing routine.
     * @return A byte array containing the object in canonical format
     */
    public byte[] export(byte[] exportArray, int exportOffset, boolean zipTern ) {
        // Without a caller buffer a new one is sized for this signature's parameter set and the
        // offset is reset to 0. A caller buffer must hold exportSize bytes from exportOffset.
        if (exportArray == null) {
            exportOffset = 0;
            exportArray = new byte[exportSize(sigKeyLevel, zipTern)];
        }

        exportArray[exportOffset++] = sigKeyBits;
        exportArray[exportOffset++] = sigKeyLevel;
        exportArray[exportOffset++] = sigKeySource;
        exportArray[exportOffset++] = sigHashAlgorithm;
        // The random byte is exported because verify needs it to derive the same message
        // representative as sign.
        exportArray[exportOffset++] = randByte;

        NTRUBase.maybePackModQ( exportArray, exportOffset, Sig, 0, NTRUSign_N, NTRUSign_q, zipTern);
       
        return exportArray;
    }

    /**
     * Generate a new Signature object from a byte array.
     * 
     * @param importArray A byte array containing an exported signature.
     * @param importOffset The offset inside <i>importArray</i> where the object is stored.
     * @param importLen The length of the exported object in <i>importArray</i> starting from <i>importOffset</i>.
     */
    public Signature(byte[] importArray, int importOffset, int importLen) throws NTRUException {
      importBytes( importArray, importOffset, importLen, false );
    }

    /**
     * Generate a new Signature object from a byte array.
     * 
     * @param importArray A byte array containing an exported signature.
     * @param importOffset The offset inside <i>importArray</i> where the object is stored.
     * @param importLen The length of the exported object in <i>importArray</i> starting from <i>importOffset</i>.
     * @param unzipTern Passed on to the unpacking routine.
     */
    public Signature(byte[] importArray, int importOffset, int importLen, boolean unzipTern ) throws NTRUException {
      importBytes( importArray, importOffset, importLen, unzipTern );
    }

    private void importBytes(byte[] importArray, int importOffset, int importLen, boolean unzipTern) throws NTRUException {
        if (importArray == null) {
            throw new NTRUException(NTRUException.NTRU_NULLARG);
        }

        // This only checks the header; the exact length is checked once the parameter set is
        // known.
        if (importArray.length < importOffset + importLen || importLen < 5) {
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        }

        sigKeyBits = importArray[importOffset++];
        sigKeyLevel = importArray[importOffset++];
        sigKeySource = importArray[importOffset++];
        sigHashAlgorithm = importArray[importOffset++];
        randByte = importArray[importOffset++];
        
        // sanity check
        if (sigKeySource != NTRUConst.NTRU_KEYSOURCE_FORMAT_2) {
            throw new NTRUException(NTRUException.NTRU_BADVERSION);
        } else {
            switch (sigKeyLevel) {
            case NTRUConst.NTRU_PARAMSET_EES251SP2:
            case NTRUConst.NTRU_PARAMSET_EES251SP4:
            case NTRUConst.NTRU_PARAMSET_EES251SP6:
            case NTRUConst.NTRU_PARAMSET_EES251SP8:
        	    break;
            default:
                throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
            }
        }

        if (sigHashAlgorithm != NTRUConst.NTRU_SHA1_HASH) {
            throw new NTRUException(NTRUException.NTRU_HASHALG);
        }

        // The expected length depends on the parameter set and on unzipTern, so it can only be
        // checked after the header has been read.
        if (importLen != exportSize( sigKeyLevel, unzipTern )) {
            throw new NTRUException(NTRUException.NTRU_BADLENGTH);
        }

        Sig = new byte[NTRUSign_N];
        NTRUBase.maybeUnpackModQ(Sig, 0, importArray, importOffset, NTRUSign_N, NTRUSign_q, unzipTern);
        }

    /**
     * NTRU signature scheme / Sign a message digest.
     * The result is stored in <code>Sig</code>; new random bytes are drawn until the norm
     * of the signature is small enough.
     * 
     * @param ctx NTRU context providing temporary storage, the random number generator and the MGF.
     * @param pubkPriv The signing keys.
     * @param mDigest The digest of the message to sign.
     * @return 0 on success, 34 for keys without their private part.
     */
    public int sign(Context ctx, SgnKeys pubkPriv, MessageDigest mDigest)
    {
        if (pubkPriv.privateKeyf == null)
            return NTRUException.NTRU_SGNPRVKEYPTR;
        // 44 is returned if the loop ends without a signature being accepted; the exit below sets
        // 0.
        int retVal = NTRUException.NTRU_SIGNFAIL1; //return value
        int[] offsetHolder = new int[1];    // Holder for offset
        // Temporary storage is taken as a stack; the marks taken here are returned at the end,
        // short storage first, so every buffer below is released together.
        int tmpStorageMark = ctx.getTmpStorageMark();
        byte[] prod = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetProd = offsetHolder[0];
        byte[] fp = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetFp = offsetHolder[0];
        byte[] tempBT = ctx.getTmpStorage(offsetHolder, 39);
        int offsetTempBT = offsetHolder[0];
        byte[] m = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetM = offsetHolder[0];
        byte[] sp0 = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetSp0 = offsetHolder[0];
        byte[] sp1 = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetSp1 = offsetHolder[0];
        byte[] sp2 = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetSp2 = offsetHolder[0];
        int tmpShortStorageMark = ctx.getTmpShortStorageMark();
        short[] sq0 = ctx.getTmpShortStorage(offsetHolder, NTRUSign_N);
        int offsetSq0 = offsetHolder[0];
        // x and y halves share one buffer
        byte[] xy = ctx.getTmpStorage(offsetHolder, NTRUSign_2N);
        int offsetX = offsetHolder[0];
        // y uses the upper 251 bytes of the 502 byte buffer, directly after x.
        int offsetY = offsetX + NTRUSign_N;
        boolean verifySig = false;
        
        // The random byte goes into the representative m and is kept in randByte, so it is
        // exported with the signature.
        randByte = ctx.getRandomNumber().getRandChar();
        byte[] h = mDigest.export(null, 0);
                
        while (!verifySig) {
            // The first 4 bytes of the exported digest are skipped and the remainder seeds the MGF
            // with randByte. With product form, m is written as 13 blocks of 3 indices in tempBT.
            getValidm(ctx, pubkPriv.compositeM(), h, 4, (short) (h.length - 4), randByte, m, offsetM, tempBT, offsetTempBT, 
                	NTRUSign_m_num_groups, NTRUSign_m_num_elements);

            // x = -round(m * F / q)
            calculateX(ctx, pubkPriv, sq0, offsetSq0, m, offsetM, tempBT, offsetTempBT);
            // Adding 64 and shifting right by 7 divides by 128 rounding to nearest, for example
            // (200 + 64) >> 7 = 2; the negation gives x = -round(m*F/q).
            for (int i = 0; i < NTRUSign_N; i++)
                xy[i + offsetX] = NTRUBase.MOD128((byte) ((short) (-sq0[i + offsetSq0] + NTRUSign_q_div_2) >> NTRUSign_q_bits));

            // y = round(m * f / q)
            calculateY(ctx, pubkPriv, sq0, offsetSq0, m, offsetM, tempBT, offsetTempBT);
            for (int i = 0; i < NTRUSign_N; i++)
                xy[i + offsetY] = NTRUBase.MOD128((byte) ((short) (sq0[i + offsetSq0] + NTRUSign_q_div_2) >> NTRUSign_q_bits));

            // With perturbations the f1 keys are used, otherwise f and F; both terms are summed
            // into Sig below.
            if (pubkPriv.usePerturbations())
                NTRUSignBase.NTRU_convolutionbinaryCBC(Sig, 0, pubkPriv.privateKeyf1, 0, xy, offsetX, NTRUSign_N, 0);
            else
                NTRUSignBase.NTRU_convolutionbinaryCBC(Sig, 0, pubkPriv.privateKeyf, 0, xy, offsetX, NTRUSign_N, 0);

            if (pubkPriv.usePerturbations())
                NTRUSignBase.NTRU_convolutionbinaryCBC(fp, offsetFp, pubkPriv.privateKeyf1prime, 0, xy, offsetY, NTRUSign_N, 0);
            else
                NTRUBase.convolutionqqq(ctx, fp, offsetFp, pubkPriv.privateKeyF, 0, xy, offsetY, NTRUSign_N, 127, 256, 3);

            // Masking with 0x7f reduces the sum mod 128 after both bytes are read as unsigned.
            for (int i = 0; i < NTRUSign_N; i++)
                Sig[i] = (byte) (NTRUBase.BYTE2USHORT(fp[i + offsetFp]) + NTRUBase.BYTE2USHORT(Sig[i]) & 0x7f);

            if (pubkPriv.usePerturbations()) {
                // second round with the perturbation key
                NTRUBase.convolutionqqq(ctx, prod, offsetProd, pubkPriv.privateKeyh1minush, 0, Sig, 0, NTRUSign_N, 127, 256, 3);
                NTRUSignBase.NTRU_convolutionbinarySBC(sq0, offsetSq0, pubkPriv.privateKeyfprime, 0, prod, offsetProd, NTRUSign_N, 2);
                for (int i = 0; i < NTRUSign_N; i++)
                    sp0[i + offsetSp0] = NTRUBase.MOD128((byte) ((short) (-sq0[i + offsetSq0] + NTRUSign_q_div_2) >> NTRUSign_q_bits));

                NTRUSignBase.NTRU_convolutionbinarySBC(sq0, offsetSq0, pubkPriv.privateKeyf, 0, prod, offsetProd, NTRUSign_N, 2);
                for (int i = 0; i < NTRUSign_N; i++)
                    sp1[i + offsetSp1] = NTRUBase.MOD128((byte) ((short) (sq0[i + offsetSq0] + NTRUSign_q_div_2) >> NTRUSign_q_bits));

                NTRUSignBase.NTRU_convolutionbinaryCBC(sp2, offsetSp2, pubkPriv.privateKeyf, 0, sp0, offsetSp0, NTRUSign_N, 0);
                NTRUSignBase.NTRU_convolutionbinaryCBC(fp, offsetFp, pubkPriv.privateKeyfprime, 0, sp1, offsetSp1, NTRUSign_N, 0);
                for (int i = 0; i < NTRUSign_N; i++)
                    Sig[i] = (byte) NTRUBase.MOD128((short) (NTRUBase.BYTE2USHORT(Sig[i])
                            + NTRUBase.BYTE2USHORT(sp2[i + offsetSp2]) + NTRUBase.BYTE2USHORT(fp[i + offsetFp])));
            }

            // t = m - Sig * h, as in verify
            NTRUBase.convolutionqqq(ctx, sp2, offsetSp2, pubkPriv.publicKeyh, 0, Sig, 0, NTRUSign_N, 127, 256, 3);
            // With product form m so far holds no coefficients, only indices in tempBT; they are
            // expanded into m here before being subtracted.
            if (pubkPriv.compositeM())
                ExpandProdModq(ctx, tempBT, offsetTempBT, m, offsetM, NTRUSign_m_num_groups, NTRUSign_m_num_elements, (byte) 0);
            for (int i = 0; i < NTRUSign_N; i++)
                sp2[i + offsetSp2] = (byte) NTRUBase.MOD128((short) (NTRUBase.BYTE2USHORT(m[offsetM + i])
                        - NTRUBase.BYTE2USHORT(sp2[offsetSp2 + i])));

            // A copy of Sig and t are recentred, as verify does, so Sig is exported unshifted and
            // sign accepts exactly the norms that verify accepts.
            NTRUConst.memMoveOffset(fp, offsetFp, Sig, 0, NTRUSign_N);
            centermodq(fp, offsetFp);
            centermodq(sp2, offsetSp2);
            if (NTRU_NormCalculation(NTRUSign_N, fp, offsetFp, sp2, offsetSp2) <= NTRUSign_SigNormBound2) {
                verifySig = true;
                retVal = NTRUException.NTRU_OK;
                continue;
            }
            // norm too large: retry with a fresh random byte
            randByte = ctx.getRandomNumber().getRandChar();
        }
        
        ctx.returnTmpShortStorage(tmpShortStorageMark);
        ctx.returnTmpStorage(tmpStorageMark);
        return retVal;
    }
    
 
    /**
     * NTRU signature scheme / Verify the signature against a message digest.
     * 
     * @throws NTRUException If the norm of the signature is too large.
    */
    public void verify(Context ctx, SgnKeys pubk, MessageDigest mDigest) throws NTRUException
    {
        int[] offsetHolder = new int[1];    // Holder for offset
        int tmpStorageMark = ctx.getTmpStorageMark();
        byte[] prod = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetProd = offsetHolder[0];
        byte[] m = ctx.getTmpStorage(offsetHolder, NTRUSign_N);
        int offsetM = offsetHolder[0];
        int norm;

        // The exported digest is read with the same 4 byte skip as in sign, so both sides derive
        // the same m for the stored randByte.
        byte[] h = mDigest.export();

        // prod first holds the product form indices of m
        getValidm( ctx, pubk.compositeM(), h, 4, (short) (h.length - 4), randByte, m, offsetM, prod, offsetProd, 
        		NTRUSign_m_num_groups, NTRUSign_m_num_elements );
        // With product form the indices in prod are expanded into m before prod is reused for the
        // product below.
        if (pubk.compositeM()) {
        	ExpandProdModq(ctx, prod, offsetProd, m, offsetM, NTRUSign_m_num_groups, NTRUSign_m_num_elements, (byte) 0);
        }

        // m - Sig * h
        NTRUBase.convolutionqqq(ctx, prod, offsetProd, pubk.publicKeyh, 0, Sig, 0, NTRUSign_N, 127, 256, 3);
        for (int i = 0; i < NTRUSign_N; i++)
        	m[offsetM + i] = NTRUBase.MOD128((byte) (m[offsetM + i] - prod[offsetProd + i]));

        // prod is overwritten with Sig so the two polynomials can be recentred without changing
        // the signature itself.
        NTRUConst.memMoveOffset(prod, offsetProd, Sig, 0, NTRUSign_N);

        /* Calculate the norm */
        centermodq(prod, offsetProd);
        centermodq(m, offsetM);
        norm = NTRU_NormCalculation(NTRUSign_N, prod, offsetProd, m, offsetM);

        // Storage is returned before the norm is checked, so it is released even when the
        // exception is thrown.
        ctx.returnTmpStorage(tmpStorageMark);
        if (norm > NTRUSign_SigNormBound2) throw new NTRUException(NTRUException.NTRU_VERIFYFAIL); 
     
    }      
    
    /**
     * NTRU signature scheme / Derive the message representative from the hash and the random byte.
     * 
     * Without product form, 251 coefficients mod 128 are written to <code>m</code>;
     * with product form, <code>numBlocks</code> blocks of <code>blockLen</code> indices are
     * written to <code>tempBT</code>, each block starting with 0.
    */
    protected static void getValidm(Context ctx, boolean compositeM, byte[] im, int offset_im, short imLen, byte randbyte, byte[] m, int offset_m, 
        	byte[] tempBT, int offset_temp, byte numBlocks, byte blockLen )
    {
    	int tempStorageMark = ctx.getTmpStorageMark();
        int[] offsetHolder = new int[1];    // Holder for offset
    	// Five extra bytes are reserved, but only one, the random byte at the end, is used; the
    	// MGF is seeded with imLen + 1 bytes.
    	byte[] seed = ctx.getTmpStorage(offsetHolder, imLen+5);
    	int offsetSeed = offsetHolder[0];
        
        NTRUConst.memMoveOffset(seed, offsetSeed, im, offset_im, imLen);
        seed[offsetSeed + imLen] = randbyte;
    	try {
    		// Exceptions from MGF setup are ignored, and m is then taken from the MGF without a
    		// check.
    		ctx.mgf.initMGF(seed, offsetSeed, imLen + 1, null, 0, 0, false, NTRUConst.NTRU_SHA1_HASH);
    	}
    	catch(NTRUException e) { // ignored
    	}
        
        if (!compositeM) {
            // Masking with 127 keeps each coefficient in 0 to 127, so m is already reduced mod
            // 128.
            for (int k=0; k<NTRUSign_N; k++)
            	m[offset_m+k] = (byte) (ctx.mgf.getChar() & 127); 
         }
         else {
        	int k = 0;
        	for (int i=0; i<numBlocks; i++) {
        		// Each block starts with an index of 0, and blockLen minus 1 indices from getShort
        		// with 251 follow it; 13 blocks of 3 take 39 bytes, matching the tempBT size in
        		// sign.
        		tempBT[offset_temp+k] = 0;
        		k++;
        		int end = k + blockLen - 1;
        		for (; k < end; k++)
        			tempBT[offset_temp+k] = (byte) (ctx.mgf.getShort(NTRUSign_N));
        	}
        }
     	// The MGF is cleared before returning, so the next call starts from a fresh seed.
     	ctx.mgf.clearMGF();    
     	ctx.returnTmpStorage(tempStorageMark);
    }

    /**
     * Product form convolution: multiplies <code>a</code> by the first factor given as index list,
     * then the result by the remaining factors, cyclically with length 251.
     */
    public static void NTRU_convolutionprodSCC(Context ctx, short[] outbuf, int offset_outbuf, byte[] a, int offset_a,
            byte[] indices, int offset_indices, int numFactors, int factorWeight)
    {
        int tmpShortStorageMark = ctx.getTmpShortStorageMark();
        int[] offsetHolder = new int[1];    // Holder for offset
        // The product is built in 502 shorts without reduction; an index up to 250 plus 251
        // coefficients ends at 501, so indices must be below 251.
        short[] tmp = ctx.getTmpShortStorage(offsetHolder, NTRUSign_2N);
        int offsetTmp = offsetHolder[0];

        NTRUConst.memClrOffset(tmp, offsetTmp, NTRUSign_2N);
        for (int k = 0; k < factorWeight; k++) {
            // Indices are read as unsigned bytes, so values 128 to 250 are usable.
            int dst = offsetTmp + NTRUBase.BYTE2USHORT(indices[k + offset_indices]);
            int end = dst + NTRUSign_N;
            int src = offset_a;
            while (dst < end) {
                tmp[dst] += a[src];
                dst++;
                src++;
            }
        }
        int out = offset_outbuf;
        int outEnd = offset_outbuf + NTRUSign_N;
        int lo = offsetTmp;
        int hi = offsetTmp + NTRUSign_N;
        // Adding the upper half onto the lower half reduces mod X^251 - 1, for example position
        // 260 folds onto position 9.
        while (out < outEnd) {
            outbuf[out] = (short) (tmp[lo] + tmp[hi]);
            out++;
            lo++;
            hi++;
        }

        int next = offset_indices + factorWeight;
        int factor = 1;
        // Each further factor multiplies the previous result in outbuf by the next block of
        // factorWeight indices.
        while (factor < numFactors) {
            NTRUConst.memClrOffset(tmp, offsetTmp, NTRUSign_2N);
            int blockEnd = next + factorWeight;
            for (int idx = next; idx < blockEnd; idx++) {
                int dst = NTRUBase.BYTE2USHORT(indices[idx]) + offsetTmp;
                int end = dst + NTRUSign_N;
                int src = offset_outbuf;
                while (dst < end) {
                    tmp[dst] += outbuf[src];
                    dst++;
                    src++;
                }
            }
            out = offset_outbuf;
            outEnd = offset_outbuf + NTRUSign_N;
            lo = offsetTmp;
            hi = offsetTmp + NTRUSign_N;
            while (out < outEnd) {
                outbuf[out] = (short) (tmp[lo] + tmp[hi]);
                out++;
                lo++;
                hi++;
            }
            factor++;
            next += factorWeight;
        }
        ctx.returnTmpShortStorage(tmpShortStorageMark);
    }

    /**
     * Product form convolution like {@link #NTRU_convolutionprodSCC}, with <code>a</code> given as bit array.
     */
    public static void NTRU_convolutionprodSBC(Context ctx, short[] outbuf, int offset_outbuf, byte[] a, int offset_a,
            byte[] indices, int offset_indices, int numFactors, int factorWeight)
    {
        int tmpShortStorageMark = ctx.getTmpShortStorageMark();
        int[] offsetHolder = new int[1];    // Holder for offset
        short[] tmp = ctx.getTmpShortStorage(offsetHolder, NTRUSign_2N);
        int offsetTmp = offsetHolder[0];

        NTRUConst.memClrOffset(tmp, offsetTmp, NTRUSign_2N);
        for (int k = 0; k < factorWeight; k++) {
            int dst = offsetTmp + NTRUBase.BYTE2USHORT(indices[k + offset_indices]);
            for (int j = 0; j < NTRUSign_N; j++) {
                // Here a is a bit array; each set bit adds 1 at its shifted position instead of a
                // coefficient.
                if (NTRUBase.BITCHAR(a, offset_a, j) == 1) {
                    tmp[dst + j]++;
                }
            }
        }
        int out = offset_outbuf;
        int outEnd = offset_outbuf + NTRUSign_N;
        int lo = offsetTmp;
        int hi = offsetTmp + NTRUSign_N;
        while (out < outEnd) {
            outbuf[out] = (short) (tmp[lo] + tmp[hi]);
            out++;
            lo++;
            hi++;
        }

        int next = offset_indices + factorWeight;
        int factor = 1;
        while (factor < numFactors) {
            NTRUConst.memClrOffset(tmp, offsetTmp, NTRUSign_2N);
            int blockEnd = next + factorWeight;
            for (int idx = next; idx < blockEnd; idx++) {
                int dst = NTRUBase.BYTE2USHORT(indices[idx]) + offsetTmp;
                int end = dst + NTRUSign_N;
                int src = offset_outbuf;
                while (dst < end) {
                    tmp[dst] += outbuf[src];
                    dst++;
                    src++;
                }
            }
            out = offset_outbuf;
            outEnd = offset_outbuf + NTRUSign_N;
            lo = offsetTmp;
            hi = offsetTmp + NTRUSign_N;
            while (out < outEnd) {
                outbuf[out] = (short) (tmp[lo] + tmp[hi]);
                out++;
                lo++;
                hi++;
            }
            factor++;
            next += factorWeight;
        }
        ctx.returnTmpShortStorage(tmpShortStorageMark);
    }

    /**
     * Expands a product form polynomial given as index lists into its coefficients.
     * A <code>reduceFlag</code> of 0 reduces the result mod 128.
     */
    public static void ExpandProdModq(Context ctx, byte[] indices, int offset_indices, byte[] outbuf, int offset_outbuf,
            int numFactors, int factorWeight, byte reduceFlag)
    {
        int tmpStorageMark = ctx.getTmpStorageMark();
        int[] offsetHolder = new int[1];    // Holder for offset
        byte[] tmp = ctx.getTmpStorage(offsetHolder, NTRUSign_2N);
        int offsetTmp = offsetHolder[0];

        NTRUConst.memClrOffset(outbuf, offset_outbuf, NTRUSign_N);
        for (int k = 0; k < factorWeight; k++) {
            // The first factor sets a coefficient to 1 per index; a duplicate index counts twice.
            outbuf[offset_outbuf + NTRUBase.BYTE2USHORT(indices[k + offset_indices])]++;
        }

        int next = offset_indices + factorWeight;
        int factor = 1;
        while (factor < numFactors) {
            NTRUConst.memClrOffset(tmp, offsetTmp, NTRUSign_2N);
            int blockEnd = next + factorWeight;
            for (int idx = next; idx < blockEnd; idx++) {
                int dst = NTRUBase.BYTE2USHORT(indices[idx]) + offsetTmp;
                int end = dst + NTRUSign_N;
                int src = offset_outbuf;
                while (dst < end) {
                    tmp[dst] += outbuf[src];
                    dst++;
                    src++;
                }
            }
            int out = offset_outbuf;
            int outEnd = offset_outbuf + NTRUSign_N;
            int lo = offsetTmp;
            int hi = offsetTmp + NTRUSign_N;
            while (out < outEnd) {
                // Byte sums wrap mod 256, which keeps values correct mod 128 since 256 is a
                // multiple of 128.
                outbuf[out] = (byte) (tmp[lo] + tmp[hi]);
                out++;
                lo++;
                hi++;
            }
            factor++;
            next += factorWeight;
        }

        // Any other flag leaves the result mod 256 in bytes, not reduced mod 128.
        if (reduceFlag == 0) {
            int outEnd = offset_outbuf + NTRUSign_N;
            for (int j = offset_outbuf; j < outEnd; j++) {
                outbuf[j] = NTRUBase.MOD128(outbuf[j]);
            }
        }
        ctx.returnTmpStorage(tmpStorageMark);
    }
    
    /* 
     * Full convolution c = a*b mod X^N-1; a <code>modq</code> of 0 reduces the result mod 128.
     */
    private void NTRU_convolutionfullSCC(Context ctx, short[] outbuf, int offset_outbuf, byte[] a, int offset_a, byte[] b, int offset_b, 
        	short numCoeffs, byte modq ) 
    {
        int k, j;

        NTRUConst.memClrOffset(outbuf, offset_outbuf, numCoeffs);

    	// For each k the sum runs over j up to k directly, then wraps the remaining terms around
    	// via b at numCoeffs + k - j, giving the product mod X^N - 1.
    	for (k=0; k < numCoeffs; k++) {
        	for (j=0; j <= k; j++)
        		outbuf[k+offset_outbuf] += a[offset_a+j]*b[offset_b+k-j];
           /* wrap-around part */
        	for (; j < numCoeffs; j++)
        		outbuf[k+offset_outbuf] += a[offset_a+j]*b[offset_b+numCoeffs+k-j];
        }
      
    	// Only a modq of 0 reduces; sign passes 2, so the result stays unreduced for the rounding
    	// step.
    	if (modq == 0) 
    		for (k=0; k < numCoeffs; k++) {
    			outbuf[k+offset_outbuf] = NTRUBase.MOD128(outbuf[k+offset_outbuf]);
    		}
    	return;
    }
    
    private void calculateX(Context ctx, SgnKeys pubkPriv, short[] sq0, int offset_sq0, byte[] M, int offset_M, byte[] indices, int offset_indices) {
    	
    	// The private key layout decides the routine: product form uses the index list indices, and
    	// with perturbations f1 prime is a bit array.
    	if(pubkPriv.compositeM()) {
    		if(pubkPriv.usePerturbations()) {
    			NTRU_convolutionprodSBC(ctx, sq0, offset_sq0, pubkPriv.privateKeyf1prime, 0, indices, offset_indices, NTRUSign_m_num_groups, NTRUSign_m_num_elements);
    		}
    		else {
    			NTRU_convolutionprodSCC( ctx, 
        				sq0, offset_sq0, 
        				pubkPriv.privateKeyF, 0,
        				indices, offset_indices,
        				NTRUSign_m_num_groups, NTRUSign_m_num_elements );
    		}
    	}
    	else {
    		if(pubkPriv.usePerturbations()) {
    			NTRUSignBase.NTRU_convolutionbinarySBC(sq0, offset_sq0, pubkPriv.privateKeyf1prime, 0, M, offset_M, NTRUSign_N, 2); 
    		}
    		else {
    			NTRU_convolutionfullSCC( ctx, sq0, offset_sq0, 
    					pubkPriv.privateKeyF, 0, M, offset_M, NTRUSign_N, (byte) 2);
    		}
    	}
    }

    private void calculateY(Context ctx, SgnKeys pubkPriv, short[] tempShort, int offset_tempShort, byte[] M, int offset_M, byte[] indices, int offset_indices) {
    	
		byte[] f2 = pubkPriv.usePerturbations() ? pubkPriv.privateKeyf1 : pubkPriv.privateKeyf;
		
    	if(pubkPriv.compositeM()) {
			NTRU_convolutionprodSBC(ctx, tempShort, offset_tempShort, f2, 0, indices, offset_indices, NTRUSign_m_num_groups, NTRUSign_m_num_elements);			
		}
		else {
			NTRUSignBase.NTRU_convolutionbinarySBC(tempShort, offset_tempShort, f2, 0, M, offset_M, NTRUSign_N, 2);
		}
    }   
    
    /*
     * Shifts the coefficients mod 128 so that the longest run of unused
     * residues ends at the top of the range.
     */
    private static void centermodq (byte[] a, int offset_a)
    {
        // 16 bytes give one bit for each of the 128 residues mod 128.
        byte[] used = new byte[16];    // bit set of the residues present
        byte maxGapLen = 0;
        byte shift = 0;

        NTRUConst.memClrOffset(used, 0, 16);
        for (int j = 0; j < NTRUSign_N; j++) {
            NTRUBase.SETBITUCHR(used, 0, a[j + offset_a]);
        }

        // find the first residue present
        int k;
        // The set is shifted right one bit at a time, carrying across bytes, until the lowest
        // residue present is found. If none is present, k ends at 128.
        for (k = 0; k < 128 && (used[0] & 1) != 1; k++) {
            used[0] >>= 1;
            used[0] &= 0x7f;
            for (int j = 1; j < 16; j++) {
                if ((used[j] & 1) == 1) {
                    used[j - 1] |= 0x80;
                }
                used[j] >>= 1;
                used[j] &= 0x7f;
            }
        }
        byte first = (byte) k;
        byte last = (byte) k;
        k++;

        // find the largest gap between residues present
        for (; k < 128; k++) {
            used[0] >>= 1;
            used[0] &= 0x7f;
            for (int j = 1; j < 16; j++) {
                if ((used[j] & 1) == 1) {
                    used[j - 1] |= 0x80;
                }
                used[j] >>= 1;
                used[j] &= 0x7f;
            }
            if ((used[0] & 1) == 1) {
                // The gap is measured between consecutive residues present, and shift records the
                // residue that ends the largest gap.
                byte potGapLen = (byte) (k - last);
                if (potGapLen > maxGapLen) {
                    maxGapLen = potGapLen;
                    shift = (byte) k;
                }
                last = (byte) k;
            }
        }

        // gap wrapping around from the last to the first residue
        byte wrapGapLen = (byte) (128 - last + first);
        if (wrapGapLen > maxGapLen) {
            maxGapLen = wrapGapLen;
            shift = first;
        }

        int end = offset_a + NTRUSign_N;
        for (int j = offset_a; j < end; j++) {
            // Subtracting shift makes the residue after the largest empty gap become 0, so all
            // values lie in one compact run starting at 0.
            a[j] = NTRUBase.MOD128((byte) (a[j] - shift));
        }
    }
    
    private static int NTRU_NormCalculation(int N_LENGTH, byte[] R, int offsetR, byte[] Sig, int offsetSig)
    {
        int retVal = 0;
        int sumR = 0;
        int sumSig = 0;
        int sumR2Sig2 = 0;
        int i;

        // After centermodq each value is 0 to 127, so the sum of squares is at most 502 * 16129 =
        // 8096758, and times 251 is 2032286258, which fits in an int.
        for (i=N_LENGTH+offsetR; offsetR < i; )
        {
        	sumR+= R[offsetR];
            sumSig+=Sig[offsetSig]; 
            sumR2Sig2+=R[offsetR] * R[offsetR];
            sumR2Sig2+=Sig[offsetSig]*Sig[offsetSig];
            offsetR++;
            offsetSig++;
        }

        // N times the sum of squares minus the squared sums equals N times the spread about each
        // mean, so the constant shift from centermodq does not change the result.
        retVal=sumR2Sig2*N_LENGTH;

        retVal-=sumR*sumR;
        
        retVal-=sumSig*sumSig;
        
        return retVal;
    }
    
}
