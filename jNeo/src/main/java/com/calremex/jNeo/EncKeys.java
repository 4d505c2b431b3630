/*
 * Manages one NTRU encryption keypair for a fixed table of parameter sets: it generates keys from
 * a random or seeded generator, imports and exports them behind a four-byte header, and encrypts
 * or decrypts single blocks. Key generation, encryption and decryption branch on mKP.Q: the value
 * 239 selects the ...239 methods, which reduce with % and a table of inverses, while other sets
 * use the Legacy methods, which reduce with the MOD_Q_FACT mask. Decryption recovers the padded
 * block, regenerates the blinding polynomial r from it through the mask generator and re-encrypts,
 * returning data only when the result matches the received ciphertext. Methods that take scratch
 * space from the Context record its marks on entry and return to them before a normal return.
 */
package com.calremex.jNeo;

public class EncKeys extends NTRUBase
{
	/**
	 * Prefix bytes that MtoS2 copies to the front of the seed it builds for the mask generator; of
	 * the sets below only EES251EP4Params receives an OID, the others pass null.
	 */
	private static final byte[]	OID = new byte[] { 0, 1, 4 };

	/**
	 * Parameter set returned for NTRU_PARAMSET_EES251EP4; unlike the three below it passes
	 * POLY_FORM_PACKED_BIN where they pass POLY_FORM_COMPOSITE, and it is the only one given OID.
	 * The positional arguments are consumed by KeyParams, so their meaning is fixed there.
	 */
	private static KeyParams EES251EP4Params = new KeyParams(251, 239, 72, KeyParams.POLY_FORM_PACKED_BIN, 0, 0, 72,
			KeyParams.POLY_FORM_PACKED_BIN, 0, 0, 72, 145, 150, 10368, 0, 0,
			256, 3, 16, 32, 16, 0, 7, 10, 20, 10, OID, 0, 0, 0, 20, NTRUConst.NTRU_SHA1_HASH);

	/**
	 * Sets for the three NTRU_KEYSTRENGTH_* identifiers. Those identifiers also steer getValidr
	 * and, at 503, the extra byte clearing in the legacy encrypt and decrypt paths, so remapping a
	 * strength changes more than these arguments.
	 */
	private static KeyParams n251Params = new KeyParams(251, 128, 72, KeyParams.POLY_FORM_COMPOSITE, 8, 8, 8,
			KeyParams.POLY_FORM_COMPOSITE, 8, 8, 8, 217, 105, 15552, 11, 10, 256, 3,
			16, 32, 16, 127, 7, 10, 20, 0, null, 32, 21, 20, 0, NTRUConst.NTRU_SHA1_HASH);

	private static KeyParams n347Params = new KeyParams(347, 256, 173, KeyParams.POLY_FORM_COMPOSITE, 10, 11, 10,
			KeyParams.POLY_FORM_COMPOSITE, 10, 11, 10, 361, 217, 62280, 15, 14,
			352, 3, 22, 44, 22, 255, 7, 14, 30, 0, null, 44, 29, 28, 0, NTRUConst.NTRU_SHA256_HASH);

	private static KeyParams n503Params = new KeyParams(503, 256, 251, KeyParams.POLY_FORM_COMPOSITE, 12, 13, 12,
			KeyParams.POLY_FORM_COMPOSITE, 12, 13, 13, 505, 73, 127257, 21, 21,
			512, 5, 32, 64, 32, 255, 127, 20, 44, 0, null, 64, 42, 41, 0, NTRUConst.NTRU_SHA512_HASH);

	/**
	 * Fixed export sizes computed once from n251Params: four header bytes plus N bytes, and DF
	 * more for the private key. They do not follow the chosen set or the truncation flag;
	 * pubKeyExportSize and privKeyExportSize compute the size actually written for a given set.
	 */
	public static int PubKeyExportSize = n251Params.N + 4;
	public static int PrivKeyExportSize = n251Params.N + n251Params.DF + 4;

	/**
	 * Parameter set looked up in each constructor; later size, form and modulus decisions read it,
	 * so it must be non-null before any other member runs.
	 */
	private KeyParams mKP;
	private byte publicKeyBits;
	/**
	 * The level bytes store the parameter-set identifier itself (initKeys copies paramSet in,
	 * import reads it from header byte 1), which is why getKeyStrength and getParameterSet return
	 * the same value and why size lookups pass a level as a paramSet.
	 */
	private byte publicKeyLevel;
	private byte publicKeySource;
	private byte publicKeyHashAlg;
	private byte privateKeyBits;
	private byte privateKeyLevel;
	private byte privateKeySource;
	private byte privateKeyHashAlg;
	/**
	 * Private polynomial in one of two layouts chosen by mKP.F_FORM: DF index shorts for composite
	 * sets, or bits packed into shorts for packed-binary sets (UINTS_PER_POLY shorts when
	 * generated, BYTES_PER_POLY / 2 when imported). It stays null after importing only a public
	 * key, which blockDecrypt rejects.
	 */
	protected short[] privateKeyF;
	/**
	 * Public polynomial h, N bytes, one per coefficient; bytes are read unsigned through
	 * BYTE2USHORT or & 0xff wherever arithmetic needs values 0..Q-1.
	 */
	protected byte[] publicKeyH;

	// Multiplicative inverses modulo 239, indexed by value (entry 0 is unused)
	private static final byte[] inverseMod239 = new byte[] {
		0, 1, 120, 80, 60, 48, 40, -51, 30, -70,
		24, 87, 20, 92, -34, 16, 15, -31, 93, -105,
		12, -108, -93, 52, 10, -103, 46, 62, 111, 33,
		8, 54, 127, 29, -24, 41, -90, 84, -61, -66,
		6, 35, 74, -67, -55, 85, 26, -78, 5, -56,
		-60, 75, 23, -26, 31, 113, -81, -126, -120, -98,
		4, -64, 27, -127, -73, 114, -122, -124, 116, 97,
		-116, 101, 83, -53, 42, 51, -39, -107, 95, 118,
		3, -76, -119, 72, 37, 45, -42, 11, -36, 94,
		-94, -38, 13, 18, 89, 78, 122, 69, 100, -87,
		98, 71, -99, -75, -125, -83, 115, -84, -121, -74,
		-80, 28, -49, 55, 65, 106, 68, -113, 79, -19,
		2, -96, 96, -85, -123, -82, -72, 32, -45, 63,
		57, 104, 67, 124, 66, 108, 58, 82, -88, -115,
		70, -117, -86, 117, -95, -106, -35, -30, 21, 77,
		-111, 19, -28, 25, -62, -54, -89, 102, 59, -20,
		121, -112, 90, 22, -68, -59, 36, -100, -118, 99,
		-114, 123, 107, 105, 125, 56, 110, -44, 47, -21,
		81, 103, 109, 64, 126, -48, 9, -40, -92, 43,
		39, -22, 61, -43, -102, 38, 50, -91, -52, -23,
		49, 44, -101, 73, -58, 7, -46, 112, -71, -25,
		-50, -128, -79, -63, 86, -27, -69, 76, 91, -29,
		88, -110, 14, -32, -33, 17, -109, -37, -104, -41,
		53, -47, 34, -57, -65, -77, -97, 119, -18
	};

	/**
	 * Maps an identifier to its shared static KeyParams; any other value gives null, which the
	 * size helpers turn into 0 and the constructors into NTRU_BADKEYSTRENGTH.
	 */
	protected static KeyParams getKeyParams(byte paramSet)
	{
		if (paramSet == NTRUConst.NTRU_PARAMSET_EES251EP4)
			return EES251EP4Params;
		else if (paramSet == NTRUConst.NTRU_KEYSTRENGTH_251)
			return n251Params;
		else if (paramSet == NTRUConst.NTRU_KEYSTRENGTH_347)
			return n347Params;
		else if (paramSet == NTRUConst.NTRU_KEYSTRENGTH_503)
			return n503Params;

		return null;
	}

	public static int privKeyExportSize(byte paramSet)
	{
		return privKeyExportSize(paramSet, false);
	}

	/**
	 * Private export length is the public export length (header plus packed h) plus the bytes for
	 * F. Composite F stores DF indices, one byte each when N < 256 because every index then fits a
	 * byte, two bytes each otherwise; packed F stores BYTES_PER_POLY bytes. Example: a composite
	 * set with N = 347 and DF = d adds 2d bytes. Returns 0 for an unknown set or an F form that is
	 * neither.
	 */
	public static int privKeyExportSize(byte paramSet, boolean useHTrunc)
	{
		KeyParams KP = getKeyParams(paramSet);
		if (KP == null)
			return 0;
		int cbExport = pubKeyExportSize(paramSet, useHTrunc);
		if (KP.F_FORM == KeyParams.POLY_FORM_COMPOSITE)
		{
			if (KP.N < 256)
				cbExport += KP.DF;
			else
				cbExport += 2 * KP.DF;
		}
		else if (KP.F_FORM == KeyParams.POLY_FORM_PACKED_BIN)
		{
			cbExport += KP.BYTES_PER_POLY;
		}
		else
			return 0;
		return cbExport;
	}

	public static int pubKeyExportSize(byte paramSet)
	{
		return pubKeyExportSize(paramSet, false);
	}

	public static int pubKeyExportSize(byte paramSet, boolean useHTrunc)
	{
		KeyParams KP = getKeyParams(paramSet);
		if (KP == null)
			return 0;
		// maybePackModQ is called with null buffers and only its returned length is used, giving
		// the packed size of N coefficients for the chosen truncation; the 4 covers the bits,
		// level, source and hash header bytes.
		return 4 + maybePackModQ(null, 0, null, 0, KP.N, KP.Q, useHTrunc);
	}

	/**
	 * A nonzero public level wins; the private level is used only when the public one is 0.
	 */
	public final byte getKeyStrength()
	{
		return (publicKeyLevel != 0) ? publicKeyLevel : privateKeyLevel;
	}

	/**
	 * Same value as getKeyStrength, since the level byte is the parameter-set identifier.
	 */
	public final byte getParameterSet()
	{
		return (publicKeyLevel != 0) ? publicKeyLevel : privateKeyLevel;
	}

	/**
	 * Uses pad type 64 when the set supports it, and 48 otherwise, as blockEncrypt does.
	 */
	public static final byte blockSize(byte paramSet)
	{
		KeyParams KP = getKeyParams(paramSet);
		// A set whose SVES3 block size is 0 falls back to SVES2, the same choice blockEncrypt and
		// blockDecrypt make by default. An unknown set reaches the SVES3 call and still yields 0
		// there.
		if (KP != null && KP.SVES3_BLKSZ == 0)
			return blockSize(paramSet, NTRUConst.NTRU_PAD_SVES2);
		return blockSize(paramSet, NTRUConst.NTRU_PAD_SVES3);
	}

	public static final byte blockSize(byte paramSet, byte pad_type)
	{
		KeyParams KP = getKeyParams(paramSet);
		if (KP == null)
			return 0;
		// A returned 0 doubles as padding not supported: blockEncrypt and blockDecrypt reject a
		// pad type whose block-size field is 0 with NTRU_BADPAD.
		switch (pad_type)
		{
		case NTRUConst.NTRU_PAD_NONE:
			return KP.NOPAD_BLKSZ;
		case NTRUConst.NTRU_PAD_SVES1:
			return KP.SVES1_BLKSZ;
		case NTRUConst.NTRU_PAD_SVES2:
			return KP.SVES2_BLKSZ;
		case NTRUConst.NTRU_PAD_SVES3:
			return KP.SVES3_BLKSZ;
		default:
			return 0;
		}
	}

	public static final short ciphertextSize(byte paramSet)
	{
		KeyParams KP = getKeyParams(paramSet);
		if (KP == null)
			return 0;
		// A ciphertext is one byte per coefficient, so its length is N; 0 marks an unknown set.
		return KP.N;
	}

	// Constructor for generating a new keypair
	public EncKeys(Context context, byte paramSet) throws NTRUException
	{
		// initKeys must run before either creator because it allocates publicKeyH and privateKeyF,
		// which the creators fill in place. Keys are drawn from the Context's generator
		// context.m_rn.
		mKP = getKeyParams(paramSet);
		if (mKP == null)
			throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
		initKeys(paramSet, mKP.HASH_ALG, mKP.N, mKP.DF);
		if (mKP.Q == 239)
			createKeys239(context, context.m_rn);
		else
			createKeysLegacy(context, context.m_rn, mKP.N, mKP.Q, mKP.DG, mKP.DF, mKP.DF1, mKP.DF2, mKP.DF3, mKP.BYTES_PER_POLY,
					mKP.MOD_Q_FACT, mKP.K_BASE, mKP.K_REC_BOUND);
	}

	// Constructor for generating a new keypair
	public EncKeys(Context context, byte paramSet, byte hashAlg) throws NTRUException
	{
		mKP = getKeyParams(paramSet);
		if (mKP == null)
			throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
		// The hash argument is only checked: it must equal the set's own algorithm, which initKeys
		// then records.
		if (hashAlg != mKP.HASH_ALG)
			throw new NTRUException(NTRUException.NTRU_HASHALG);
		initKeys(paramSet, mKP.HASH_ALG, mKP.N, mKP.DF);
		if (mKP.Q == 239)
			createKeys239(context, context.m_rn);
		else
			createKeysLegacy(context, context.m_rn, mKP.N, mKP.Q, mKP.DG, mKP.DF, mKP.DF1, mKP.DF2, mKP.DF3, mKP.BYTES_PER_POLY,
					mKP.MOD_Q_FACT, mKP.K_BASE, mKP.K_REC_BOUND);
	}

	// Constructor for generating a new keypair with a seed
	public EncKeys(Context context, byte[] seed, int offset, int seed_len, byte paramSet) throws NTRUException
	{
		mKP = getKeyParams(paramSet);
		if (mKP == null)
			throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);

		// A generator built from the seed bytes with the set's hash makes generation repeatable:
		// the same seed, offset, length and set give the same keypair, and context.m_rn is not
		// used.
		RandomNumber rn = new RandomNumber(seed, offset, seed_len, mKP.HASH_ALG, false);

		initKeys(paramSet, mKP.HASH_ALG, mKP.N, mKP.DF);
		if (mKP.Q == 239)
			createKeys239(context, rn);
		else
			createKeysLegacy(context, rn, mKP.N, mKP.Q, mKP.DG, mKP.DF, mKP.DF1, mKP.DF2, mKP.DF3, mKP.BYTES_PER_POLY,
					mKP.MOD_Q_FACT, mKP.K_BASE, mKP.K_REC_BOUND);
	}

	// Constructor for generating a new keypair with a seed
	public EncKeys(Context context, byte[] seed, int offset, int seed_len, byte paramSet, byte hashAlg) throws NTRUException
	{
		mKP = getKeyParams(paramSet);
		if (mKP == null)
			throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
		if (hashAlg != mKP.HASH_ALG)
			throw new NTRUException(NTRUException.NTRU_HASHALG);

		// hashAlg already equals mKP.HASH_ALG here, so this behaves like the previous seeded
		// constructor.
		RandomNumber rn = new RandomNumber(seed, offset, seed_len, hashAlg, false);

		initKeys(paramSet, hashAlg, mKP.N, mKP.DF);
		if (mKP.Q == 239)
			createKeys239(context, rn);
		else
			createKeysLegacy(context, rn, mKP.N, mKP.Q, mKP.DG, mKP.DF, mKP.DF1, mKP.DF2, mKP.DF3, mKP.BYTES_PER_POLY,
					mKP.MOD_Q_FACT, mKP.K_BASE, mKP.K_REC_BOUND);
	}

	// Constructor to import keypair
	public EncKeys(byte[] bufPub, int offsetPub, int cbPub, byte[] bufPriv, int offsetPriv, int cbPriv, boolean bHTrunc)
			throws NTRUException
	{
		// -1 marks a level byte that could not be read because its buffer is absent or too short
		// to hold offset + 1.
		byte priv_level = -1;
		byte pub_level = -1;
		byte paramSet = -1;

		if (bufPub == null && bufPriv == null)
			throw new NTRUException(NTRUException.NTRU_NULLDATPTR);

		if (bufPriv != null && offsetPriv + 1 < bufPriv.length)
			priv_level = bufPriv[offsetPriv + 1];
		if (bufPub != null && offsetPub + 1 < bufPub.length)
			pub_level = bufPub[offsetPub + 1];
		if (priv_level == -1 && pub_level == -1)
			throw new NTRUException(NTRUException.NTRU_BADLENGTH);
		// One level read: use it; both read and equal: use it. When both are read but differ, no
		// branch applies and paramSet stays -1 for the lookup.
		if (pub_level == -1)
			paramSet = priv_level;
		else if (priv_level == -1)
			paramSet = pub_level;
		else if (priv_level == pub_level)
			paramSet = pub_level;

		mKP = getKeyParams(paramSet);
		if (mKP == null)
			throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);

		if (bufPriv != null)
		{
			// The length must equal exactly what privKeyExportSize reports for this set and
			// truncation flag, so a blob exported with the other bHTrunc setting is refused.
			// Layout read below: bits, level, source, hash, packed h, then F.
			if (cbPriv + offsetPriv > bufPriv.length || (cbPriv != privKeyExportSize(paramSet, bHTrunc)))
				throw new NTRUException(NTRUException.NTRU_BADLENGTH);
			this.privateKeyBits = bufPriv[offsetPriv];
			this.privateKeyLevel = bufPriv[offsetPriv + 1];
			this.privateKeySource = bufPriv[offsetPriv + 2];
			this.privateKeyHashAlg = bufPriv[offsetPriv + 3];

			// Each header byte is validated: key type must be encryption plus private, source
			// format 1, hash the set's own; any mismatch throws before F is allocated.
			if (privateKeyBits != (NTRUConst.NTRU_ENCRYPTION_KEY | NTRUConst.NTRU_PRIVATE_KEY))
				throw new NTRUException(NTRUException.NTRU_TYPEMISMATCH);
			if (privateKeySource != NTRUConst.NTRU_KEYSOURCE_FORMAT_1)
				throw new NTRUException(NTRUException.NTRU_BADVERSION);
			if (privateKeyHashAlg != mKP.HASH_ALG)
				throw new NTRUException(NTRUException.NTRU_HASHALG);

			offsetPriv += 4;
			if (bufPub == null)
			{
				// With no public blob, the public header is derived from the private one by
				// replacing the private flag with the public flag, and h is unpacked from the copy
				// embedded in the private blob.
				this.publicKeyBits = (byte)((privateKeyBits & ~NTRUConst.NTRU_PRIVATE_KEY) | NTRUConst.NTRU_PUBLIC_KEY);
				this.publicKeyLevel = this.privateKeyLevel;
				this.publicKeySource = this.privateKeySource;
				this.publicKeyHashAlg = this.privateKeyHashAlg;

				this.publicKeyH = new byte[mKP.N];
				maybeUnpackModQ(this.publicKeyH, 0, bufPriv, offsetPriv, mKP.N, mKP.Q, bHTrunc);
			}

			// The size-only call advances past the packed h whether or not it was unpacked above,
			// so F is read from the right offset.
			offsetPriv += maybeUnpackModQ(null, 0, null, 0, mKP.N, mKP.Q, bHTrunc);

			if (mKP.F_FORM == KeyParams.POLY_FORM_COMPOSITE)
			{
				privateKeyF = new short[mKP.DF];
				// Composite F: DF indices, read one byte each when N < 256 and as big-endian byte
				// pairs otherwise, matching exportPrivKey.
				if (mKP.N < 256)
					NTRUConst.memMoveOffsetTrunc(privateKeyF, 0, bufPriv, offsetPriv, (short)privateKeyF.length);
				else
					NTRUConst.memMoveOffsetBE(privateKeyF, 0, bufPriv, offsetPriv, (short)privateKeyF.length);
			}
			else
			{
				// Packed F: BYTES_PER_POLY bytes read as little-endian shorts, so half as many
				// shorts; for example 32 bytes give 16 shorts.
				short cbLen = (short)(mKP.BYTES_PER_POLY / 2);
				privateKeyF = new short[cbLen];
				NTRUConst.memMoveOffsetLE(privateKeyF, 0, bufPriv, offsetPriv, cbLen);
			}
		}

		// Parsed after the private blob, so a supplied public blob's header and h replace anything
		// derived from the private one.
		if (bufPub != null)
		{
			if (cbPub + offsetPub > bufPub.length || cbPub != pubKeyExportSize(paramSet, bHTrunc))
				throw new NTRUException(NTRUException.NTRU_BADLENGTH);
			this.publicKeyBits = bufPub[offsetPub];
			this.publicKeyLevel = bufPub[offsetPub + 1];
			this.publicKeySource = bufPub[offsetPub + 2];
			this.publicKeyHashAlg = bufPub[offsetPub + 3];

			if (publicKeyBits != (NTRUConst.NTRU_ENCRYPTION_KEY | NTRUConst.NTRU_PUBLIC_KEY))
				throw new NTRUException(NTRUException.NTRU_TYPEMISMATCH);
			if (publicKeySource != NTRUConst.NTRU_KEYSOURCE_FORMAT_1)
				throw new NTRUException(NTRUException.NTRU_BADVERSION);
			if (publicKeyHashAlg != mKP.HASH_ALG)
				throw new NTRUException(NTRUException.NTRU_HASHALG);

			this.publicKeyH = new byte[mKP.N];
			offsetPub += 4;
			maybeUnpackModQ(this.publicKeyH, 0, bufPub, offsetPub, mKP.N, mKP.Q, bHTrunc);
		}
	}

	public byte[] exportPubKey(boolean bHTrunc)
	{
		return exportPubKey(null, 0, bHTrunc);
	}

	public byte[] exportPubKey(byte[] bufDst, int offsetDst, boolean bHTrunc)
	{
		byte[] bufPub;
		// With a null destination a buffer of exactly pubKeyExportSize bytes is allocated and
		// writing starts at 0; a supplied buffer must already have that many bytes free from
		// offsetDst. The returned array is whichever one was written.
		if (bufDst == null)
		{
			int cbPub = pubKeyExportSize(this.publicKeyLevel, bHTrunc);
			offsetDst = 0;
			bufDst = bufPub = new byte[cbPub];
		}
		else
			bufPub = bufDst;

		bufDst[offsetDst++] = this.publicKeyBits;
		bufDst[offsetDst++] = this.publicKeyLevel;
		bufDst[offsetDst++] = this.publicKeySource;
		bufDst[offsetDst++] = this.publicKeyHashAlg;
		// h is packed after the four header bytes with the same truncation flag the size was
		// computed with; import must be given the same flag.
		maybePackModQ(bufDst, offsetDst, this.publicKeyH, 0, mKP.N, mKP.Q, bHTrunc);

		return bufPub;
	}

	public byte[] exportPrivKey(boolean bHTrunc)
	{
		return exportPrivKey(null, 0, bHTrunc);
	}

	public byte[] exportPrivKey(byte[] bufDst, int offsetDst, boolean bHTrunc)
	{
		byte[] bufPriv;
		if (bufDst == null)
		{
			// Size comes from the private level; see privKeyExportSize for the F byte count.
			int cbPriv = privKeyExportSize(privateKeyLevel, bHTrunc);
			offsetDst = 0;
			bufDst = bufPriv = new byte[cbPriv];
		}
		else
			bufPriv = bufDst;

		bufDst[offsetDst++] = this.privateKeyBits;
		bufDst[offsetDst++] = this.privateKeyLevel;
		bufDst[offsetDst++] = this.privateKeySource;
		bufDst[offsetDst++] = this.privateKeyHashAlg;

		// The packed h length returned here moves the write position to where F starts, mirroring
		// the import constructor.
		offsetDst += maybePackModQ(bufDst, offsetDst, this.publicKeyH, 0, mKP.N, mKP.Q, bHTrunc);

		// F is written in the per-form layout the import constructor reads: one byte per index,
		// big-endian pairs, or little-endian shorts.
		if (mKP.F_FORM == KeyParams.POLY_FORM_COMPOSITE)
		{
			if (mKP.N < 256)
				NTRUConst.memMoveOffsetTrunc(bufDst, offsetDst, this.privateKeyF, 0, (short)this.privateKeyF.length);
			else
				NTRUConst.memMoveOffsetBE(bufDst, offsetDst, this.privateKeyF, 0, (short)this.privateKeyF.length);
		}
		else if (mKP.F_FORM == KeyParams.POLY_FORM_PACKED_BIN)
		{
			short cbLen = (short)(mKP.BYTES_PER_POLY / 2);
			NTRUConst.memMoveOffsetLE(bufDst, offsetDst, this.privateKeyF, 0, cbLen);
		}

		return bufPriv;
	}

	public void clearData()
	{
		// Every constructor sets publicKeyH, so only privateKeyF, null after a public-only import,
		// needs the check. Contents are zeroed in place and the arrays stay allocated.
		NTRUConst.memClrOffset(this.publicKeyH, 0, this.publicKeyH.length);
		if (this.privateKeyF != null)
			NTRUConst.memClrOffset(this.privateKeyF, 0, this.privateKeyF.length);
	}

	public void blockEncrypt(Context context, byte[] bufMsg, int offsetMsg, int cbMsg, byte[] bufEnc, int offsetEnc) throws NTRUException
	{
		byte pad_type;
		// SVES3 is preferred when the set defines a block size for it; otherwise SVES2.
		if (mKP.SVES3_BLKSZ != 0)
			pad_type = NTRUConst.NTRU_PAD_SVES3;
		else
			pad_type = NTRUConst.NTRU_PAD_SVES2;
		blockEncrypt(context, bufMsg, offsetMsg, cbMsg, bufEnc, offsetEnc, pad_type);
	}

	public void blockEncrypt(Context context, byte[] bufMsg, int offsetMsg, int cbMsg, byte[] bufEnc, int offsetEnc, byte pad_type)
			throws NTRUException
	{
		if (bufMsg == null)
			throw new NTRUException(NTRUException.NTRU_NULLPLNTXTPTR);
		if (bufEnc == null)
			throw new NTRUException(NTRUException.NTRU_NULLCPHRTXTPTR);
		// The output needs N bytes from offsetEnc, and the message range must lie inside bufMsg.
		if (offsetEnc + ciphertextSize(this.publicKeyLevel) > bufEnc.length)
			throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);
		if (offsetMsg + cbMsg > bufMsg.length)
			throw new NTRUException(NTRUException.NTRU_PLNTXTLEN);

		if ((pad_type == NTRUConst.NTRU_PAD_NONE && mKP.NOPAD_BLKSZ == 0) || (pad_type == NTRUConst.NTRU_PAD_SVES1 && mKP.SVES1_BLKSZ == 0)
				|| (pad_type == NTRUConst.NTRU_PAD_SVES2 && mKP.SVES2_BLKSZ == 0)
				|| (pad_type == NTRUConst.NTRU_PAD_SVES3 && mKP.SVES3_BLKSZ == 0))
			throw new NTRUException(NTRUException.NTRU_BADPAD);

		// SVES1 and no padding carry no length byte, so the message must fill the block exactly;
		// SVES2 and SVES3 store the length and accept anything up to the block size, including 0
		// bytes.
		if (pad_type == NTRUConst.NTRU_PAD_SVES1 || pad_type == NTRUConst.NTRU_PAD_NONE)
		{
			if (cbMsg != blockSize(this.publicKeyLevel, pad_type))
				throw new NTRUException(NTRUException.NTRU_PLNTXTLEN);
		}
		else
		{
			if (cbMsg > blockSize(this.publicKeyLevel, pad_type))
				throw new NTRUException(NTRUException.NTRU_PLNTXTLEN);
		}
		if (publicKeyH == null)
			throw new NTRUException(NTRUException.NTRU_NULLPUBKEYPTR);

		// The Context's generator must use the key's hash algorithm, otherwise NTRU_HASHALG is
		// thrown.
		if (mKP.HASH_ALG != context.m_rn.mHashAlg)
			throw new NTRUException(NTRUException.NTRU_HASHALG);

		// The block size for the chosen padding is passed on as the padded length; the 239 path
		// looks up its own SVES3 size instead.
		byte cbPad = blockSize(this.publicKeyLevel, pad_type);
		if (mKP.Q == 239)
			encryptInternal239(context, bufEnc, offsetEnc, this.publicKeyH, 0, bufMsg, offsetMsg, (short)cbMsg);
		else
			encryptInternalLegacy(context, bufEnc, offsetEnc, this.publicKeyH, 0, bufMsg, offsetMsg, (short)cbMsg, (short)cbPad, pad_type, mKP.N,
					mKP.Q, this.publicKeyLevel, mKP.BYTES_PER_POLY, mKP.MOD_Q_FACT, mKP.DR, mKP.DR1, mKP.DR2, mKP.DR3, mKP.HALF_BYTES, mKP.PART1,
					mKP.PART2, mKP.B_BYTES);
	}

	private void encryptInternalLegacy(Context context, byte[] bufEnc, int offsetEnc, byte[] publicKeyH, int offset,
			byte[] bufMsg, int offsetMsg, short cbMsg, short cbPad, byte pad_type, short N, int Q, int level, int BYTES_PER_POLY,
			int MOD_Q_FACT, int DR, int DR1, int DR2, int DR3, short HALF_BYTES, short PART1, short PART2, byte B_BYTES) throws NTRUException
	{
		// Marks are taken first so every scratch region below is released together at the end.
		int tmpMark = context.getTmpStorageMark();
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];

		// All three regions are addressed through the first buffer
		byte[] ptM2_bits = context.getTmpStorage(tmpOff, 2 * HALF_BYTES);
		// The first region holds the message block split into halves M1 and M2; the second
		// receives the masked halves Mprime and M1Prime; M3, four bytes larger, receives hash
		// outputs and later the SVES2 seed.
		int M1_bits = tmpOff[0];
		int M2_bits = M1_bits + HALF_BYTES;
		context.getTmpStorage(tmpOff, 2 * HALF_BYTES);
		int Mprime_bits = tmpOff[0];
		int M1Prime_bits = Mprime_bits + HALF_BYTES;
		context.getTmpStorage(tmpOff, 2 * HALF_BYTES + 4);
		int M3 = tmpOff[0];

		// SVES2 block: B_BYTES random bytes, a one-byte length, the message, then zeros up to
		// B_BYTES + 1 + cbPad. Example: cbMsg = 5 puts the length at byte B_BYTES, the message in
		// the next five bytes, and zeros from B_BYTES + 6 to the padded end.
		if (pad_type == NTRUConst.NTRU_PAD_SVES2)
		{
			context.m_rn.getRandom(ptM2_bits, M1_bits, B_BYTES);
			ptM2_bits[M1_bits + B_BYTES] = (byte)cbMsg;
			NTRUConst.memMoveOffset(ptM2_bits, M1_bits + B_BYTES + 1, bufMsg, offsetMsg, cbMsg);

			int M2_bits_f = M1_bits + B_BYTES + 1 + cbPad;
			for (int M2_bits_cnt = M1_bits + B_BYTES + 1 + cbMsg; M2_bits_cnt < M2_bits_f; M2_bits_cnt++)
				ptM2_bits[M2_bits_cnt] = 0;
		}
		else if (pad_type == NTRUConst.NTRU_PAD_SVES1)
		{
			// SVES1 places PART1 message bytes at the start of M1 and the remaining PART2 at the
			// start of M2, then fills the rest of each half with random bytes.
			NTRUConst.memMoveOffset(ptM2_bits, M1_bits, bufMsg, offsetMsg, PART1);
			NTRUConst.memMoveOffset(ptM2_bits, M2_bits, bufMsg, offsetMsg + PART1, PART2);
			try
			{
				context.m_rn.getRandom(ptM2_bits, M1_bits + PART1, HALF_BYTES - PART1);
				context.m_rn.getRandom(ptM2_bits, M2_bits + PART2, HALF_BYTES - PART2);
			}
			catch (NTRUException e)
			{
				// Scratch is released before rethrowing, so a generator failure leaves the Context
				// marks where they were on entry.
				context.returnTmpStorage(tmpMark);
				context.returnTmpShortStorage(sTmpMark);
				throw e;
			}
		}
		else
		{
			// No padding: the message is copied unchanged, its size already checked to equal the
			// block size.
			NTRUConst.memMoveOffset(ptM2_bits, M1_bits, bufMsg, offsetMsg, cbMsg);
		}

		// Bits past coefficient N-1 are cleared before hashing so the hash sees only the N message
		// bits; for the 503 strength the last byte is zeroed and the second-last masked.
		if (level == NTRUConst.NTRU_KEYSTRENGTH_503)
		{
			ptM2_bits[M1_bits + BYTES_PER_POLY - 1] = 0;
			ptM2_bits[M1_bits + BYTES_PER_POLY - 2] &= mKP.BYTE_MASK;
		}
		else
			ptM2_bits[M1_bits + BYTES_PER_POLY - 1] &= mKP.BYTE_MASK;
		// Two-round masking: M1Prime = M2 XOR H(M1), then Mprime = M1 XOR H(M1Prime).
		// decryptInternalLegacy undoes it in reverse order, so hash inputs and order must stay
		// matched with it.
		context.hash(ptM2_bits, M1_bits, HALF_BYTES, ptM2_bits, M3, false);
		for (short i = 0; i < HALF_BYTES; i++)
		{
			ptM2_bits[M1Prime_bits + i] = (byte)(ptM2_bits[M2_bits + i] ^ ptM2_bits[M3 + i]);
		}

		if (level == NTRUConst.NTRU_KEYSTRENGTH_503)
		{
			ptM2_bits[Mprime_bits + BYTES_PER_POLY - 1] = 0;
			ptM2_bits[Mprime_bits + BYTES_PER_POLY - 2] &= mKP.BYTE_MASK;
		}
		else
			ptM2_bits[Mprime_bits + BYTES_PER_POLY - 1] &= mKP.BYTE_MASK;
		context.hash(ptM2_bits, M1Prime_bits, HALF_BYTES, ptM2_bits, M3, false);
		for (short i = 0; i < HALF_BYTES; i++)
		{
			ptM2_bits[Mprime_bits + i] = (byte)(ptM2_bits[M3 + i] ^ ptM2_bits[M1_bits + i]);
		}

		// r receives DR shorts; getValidr decides how they are interpreted.
		short r[] = context.getTmpShortStorage(tmpOff, DR);
		int r_off = tmpOff[0];
		int seedOff;
		int cbSeed;
		// SVES2 seeds the mask generator with MtoS output (a hash of the message plus the random
		// prefix), written into M3 only now that its hash contents are no longer needed; other
		// paddings seed with the unmasked block itself. Decryption rebuilds the same seed to
		// regenerate r.
		if (pad_type == NTRUConst.NTRU_PAD_SVES2)
		{
			seedOff = M3;
			cbSeed = MtoS(context, ptM2_bits, M1_bits, ptM2_bits, seedOff, cbMsg, mKP);
		}
		else
		{
			seedOff = M1_bits;
			cbSeed = BYTES_PER_POLY;
		}
		context.mgf.initMGF(ptM2_bits, seedOff, cbSeed, null, 0, 0, true, mKP.HASH_ALG);
		getValidr(context, context.mgf, r, r_off);

		// e = h * r, sums masked by MOD_Q_FACT, written straight into the ciphertext buffer.
		convolutionandadd(context, bufEnc, offsetEnc, publicKeyH, offset, r, r_off, N, MOD_Q_FACT, DR1, DR2, DR3);

		// Each masked message bit is added to its coefficient; a sum equal to Q is set to 0 so
		// each byte, read unsigned, stays below Q.
		for (short i = 0; i < N; i++)
		{
			bufEnc[i + offsetEnc] += BITCHAR(ptM2_bits, Mprime_bits, i);
			if (BYTE2USHORT(bufEnc[i + offsetEnc]) == Q)
				bufEnc[i + offsetEnc] = 0;
		}

		context.returnTmpStorage(tmpMark);
		context.returnTmpShortStorage(sTmpMark);
	}

	private void encryptInternal239(Context context, byte[] bufEnc, int offsetEnc, byte[] publicKeyH, int offset, byte[] bufMsg, int offsetMsg,
			short cbMsg) throws NTRUException
	{
		// Encryption here uses SVES3 padding regardless of the pad type blockEncrypt checked.
		short cbPad = blockSize(this.publicKeyLevel, NTRUConst.NTRU_PAD_SVES3);
		short BYTES_PER_POLY = mKP.BYTES_PER_POLY;
		byte B_BYTES = mKP.B_BYTES;

		int tmpMark = context.getTmpStorageMark();
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];

		// Regions: P1 holds the padded block, P1_Dbits its masked version, PDGM_bits the parity
		// bits of h*r (four extra bytes), PDGM the seed sized to exactly what MtoS2 writes, and r
		// the blinding polynomial.
		byte[] ptP1_bits = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY);
		int P1_bits = tmpOff[0], P1_bits_cnt = P1_bits;
		byte[] ptP1_Dbits = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY);
		int P1_Dbits = tmpOff[0];
		byte[] ptPDGM_bits = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY + 4);
		int PDGM_bits = tmpOff[0];
		byte[] ptPDGM = context.getTmpStorage(tmpOff, mKP.OID.length + cbMsg + mKP.B_BYTES + mKP.HTRUNC_BYTES);
		int PDGM = tmpOff[0];
		short r[] = context.getTmpShortStorage(tmpOff, mKP.R_LEN);
		int r_off = tmpOff[0];

		// Padded block as for SVES2: B_BYTES random bytes, one length byte, the message, zeros up
		// to cbPad.
		context.m_rn.getRandom(ptP1_bits, P1_bits_cnt, B_BYTES);
		ptP1_bits[P1_bits + B_BYTES] = (byte)cbMsg;
		NTRUConst.memMoveOffset(ptP1_bits, P1_bits + B_BYTES + 1, bufMsg, offsetMsg, cbMsg);

		int P1_bits_f = P1_bits + B_BYTES + 1 + cbPad;
		for (P1_bits_cnt = P1_bits + B_BYTES + 1 + cbMsg; P1_bits_cnt < P1_bits_f; P1_bits_cnt++)
			ptP1_bits[P1_bits_cnt] = 0;

		ptP1_bits[P1_bits + BYTES_PER_POLY - 1] &= mKP.BYTE_MASK;
		// Seed = OID, message, random prefix and, when HTRUNC_BYTES is nonzero, a truncated
		// packing of h; the mask generator expands it into r.
		int P2_cbLen = MtoS2(context, ptP1_bits, P1_bits, ptPDGM, PDGM, cbMsg, mKP, publicKeyH);
		context.mgf.initMGF(ptPDGM, PDGM, P2_cbLen, null, 0, 0, true, mKP.HASH_ALG);
		getValidr(context, context.mgf, r, r_off);

		// Composite r is a set of index lists, packed r a bit vector; either way h*r mod Q lands
		// in bufEnc.
		if (mKP.R_FORM == KeyParams.POLY_FORM_COMPOSITE)
			convolutionandaddQ(context, bufEnc, offsetEnc, publicKeyH, offset, r, r_off, mKP.N, mKP.Q, mKP.DR1, mKP.DR2, mKP.DR3);
		else
			convolutionq2q_Q(context, bufEnc, offsetEnc, r, r_off, publicKeyH, offset, mKP.N, mKP.Q);

		// The parity of each coefficient of h*r becomes one bit; the mask derived from these bits
		// can be rebuilt by the receiver from the ciphertext once it removes the message bits.
		for (int i = 0; i < mKP.N; i++)
		{
			if ((bufEnc[i + offsetEnc] & 1) == 1)
				SETBITUCHR(ptPDGM_bits, PDGM_bits, i);
		}

		// Expands the parity bits into BYTES_PER_POLY mask bytes, which are XORed with P1 and
		// trimmed to N bits below.
		context.mgf.runMGF(mKP.HASH_ALG, ptPDGM_bits, PDGM_bits, BYTES_PER_POLY, ptP1_Dbits, P1_Dbits, BYTES_PER_POLY);

		for (int i = 0; i < BYTES_PER_POLY; i++)
		{
			ptP1_Dbits[P1_Dbits + i] = (byte)(ptP1_Dbits[P1_Dbits + i] ^ ptP1_bits[P1_bits + i]);
		}
		ptP1_Dbits[P1_Dbits + mKP.BYTES_PER_POLY - 1] &= mKP.BYTE_MASK;

		// add the masked message bits, wrapping q to 0
		for (int i = 0; i < mKP.N; i++)
		{
			// This path only runs with Q = 239, so a coefficient 238 plus bit 1 gives 239 and
			// wraps to 0; results stay within 0..238.
			short sum = (short)(BYTE2USHORT(bufEnc[offsetEnc + i]) + BITCHAR(ptP1_Dbits, P1_Dbits, i));
			if (sum == mKP.Q)
				sum = 0;
			bufEnc[offsetEnc + i] = (byte)sum;
		}

		context.returnTmpStorage(tmpMark);
		context.returnTmpShortStorage(sTmpMark);
	}

	public int blockDecrypt(Context context, byte[] bufEnc, int offsetEnc, int cbEnc, byte[] bufDec, int offsetDec) throws NTRUException
	{
		byte pad_type;
		// Same default choice as blockEncrypt, so default calls on both sides agree on the
		// padding.
		if (mKP.SVES3_BLKSZ != 0)
			pad_type = NTRUConst.NTRU_PAD_SVES3;
		else
			pad_type = NTRUConst.NTRU_PAD_SVES2;
		return blockDecrypt(context, bufEnc, offsetEnc, cbEnc, bufDec, offsetDec, pad_type);
	}

	public int blockDecrypt(Context context, byte[] bufEnc, int offsetEnc, int cbEnc, byte[] bufDec, int offsetDec, byte pad_type)
			throws NTRUException
	{
		if (bufDec == null)
			throw new NTRUException(NTRUException.NTRU_NULLPLNTXTPTR);
		if (bufEnc == null)
			throw new NTRUException(NTRUException.NTRU_NULLCPHRTXTPTR);
		if (offsetEnc + cbEnc > bufEnc.length)
			throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);
		// Decryption needs F; a key imported from a public blob alone has none.
		if (this.privateKeyF == null)
			throw new NTRUException(NTRUException.NTRU_NULLPRVKEYPTR);

		if ((pad_type == NTRUConst.NTRU_PAD_NONE && mKP.NOPAD_BLKSZ == 0) || (pad_type == NTRUConst.NTRU_PAD_SVES1 && mKP.SVES1_BLKSZ == 0)
				|| (pad_type == NTRUConst.NTRU_PAD_SVES2 && mKP.SVES2_BLKSZ == 0)
				|| (pad_type == NTRUConst.NTRU_PAD_SVES3 && mKP.SVES3_BLKSZ == 0))
			throw new NTRUException(NTRUException.NTRU_BADPAD);

		// The ciphertext must be exactly N bytes for the private key's set.
		if (cbEnc != ciphertextSize(this.privateKeyLevel))
			throw new NTRUException(NTRUException.NTRU_CPHRTXTLEN);

		if (mKP.HASH_ALG != context.m_rn.mHashAlg)
			throw new NTRUException(NTRUException.NTRU_HASHALG);

		int dataSize;
		if (mKP.Q == 239)
			dataSize = decryptInternal239(context, bufDec, offsetDec, bufEnc, offsetEnc);
		else
			dataSize = decryptInternalLegacy(context, bufDec, offsetDec, this.privateKeyF, this.publicKeyH,
					bufEnc, offsetEnc, pad_type, mKP.N, mKP.Q, this.privateKeyLevel, mKP.BYTES_PER_POLY,
					mKP.F1, mKP.F1_INV_MODQ, mKP.DF1, mKP.DF2, mKP.DF3, mKP.DR, mKP.DR1, mKP.DR2, mKP.DR3,
					mKP.P1G1R1, mKP.MOD_Q_FACT, mKP.HALF_BYTES, mKP.PART1, mKP.PART2);
		// The internal methods return -1 when re-encryption does not reproduce the ciphertext;
		// that is reported as NTRU_DECRYPTFAIL and no byte count is returned.
		if (dataSize < 0)
			throw new NTRUException(NTRUException.NTRU_DECRYPTFAIL);

		return dataSize;
	}

	/**
	 * Lifts each coefficient into a window of width Q chosen so the lifted sum can equal target =
	 * a + b*F1, where b is recovered from the current sum through F1_inv and centred. A remaining
	 * gap of 1 to 4 multiples of Q is then closed by moving that many extreme coefficients by one
	 * Q each; other gaps leave the lift as it is.
	 */
	private static final void centerPoly(short[] poly, int polyOff, int N, int Q, int a, short F1, short F1_inv, int MOD_Q_FACT)
	{
		int polyEnd = polyOff + N;
		int b = 0;
		for (int i = polyOff; i < polyEnd; i++)
			b += poly[i];

		// b = (sum - a) * F1_inv, masked by MOD_Q_FACT, then moved by one Q when below (N - Q) >>>
		// 1 or at or above (N + Q) >>> 1.
		b = ((b - a) * F1_inv) & MOD_Q_FACT;
		if (b < ((N - Q) >>> 1))
			b += Q;
		else if (b >= ((N + Q) >>> 1))
			b -= Q;

		int target = a + b * F1;
		// The window [lower, lower + Q) is centred on the average coefficient the target implies.
		// Example: N = 251, Q = 128 and target = 502 give lower = 2 - 64 = -62.
		int lower = target / N - (Q >>> 1);

		// indices and values of the four smallest coefficients (bot1 is the smallest)
		int botIdx4 = polyOff;
		int botIdx3 = polyOff;
		int botIdx2 = polyOff;
		int botIdx1 = polyOff;
		// indices and values of the four largest coefficients (top1 is the largest)
		int topIdx4 = polyOff;
		int topIdx3 = polyOff;
		int topIdx2 = polyOff;
		int topIdx1 = polyOff;
		short bot4 = 10000;
		short bot3 = 10000;
		short bot2 = 10000;
		short bot1 = 10000;
		short top4 = -1;
		short top3 = -1;
		short top2 = -1;
		short top1 = -1;
		int sum = 0;

		// Each coefficient is moved by whole Q steps into the window and summed, while the four
		// largest and four smallest are tracked with their indices; the else-if means a value that
		// enters the top four is not offered to the bottom four.
		for (int i = polyOff; i < polyEnd; i++)
		{
			while (poly[i] < lower)
			{
				poly[i] += Q;
			}
			while (poly[i] >= lower + Q)
			{
				poly[i] -= Q;
			}
			sum += poly[i];
			if (poly[i] > top4)
			{
				if (poly[i] > top1)
				{
					topIdx4 = topIdx3;
					topIdx3 = topIdx2;
					topIdx2 = topIdx1;
					topIdx1 = i;
					top4 = top3;
					top3 = top2;
					top2 = top1;
					top1 = poly[i];
				}
				else if (poly[i] > top2)
				{
					topIdx4 = topIdx3;
					topIdx3 = topIdx2;
					topIdx2 = i;
					top4 = top3;
					top3 = top2;
					top2 = poly[i];
				}
				else if (poly[i] > top3)
				{
					topIdx4 = topIdx3;
					topIdx3 = i;
					top4 = top3;
					top3 = poly[i];
				}
				else
				{
					topIdx4 = i;
					top4 = poly[i];
				}
			}
			else if (poly[i] < bot4)
			{
				if (poly[i] < bot1)
				{
					botIdx4 = botIdx3;
					botIdx3 = botIdx2;
					botIdx2 = botIdx1;
					botIdx1 = i;
					bot4 = bot3;
					bot3 = bot2;
					bot2 = bot1;
					bot1 = poly[i];
				}
				else if (poly[i] < bot2)
				{
					botIdx4 = botIdx3;
					botIdx3 = botIdx2;
					botIdx2 = i;
					bot4 = bot3;
					bot3 = bot2;
					bot2 = poly[i];
				}
				else if (poly[i] < bot3)
				{
					botIdx4 = botIdx3;
					botIdx3 = i;
					bot4 = bot3;
					bot3 = poly[i];
				}
				else
				{
					botIdx4 = i;
					bot4 = poly[i];
				}
			}
		}

		if (sum > target)
		{
			// A sum too large by k*Q, k from 1 to 4, is lowered by taking Q from the k largest
			// coefficients: the cases fall through, so k = 3 adjusts top3, top2 and then top1.
			// Example: sum - target = 2Q lowers the two largest by Q each. Integer division sends
			// a gap under Q, or of 5Q or more, to default.
			switch ((sum - target) / Q)
			{
			case 1:
				break;
			case 4:
				poly[topIdx4] -= Q;
			case 3:
				poly[topIdx3] -= Q;
			case 2:
				poly[topIdx2] -= Q;
				break;
			default:
				return;
			}
			poly[topIdx1] -= Q;
			return;
		}
		// Mirror case: a sum short by k*Q raises the k smallest coefficients by Q each.
		if (sum < target)
		{
			switch ((target - sum) / Q)
			{
			case 1:
				break;
			case 4:
				poly[botIdx4] += Q;
			case 3:
				poly[botIdx3] += Q;
			case 2:
				poly[botIdx2] += Q;
				break;
			default:
				return;
			}
			poly[botIdx1] += Q;
			return;
		}
	}

	/**
	 * Reduces each coefficient to one bit while keeping the polynomial's value modulo x + 2, by
	 * the rule 2 = -x: an excess 2k at one position becomes -k at the next. carry1 is the sign of
	 * the pending carry (0 add, 1 subtract) and borrow its size. Example: 5 at position 0 leaves
	 * bit 1 and carries -2; position 1 (value 0) leaves bit 0 and carries +1; position 2 gets 1,
	 * and 1 + 4 = 5 with x = -2.
	 */
	private static final void reductionMODp(short[] ss, int off, int n)
	{
		int carry1 = 0;
		int borrow = 0;

		// The carry left after position n-1 belongs to position 0, since the products here are
		// cyclic in x^n; the second loop applies it.
		for (int i = 0; i < n; i++)
		{
			// Subtracting a carry that fits keeps the low bit and passes half the rest on, still
			// negative; one that does not fit leaves a negative value whose parity is kept, and
			// the carry turns positive, rounded up so the bit plus twice the carry covers the
			// deficit.
			if (carry1 != 0)
			{
				if (borrow <= ss[i + off])
				{
					int tmp = ss[i + off] - borrow;
					ss[i + off] = (short)(tmp & 1);
					borrow = tmp >> 1;
				}
				else
				{
					int tmp = borrow - ss[i + off];
					ss[i + off] = (short)(tmp & 1);
					carry1 = 0;
					borrow = (tmp + 1) >> 1;
				}
			}
			else
			{
				int tmp = ss[i + off] + borrow;
				ss[i + off] = (short)(tmp & 1);
				carry1 = 1;
				borrow = (tmp) >> 1;
			}
		}

		// propagate any remaining borrow once more around the ring
		for (int i = 0; borrow != 0 && i < n; i++)
		{
			if (carry1 != 0)
			{
				if (borrow <= ss[i + off])
				{
					int tmp = ss[i + off] - borrow;
					ss[i + off] = (short)(tmp & 1);
					borrow = tmp >> 1;
				}
				else
				{
					int tmp = borrow - ss[i + off];
					ss[i + off] = (short)(tmp & 1);
					carry1 = 0;
					borrow = (tmp + 1) >> 1;
				}
			}
			else
			{
				int tmp = ss[i + off] + borrow;
				ss[i + off] = (short)(tmp & 1);
				carry1 = 1;
				borrow = (tmp) >> 1;
			}
		}
	}

	/**
	 * Legacy decryption: computes e + (2 + x)*F*e masked by MOD_Q_FACT, lifts it with centerPoly,
	 * reduces it modulo x + 2 to get the masked block bits, unmasks them by padding type,
	 * regenerates r from the recovered block and re-encrypts to verify. Returns the message
	 * length, or -1 when the re-encryption differs.
	 */
	private int decryptInternalLegacy(Context context, byte[] bufDec, int offsetDec, short[] private_f, byte[] publicKeyH, byte[] bufEnc, int offsetEnc,
			byte pad_type, short N, int Q, int level, int BYTES_PER_POLY, short F1, short F1_inv_modq, int DF1, int DF2, int DF3, int DR, int DR1,
			int DR2, int DR3, int P1G1R1, int MOD_Q_FACT, short HALF_BYTES, short PART1, short PART2) throws NTRUException
	{
		int tmpMark = context.getTmpStorageMark();
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];

		byte[] ptMH = context.getTmpStorage(tmpOff, N);
		int MH = tmpOff[0];
		byte[] ptPR = context.getTmpStorage(tmpOff, N);
		int PR = tmpOff[0];
		short pt_r[] = context.getTmpShortStorage(tmpOff, N);
		int pt_r_off = tmpOff[0];
		int dataSize = 0;

		// MH = F*e from the index lists; the shift loop below turns it into (2 + x)*F*e, holding
		// the top coefficient in temp because it wraps to position 0.
		convolutionandadd(context, ptMH, MH, bufEnc, offsetEnc, private_f, 0, N, MOD_Q_FACT, DF1, DF2, DF3);

		// multiply by (2 + x)
		byte temp = ptMH[MH + N - 1];
		for (int cnt = MH + N - 1; cnt > MH; cnt--)
			ptMH[cnt] = (byte)((ptMH[cnt] << 1) + ptMH[cnt - 1]);
		ptMH[MH] = (byte)((ptMH[MH] << 1) + temp);

		// Adding e gives (1 + (2 + x)F)*e, widened to shorts for centerPoly.
		for (int cnt = 0; cnt < N; cnt++)
		{
			pt_r[pt_r_off + cnt] = (short)((BYTE2USHORT(ptMH[MH + cnt]) + BYTE2USHORT(bufEnc[offsetEnc + cnt])) & MOD_Q_FACT);
		}

		// P1G1R1 is the a argument of centerPoly and fixes the target sum the lift aims for.
		centerPoly(pt_r, pt_r_off, N, Q, P1G1R1, F1, F1_inv_modq, MOD_Q_FACT);

		byte cbHash = NTRUConst.NTRU_DIGESTLEN(mKP.HASH_ALG);
		// cbArray rounds BYTES_PER_POLY up to whole digests, adding one more when it is already a
		// multiple; e.g. 32 bytes with a 20-byte digest give 40.
		int cbArray = (1 + BYTES_PER_POLY / cbHash) * cbHash;
		byte[] ptSS_Buffer = context.getTmpStorage(tmpOff, BYTES_PER_POLY);
		int SS_Buffer = tmpOff[0];
		byte[] ptEA_Buffer = context.getTmpStorage(tmpOff, cbArray);
		int EA_Buffer = tmpOff[0];
		short[] uiArray = context.getTmpShortStorage(tmpOff, DR);
		int uiArray_off = tmpOff[0];
		byte[] ptZ2_bits = context.getTmpStorage(tmpOff, N);
		int Z2_bits = tmpOff[0];
		byte[] outBuffer = context.getTmpStorage(tmpOff, BYTES_PER_POLY);
		int outBuffer_cnt = tmpOff[0];
		int out_M1 = outBuffer_cnt;
		int out_M2 = outBuffer_cnt + HALF_BYTES;
		int EA_M1 = EA_Buffer;
		int EA_M2 = EA_Buffer + HALF_BYTES;

		// After reduction each coefficient is 0 or 1, and the ones become bits of outBuffer, the
		// masked block.
		reductionMODp(pt_r, pt_r_off, N);

		// pack the coefficients mod 2 into bits
		for (int i = 0; i < N; i++)
		{
			if (pt_r[pt_r_off + i] == 1)
				SETBITUCHR(outBuffer, outBuffer_cnt, i);
		}

		// SVES3: subtracting the message bits from e, wrapping 0 to Q first, gives back h*r; its
		// parity bits drive the mask generator, and the mask XORed with outBuffer yields the
		// padded block, mirroring encryptInternal239.
		if (pad_type == NTRUConst.NTRU_PAD_SVES3)
		{
			for (int i = 0; i < N; i++)
			{
				ptZ2_bits[Z2_bits + i] = bufEnc[offsetEnc + i];
				if (BITCHAR(outBuffer, outBuffer_cnt, i) == 1)
				{
					if (ptZ2_bits[Z2_bits + i] == 0)
						ptZ2_bits[Z2_bits + i] = (byte)Q;
					ptZ2_bits[Z2_bits + i] = (byte)(BYTE2USHORT(ptZ2_bits[Z2_bits + i]) - 1);
				}
			}

			// tempArray is cleared because only set bits are written into it.
			byte[] tempArray = context.getTmpStorage(tmpOff, BYTES_PER_POLY + 4);
			int tempArray_off = tmpOff[0];
			for (int i = 0; i < BYTES_PER_POLY; i++)
			{
				tempArray[tempArray_off + i] = 0;
			}
			for (int i = 0; i < N; i++)
			{
				if ((ptZ2_bits[Z2_bits + i] & 1) == 1)
					SETBITUCHR(tempArray, tempArray_off, i);
			}
			context.mgf.runMGF(mKP.HASH_ALG, tempArray, tempArray_off, BYTES_PER_POLY, ptEA_Buffer, EA_Buffer, BYTES_PER_POLY);

			for (int i = 0; i < BYTES_PER_POLY; i++)
			{
				ptEA_Buffer[EA_Buffer + i] ^= outBuffer[outBuffer_cnt + i];
			}
		}
		else
		{
			// Undoes the encrypt-side masking in reverse: M1 = Mprime XOR H(M1Prime), then M2 =
			// M1Prime XOR H(M1), with out_M1 and out_M2 the received halves.
			context.hash(outBuffer, out_M2, HALF_BYTES, ptSS_Buffer, SS_Buffer, false);
			for (int i = 0; i < HALF_BYTES; i++)
			{
				ptEA_Buffer[EA_M1 + i] = (byte)(ptSS_Buffer[SS_Buffer + i] ^ outBuffer[out_M1 + i]);
			}
			context.hash(ptEA_Buffer, EA_M1, HALF_BYTES, ptSS_Buffer, SS_Buffer, false);
			for (int i = 0; i < HALF_BYTES; i++)
			{
				ptEA_Buffer[EA_M2 + i] = (byte)(outBuffer[out_M2 + i] ^ ptSS_Buffer[SS_Buffer + i]);
			}
		}

		// Same trailing-bit clearing as the encrypt side, so the recovered block and seed match
		// byte for byte.
		if (level == NTRUConst.NTRU_KEYSTRENGTH_503)
		{
			ptEA_Buffer[EA_M2 + HALF_BYTES - 1] = 0;
			ptEA_Buffer[EA_M2 + HALF_BYTES - 2] &= mKP.BYTE_MASK;
		}
		else
		{
			// Make sure no bits are set in the ending unused byte
			ptEA_Buffer[EA_M2 + HALF_BYTES - 1] &= mKP.BYTE_MASK;
		}

		byte[] seed;
		int seedOff;
		int cbSeed;
		if (pad_type != NTRUConst.NTRU_PAD_SVES2 && pad_type != NTRUConst.NTRU_PAD_SVES3)
		{
			seed = ptEA_Buffer;
			seedOff = EA_Buffer;
			cbSeed = BYTES_PER_POLY;
		}
		else
		{
			// The length byte follows the B_BYTES random prefix; a length above the block size
			// becomes 0 so MtoS and the final copy stay within the block, and the re-encryption
			// check decides the outcome.
			dataSize = BYTE2USHORT(ptEA_Buffer[EA_Buffer + mKP.B_BYTES]);
			if (dataSize > blockSize(this.privateKeyLevel, pad_type))
				dataSize = 0;
			cbSeed = MtoS(context, ptEA_Buffer, EA_Buffer, ptSS_Buffer, SS_Buffer, dataSize, mKP);
			seed = ptSS_Buffer;
			seedOff = SS_Buffer;
		}
		context.mgf.initMGF(seed, seedOff, cbSeed, null, 0, 0, true, mKP.HASH_ALG);

		// Generate random object based on deterministic stream
		NTRUConst.memClrOffset(uiArray, uiArray_off, DR);
		getValidr(context, context.mgf, uiArray, uiArray_off);

		// Re-encryption: h*r with r regenerated from the recovered seed, in the same masked
		// arithmetic as encryptInternalLegacy.
		convolutionandadd(context, ptPR, PR, publicKeyH, 0, uiArray, uiArray_off, N, MOD_Q_FACT, DR1, DR2, DR3);

		// Re-encrypt and compare with the received ciphertext
		boolean check = true;
		if (pad_type != NTRUConst.NTRU_PAD_SVES3)
		{
			// Adds the recovered bits back and compares all N coefficients with the received
			// ciphertext; a mismatch is recorded and the scan continues to the end.
			for (int i = 0, j = PR; i < N; i++, j++)
			{
				ptPR[j] += BITCHAR(outBuffer, outBuffer_cnt, i);
				if (BYTE2USHORT(ptPR[j]) == Q)
					ptPR[j] = 0;
				if (ptPR[j] != bufEnc[offsetEnc + i])
					check = false;
			}
		}
		else
		{
			// SVES3: h*r must equal the ciphertext with the message bits removed.
			for (int i = Z2_bits, j = PR; i < Z2_bits + N; i++, j++)
			{
				if (ptPR[j] != ptZ2_bits[i])
					check = false;
			}
		}

		if (check)
		{
			// SVES1 rejoins PART1 bytes from M1 and PART2 from M2; no padding returns both halves
			// whole; SVES2 and SVES3 return dataSize bytes after the random prefix and length
			// byte. bufDec must have room for them from offsetDec.
			if (pad_type != NTRUConst.NTRU_PAD_SVES3 && pad_type != NTRUConst.NTRU_PAD_SVES2)
			{
				if (pad_type == NTRUConst.NTRU_PAD_SVES1)
				{
					NTRUConst.memMoveOffset(bufDec, offsetDec, ptEA_Buffer, EA_M1, PART1);
					NTRUConst.memMoveOffset(bufDec, offsetDec + PART1, ptEA_Buffer, EA_M2, PART2);
					dataSize = PART1 + PART2;
				}
				else
				{
					dataSize = 2 * HALF_BYTES;
					NTRUConst.memMoveOffset(bufDec, offsetDec, ptEA_Buffer, EA_M1, (short)dataSize);
				}
			}
			else
				NTRUConst.memMoveOffset(bufDec, offsetDec, ptEA_Buffer, EA_M1 + mKP.B_BYTES + 1, (short)dataSize);
		}
		else
			dataSize = -1;

		context.returnTmpStorage(tmpMark);
		context.returnTmpShortStorage(sTmpMark);

		return dataSize;
	}

	/**
	 * Decryption for the Q = 239 set: rebuilds (1 + 2F)*e, centres it to read the mask bits,
	 * recovers h*r and the padded block, then regenerates r through MtoS2 and the mask generator
	 * and compares h*r again. Returns the message length, or -1 on mismatch.
	 */
	private int decryptInternal239(Context context, byte[] bufDec, int offsetDec, byte[] bufEnc, int offsetEnc) throws NTRUException
	{
		int tmpMark = context.getTmpStorageMark();
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];

		byte[] ptMH = context.getTmpStorage(tmpOff, mKP.N);
		int MH = tmpOff[0];
		context.getTmpStorage(tmpOff, NTRUConst.NTRU_DIGESTLEN(mKP.HASH_ALG));
		byte[] ptP2_bits = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY);
		int P2_bits = tmpOff[0];
		byte[] ptP2_PDGM_bits = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY + 4);
		int P2_PDGM_bits = tmpOff[0];
		short r[] = context.getTmpShortStorage(tmpOff, mKP.R_LEN);
		int r_off = tmpOff[0];
		byte[] ptPH = context.getTmpStorage(tmpOff, mKP.N);
		int PH = tmpOff[0];
		byte[] ptP2_Dbits = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY);
		int P2_Dbits = tmpOff[0];

		// a = (1 + 2F) * e mod q
		if (mKP.F_FORM == KeyParams.POLY_FORM_COMPOSITE)
			convolutionandaddQ(context, ptMH, MH, bufEnc, offsetEnc, this.privateKeyF, 0, mKP.N, mKP.Q, mKP.DF1, mKP.DF2, mKP.DF3);
		else
			convolutionq2q_Q(context, ptMH, MH, this.privateKeyF, 0, bufEnc, offsetEnc, mKP.N, mKP.Q);
		// Doubling F*e and adding e gives (1 + 2F)*e mod Q; centeredSum adds up the reduced
		// coefficients for the centring below.
		int centeredSum = 0;
		for (int i = 0; i < mKP.N; i++)
		{
			ptMH[MH + i] = (byte)((2 * BYTE2USHORT(ptMH[MH + i]) + BYTE2USHORT(bufEnc[offsetEnc + i])) % mKP.Q);
			centeredSum += BYTE2USHORT(ptMH[MH + i]);
		}

		// v = (sum - P1G1R1) * F1_INV_MODQ mod Q, lifted to nonnegative because Java % keeps the
		// dividend's sign, then moved by one Q when outside [(N - Q) >>> 1, (N + Q) >>> 1).
		int v = (centeredSum - mKP.P1G1R1) * mKP.F1_INV_MODQ % mKP.Q;
		if (v < 0)
			v += mKP.Q;
		if (v < ((mKP.N - mKP.Q) >>> 1))
			v += mKP.Q;
		else if (v >= ((mKP.N + mKP.Q) >>> 1))
			v -= mKP.Q;

		// b is the lower edge of the width-Q window each coefficient is moved into; the parity of
		// the lifted value is that position's mask bit. Unlike centerPoly, no correction of the
		// sum follows.
		int b = (mKP.P1G1R1 + v * mKP.F1) / mKP.N - (mKP.Q >>> 1);
		for (int i = 0; i < mKP.N; i++)
		{
			int coeff = BYTE2USHORT(ptMH[MH + i]);
			while (coeff < b)
			{
				coeff += mKP.Q;
			}
			while (coeff >= b + mKP.Q)
			{
				coeff -= mKP.Q;
			}
			if ((coeff & 1) == 1)
				SETBITUCHR(ptP2_Dbits, P2_Dbits, i);
		}

		// Removes each mask bit from its ciphertext coefficient, wrapping 0 to Q first, so 0 with
		// bit 1 becomes 238; the result is h*r, whose parity bits rebuild the encrypter's mask.
		for (int i = 0; i < mKP.N; i++)
		{
			ptPH[PH + i] = bufEnc[offsetEnc + i];
			if (BITCHAR(ptP2_Dbits, P2_Dbits, i) == 1)
			{
				if (ptPH[PH + i] == 0)
					ptPH[PH + i] = (byte)mKP.Q;
				ptPH[PH + i] = (byte)(BYTE2USHORT(ptPH[PH + i]) - 1);
			}
		}
		for (int i = 0; i < mKP.N; i++)
		{
			if ((ptPH[PH + i] & 1) == 1)
				SETBITUCHR(ptP2_PDGM_bits, P2_PDGM_bits, i);
		}
		context.mgf.runMGF(mKP.HASH_ALG, ptP2_PDGM_bits, P2_PDGM_bits, mKP.BYTES_PER_POLY, ptP2_bits, P2_bits, mKP.BYTES_PER_POLY);
		for (int i = 0; i < mKP.BYTES_PER_POLY; i++)
		{
			ptP2_bits[P2_bits + i] ^= ptP2_Dbits[P2_Dbits + i];
		}
		// Trims to N bits as the encrypter did, then reads the length byte after the B_BYTES
		// random prefix; a larger length is capped at the SVES3 block size.
		ptP2_bits[P2_bits + mKP.BYTES_PER_POLY - 1] &= mKP.BYTE_MASK;
		short dataSize = BYTE2USHORT(ptP2_bits[P2_bits + mKP.B_BYTES]);
		if (dataSize > blockSize(this.privateKeyLevel, NTRUConst.NTRU_PAD_SVES3))
			dataSize = blockSize(this.privateKeyLevel, NTRUConst.NTRU_PAD_SVES3);

		byte[] ptMH_hash = context.getTmpStorage(tmpOff, mKP.OID.length + dataSize + mKP.B_BYTES + mKP.HTRUNC_BYTES);
		int MH_hash = tmpOff[0];
		// Seed rebuilt exactly as in encryptInternal239, in a region sized for the capped length.
		int P1cLen = MtoS2(context, ptP2_bits, P2_bits, ptMH_hash, MH_hash, dataSize, mKP, publicKeyH);
		context.mgf.initMGF(ptMH_hash, MH_hash, P1cLen, null, 0, 0, true, mKP.HASH_ALG);
		getValidr(context, context.mgf, r, r_off);

		// MH is reused for h*r because its (1 + 2F)*e contents are no longer needed; the
		// comparison scans all N bytes.
		if (mKP.R_FORM == KeyParams.POLY_FORM_COMPOSITE)
			convolutionandaddQ(context, ptMH, MH, publicKeyH, 0, r, r_off, mKP.N, mKP.Q, mKP.DR1, mKP.DR2, mKP.DR3);
		else
			convolutionq2q_Q(context, ptMH, MH, r, r_off, publicKeyH, 0, mKP.N, mKP.Q);
		boolean check = true;
		for (int i = PH, j = MH; i < PH + mKP.N; i++, j++)
		{
			if (ptMH[j] != ptPH[i])
				check = false;
		}
		if (check)
			NTRUConst.memMoveOffset(bufDec, offsetDec, ptP2_bits, P2_bits + mKP.B_BYTES + 1, dataSize);
		else
			// indicate decryption failure with dataSize == -1
			dataSize = -1;

		context.returnTmpStorage(tmpMark);
		context.returnTmpShortStorage(sTmpMark);

		return dataSize;
	}

	/**
	 * Allocates the key arrays in the layout the set's F form needs and fills both headers with
	 * the encryption type, the parameter set as level, key source format 1 and the hash, so
	 * exports of a new key pass the import constructor's checks.
	 */
	private void initKeys(byte paramSet, byte hashAlg, int N, int DF)
	{
		this.publicKeyH = new byte[N];
		if (mKP.F_FORM == KeyParams.POLY_FORM_PACKED_BIN)
			this.privateKeyF = new short[mKP.UINTS_PER_POLY];
		else
			this.privateKeyF = new short[DF];

		this.publicKeyBits = NTRUConst.NTRU_ENCRYPTION_KEY | NTRUConst.NTRU_PUBLIC_KEY;
		this.publicKeyLevel = paramSet;
		this.publicKeySource = NTRUConst.NTRU_KEYSOURCE_FORMAT_1;
		this.publicKeyHashAlg = hashAlg;

		this.privateKeyBits = NTRUConst.NTRU_ENCRYPTION_KEY | NTRUConst.NTRU_PRIVATE_KEY;
		this.privateKeyLevel = paramSet;
		this.privateKeySource = NTRUConst.NTRU_KEYSOURCE_FORMAT_1;
		this.privateKeyHashAlg = hashAlg;
	}

	/**
	 * Legacy generation: draws F index lists until f = 1 + (2 + x)F, built inside inverse128, is
	 * invertible; multiplies the inverse by (2 + x); and sets h = g times that product, masked by
	 * MOD_Q_FACT, with g a random binary polynomial of DG set bits.
	 */
	private void createKeysLegacy(Context context, RandomNumber rng, short N, int Q, short DG, short DF, short DF1, short DF2, short DF3,
			int BYTES_PER_POLY, int MOD_Q_FACT, int K_BASE, int K_REC_BOUND)
	{
		int tmpMark = context.getTmpStorageMark();
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];
		byte[] ptG = context.getTmpStorage(tmpOff, BYTES_PER_POLY);
		int G_cnt = tmpOff[0];
		byte[] ptFq = context.getTmpStorage(tmpOff, N);
		int Fq_cnt = tmpOff[0];

		// The for-header runs the draw before each test: the body fills privateKeyF, then the
		// update calls inverse128, repeating until an inverse lands in ptFq.
		for (boolean isInvertible = false; !isInvertible; isInvertible = inverse128(context, ptFq, Fq_cnt, privateKeyF, 0, DF1, DF2, DF3, mKP))
		{
			// The 251 strength uses getValidf251; every other legacy set uses getValidf503.
			if (privateKeyLevel == NTRUConst.NTRU_KEYSTRENGTH_251)
				getValidf251(context, privateKeyF, rng, N, DF1, DF2, DF3);
			else
				getValidf503(context, privateKeyF, null, 0, rng, N, DF1, DF2, DF3);
		}

		// multiply by (2 + x)
		byte temp = ptFq[Fq_cnt + N - 1];
		for (int cnt = N - 1; cnt > 0; cnt--)
			ptFq[Fq_cnt + cnt] = (byte)((ptFq[Fq_cnt + cnt] << 1) + ptFq[Fq_cnt + cnt - 1]);
		ptFq[Fq_cnt] = (byte)((ptFq[Fq_cnt] << 1) + temp);

		// For the 251 strength the last argument is false, so no two set bits of g are cyclic
		// neighbours; other sets allow adjacent bits.
		getRandomBinary(ptG, G_cnt, rng, N, DG, privateKeyLevel != NTRUConst.NTRU_KEYSTRENGTH_251);
		convolutionq2q(context, publicKeyH, 0, ptG, G_cnt, ptFq, Fq_cnt, N, MOD_Q_FACT);

		context.returnTmpStorage(tmpMark);
		context.returnTmpShortStorage(sTmpMark);
	}

	/**
	 * Generation for the Q = 239 set: draws F until f = 1 + 2F is invertible modulo 239 and x^N -
	 * 1, draws g until it is invertible as well, and sets h = 2*g*f^-1 mod Q.
	 */
	private void createKeys239(Context context, RandomNumber rng)
	{
		int tmpMark = context.getTmpStorageMark();
		int[] tmpOff = new int[1];
		byte[] ptG = context.getTmpStorage(tmpOff, mKP.BYTES_PER_POLY);
		int G_cnt = tmpOff[0];
		byte[] ptF = context.getTmpStorage(tmpOff, mKP.N);
		int F_cnt = tmpOff[0];
		byte[] ptFq = context.getTmpStorage(tmpOff, mKP.N);
		int Fq_cnt = tmpOff[0];

		// f = 1 + 2F must be invertible mod q
		for (boolean isInvertible = false; !isInvertible; isInvertible = inverse239(context, ptFq, Fq_cnt, ptF, F_cnt, mKP.N))
		{
			// Packed F: DF distinct bits set in privateKeyF after clearing it, since
			// getRandomBinary only adds bits, then expanded into ptF one coefficient per byte.
			if (mKP.F_FORM != KeyParams.POLY_FORM_COMPOSITE)
			{
				NTRUConst.memClrOffset(privateKeyF, 0, privateKeyF.length);
				getRandomBinary(privateKeyF, 0, rng, mKP.N, mKP.DF);
				for (int i = 0; i < mKP.N; i++)
					ptF[F_cnt + i] = (byte)BITUINT(privateKeyF, 0, i);
			}
			else
			{
				// Composite F: the index lists go into privateKeyF while ptF serves as the
				// collision table; when the draw ends that table marks every position of F1*F2 +
				// F3, which are distinct because colliding draws are rejected, so ptF holds F's
				// 0/1 coefficients.
				getCompositeBinary(context, privateKeyF, 0, ptF, F_cnt, rng, mKP.N, mKP.DF1, mKP.DF2, mKP.DF3, true);
			}
			// Doubling each coefficient and adding 1 to the constant turns F into f = 1 + 2F
			// before the inversion test.
			for (int i = 0; i < mKP.N; i++)
				ptF[F_cnt + i] <<= 1;
			ptF[F_cnt]++;
		}

		// g must be invertible mod q as well
		boolean isInvertible = false;
		while (!isInvertible)
		{
			// g with DG set bits; its bits are expanded into ptF, free now that f^-1 sits in ptFq,
			// and tested without writing an inverse. A failed g is cleared so the next draw starts
			// with no bits set.
			getRandomBinary(ptG, G_cnt, rng, mKP.N, mKP.DG, true);
			NTRUConst.memClrOffset(ptF, F_cnt, mKP.N);
			for (int i = 0; i < mKP.N; i++)
				ptF[F_cnt + i] = (byte)BITCHAR(ptG, G_cnt, i);
			isInvertible = inverse239(context, null, 0, ptF, F_cnt, mKP.N);
			if (!isInvertible)
				NTRUConst.memClrOffset(ptG, G_cnt, mKP.BYTES_PER_POLY);
		}
		// h = 2 * g * f^-1 mod Q, one byte per coefficient.
		convolution_2q2q_Q(context, publicKeyH, 0, ptG, G_cnt, ptFq, Fq_cnt, mKP.N, mKP.Q);

		context.returnTmpStorage(tmpMark);
	}

	/**
	 * Writes length values from rng.getShort(maxval) into uiArray from cntStart, redrawing any
	 * value already taken, so the values are distinct; each value indexes a maxval-byte marker
	 * table taken from scratch.
	 */
	public static void fillUnique(Context context, NumberGenerator rng, short[] uiArray, short cntStart, short length, short maxval)
	{
		int tmpMark = context.getTmpStorageMark();
		int[] tmpOff = new int[1];
		byte[] markup = context.getTmpStorage(tmpOff, maxval);

		for (int cnt = cntStart; cnt < cntStart + length; cnt++)
		{
			do
			{
				uiArray[cnt] = rng.getShort(maxval);

			} while (markup[tmpOff[0] + uiArray[cnt]] != 0);
			markup[tmpOff[0] + uiArray[cnt]] = 1;
		}

		context.returnTmpStorage(tmpMark);
	}

	/**
	 * Draws the F1, F2 and F3 index lists for the 251 strength: F1 distinct, each F2 index chosen
	 * so every sum with the F1 indices lands on an unmarked position, and F3 positions away from 0
	 * and N-1 with no marked neighbour. Each list is then sorted ascending in place.
	 */
	private static void getValidf251(Context context, short[] private_f, RandomNumber rng, short ringSize, short d1, short d2, short d3)
	{
		int tmpMark = context.getTmpStorageMark();
		int[] tmpOff = new int[1];
		byte[] markup = context.getTmpStorage(tmpOff, ringSize + 1);
		int markup_cnt = tmpOff[0];

		boolean isF_Valid = false;
		int cterrors = 0;
		// f1, f2 and f3 all alias private_f; the lists occupy [0, d1), [d1, d1 + d2) and [d1 + d2,
		// d1 + d2 + d3).
		short[] f1 = private_f, f2 = private_f, f3 = private_f;
		byte Ind_F2_cnt = (byte)d1;
		byte Ind_F3_cnt = (byte)(d1 + d2);
		byte Ind_lim = (byte)(d1 + d2 + d3);
		while (!isF_Valid)
		{
			fillUnique(context, rng, f1, (short)0, d1, ringSize); // Unique indices for F1
			NTRUConst.memClrOffset(markup, markup_cnt, ringSize);
			byte tempCnt = Ind_F2_cnt;
			nextF2: while (tempCnt < Ind_F3_cnt)
			{
				cterrors = 0;
				while (true)
				{
					// The try count is tested after each draw; once it passes 200 the inner loop
					// breaks and the outer break ends the F2 pass with cterrors above 200, so the
					// whole draw restarts with new F1 indices.
					f2[tempCnt] = rng.getShort(ringSize);
					if (cterrors++ > 200)
						break;
					boolean isCollide = false;
					for (int i = 0; i < d1 && !isCollide; i++)
					{
						int sum = f1[i] + f2[tempCnt];
						if (sum >= ringSize)
							sum = sum - ringSize;
						if (markup[markup_cnt + sum] != 0)
							isCollide = true;
					}
					if (isCollide == false)
					{
						for (int i = 0; i < d1; i++)
						{
							int sum = f1[i] + f2[tempCnt];
							if (sum >= ringSize)
								sum = sum - ringSize;
							markup[markup_cnt + sum] = 1;
						}
						tempCnt++;
						continue nextF2;
					}
				}
				break;
			}
			// Reached with cterrors <= 200 only when every F2 slot was placed.
			if (cterrors <= 200)
			{
				for (byte f3_cnt = Ind_F3_cnt; f3_cnt < Ind_lim; f3_cnt++)
				{
					short coeff;
					do
					{
						// Values 0 and N-1 are rejected, so coeff - 1 and coeff + 1 index inside
						// the table without wrapping.
						coeff = f3[f3_cnt] = rng.getShort(ringSize);
					} while (coeff >= ringSize - 1 || coeff == 0 || markup[markup_cnt + coeff - 1] != 0 || markup[markup_cnt + coeff] != 0
							|| markup[markup_cnt + coeff + 1] != 0);
					markup[markup_cnt + coeff] = 1;
				}
				isF_Valid = true;
			}
		}
		// Exchange sort of each of the three ranges separately.
		for (int i = 0; i < Ind_F2_cnt; i++)
		{
			for (int j = i + 1; j < Ind_F2_cnt; j++)
			{
				if (f1[i] > f1[j])
				{
					short swapTemp = f1[i];
					f1[i] = f1[j];
					f1[j] = swapTemp;
				}
			}
		}
		for (int i = Ind_F2_cnt; i < Ind_F3_cnt; i++)
		{
			for (int j = i + 1; j < Ind_F3_cnt; j++)
			{
				if (f2[i] > f2[j])
				{
					short swapTemp = f2[i];
					f2[i] = f2[j];
					f2[j] = swapTemp;
				}
			}
		}
		for (int i = Ind_F3_cnt; i < Ind_F3_cnt + d3; i++)
		{
			for (int j = i + 1; j < Ind_F3_cnt + d3; j++)
			{
				if (f3[i] > f3[j])
				{
					short swapTemp = f3[i];
					f3[i] = f3[j];
					f3[j] = swapTemp;
				}
			}
		}
		context.returnTmpStorage(tmpMark);
	}

	/**
	 * Like getValidf251 but for lists starting at offset: F3 positions only need to be unmarked
	 * themselves, sorting is optional, and the collision table is either the caller's private_fm,
	 * which keeps its marks afterwards, or N + 1 scratch bytes released at the end.
	 */
	private static void getCompositeBinary(Context context, short[] private_f, int offset, byte[] private_fm, int private_fm_cnt,
			NumberGenerator rng, short ring_N, short d1, short d2, short d3, boolean bWithSort)
	{
		int tmpMark = context.getTmpStorageMark();
		byte[] markup = private_fm;
		int markup_cnt = private_fm_cnt;
		int cterrors = 0;
		short[] f1 = private_f, f2 = private_f, f3 = private_f;
		byte Ind_F1_cnt = (byte)offset;
		byte Ind_F2_cnt = (byte)(offset + d1);
		byte Ind_F3_cnt = (byte)(offset + d1 + d2);
		byte Ind_lim = (byte)(offset + d1 + d2 + d3);
		boolean isF_Valid = false;

		if (markup == null)
		{
			int[] tmpOff = new int[1];
			markup = context.getTmpStorage(tmpOff, ring_N + 1);
			markup_cnt = tmpOff[0];
		}
		while (!isF_Valid)
		{
			fillUnique(context, rng, f1, Ind_F1_cnt, d1, ring_N); // Unique indices for F1
			NTRUConst.memClrOffset(markup, markup_cnt, ring_N);
			byte tempCnt = Ind_F2_cnt;
			nextF2: while (tempCnt < Ind_F3_cnt)
			{
				cterrors = 0;
				// Here the count is tested before each draw; after 201 failed draws the F2 pass
				// stops with cterrors above 200 and the outer loop redraws everything.
				while (cterrors++ <= 200)
				{
					f2[tempCnt] = rng.getShort(ring_N);
					boolean isCollide = false;
					for (int i = 0; i < d1 && !isCollide; i++)
					{
						int sum = f1[i] + f2[tempCnt];
						if (sum >= ring_N)
							sum = sum - ring_N;
						if (markup[markup_cnt + sum] != 0)
							isCollide = true;
					}
					if (isCollide == false)
					{
						for (int i = 0; i < d1; i++)
						{
							int sum = f1[i] + f2[tempCnt];
							if (sum >= ring_N)
								sum = sum - ring_N;
							markup[markup_cnt + sum] = 1;
						}
						tempCnt++;
						continue nextF2;
					}
				}
				break;
			}

			if (cterrors <= 200)
			{
				for (byte f3_cnt = Ind_F3_cnt; f3_cnt < Ind_lim; f3_cnt++)
				{
					do
					{
						f3[f3_cnt] = rng.getShort(ring_N);
					} while (markup[markup_cnt + f3[f3_cnt]] != 0);
					markup[markup_cnt + f3[f3_cnt]] = 1;
				}
				isF_Valid = true;
			}
		}
		// getValidr passes false, so r's lists keep their draw order.
		if (bWithSort)
		{
			for (int i = Ind_F1_cnt; i < Ind_F2_cnt; i++)
			{
				for (int j = i + 1; j < Ind_F2_cnt; j++)
				{
					if (f1[i] > f1[j])
					{
						short swapTemp = f1[i];
						f1[i] = f1[j];
						f1[j] = swapTemp;
					}
				}
			}
			for (int i = Ind_F2_cnt; i < Ind_F3_cnt; i++)
			{
				for (int j = i + 1; j < Ind_F3_cnt; j++)
				{
					if (f2[i] > f2[j])
					{
						short swapTemp = f2[i];
						f2[i] = f2[j];
						f2[j] = swapTemp;
					}
				}
			}
			for (int i = Ind_F3_cnt; i < Ind_F3_cnt + d3; i++)
			{
				for (int j = i + 1; j < Ind_F3_cnt + d3; j++)
				{
					if (f3[i] > f3[j])
					{
						short swapTemp = f3[i];
						f3[i] = f3[j];
						f3[j] = swapTemp;
					}
				}
			}
		}
		context.returnTmpStorage(tmpMark);
	}

	/**
	 * Draws three independent lists of distinct indices and sorts each; unlike getValidf251 there
	 * is no collision check between lists. createKeysLegacy passes a null private_fm, skipping the
	 * per-position counting at the end.
	 */
	private void getValidf503(Context context, short[] private_f, byte[] private_fm, int private_fm_cnt, RandomNumber rng, short ring_N, short d1, short d2, short d3)
	{
		fillUnique(context, rng, private_f, (short)0, d1, ring_N);
		fillUnique(context, rng, private_f, d1, d2, ring_N);
		fillUnique(context, rng, private_f, (short)(d1 + d2), d3, ring_N);
		for (int i = 0; i < d1; i++)
		{
			for (int j = i; j < d1; j++)
			{
				if (private_f[i] > private_f[j])
				{
					short swapTemp = private_f[i];
					private_f[i] = private_f[j];
					private_f[j] = swapTemp;
				}
			}
		}
		for (int i = d1; i < d1 + d2; i++)
		{
			for (int j = i; j < d1 + d2; j++)
			{
				if (private_f[i] > private_f[j])
				{
					short swapTemp = private_f[i];
					private_f[i] = private_f[j];
					private_f[j] = swapTemp;
				}
			}
		}
		for (int i = d1 + d2; i < d1 + d2 + d3; i++)
		{
			for (int j = i; j < d1 + d2 + d3; j++)
			{
				if (private_f[i] > private_f[j])
				{
					short swapTemp = private_f[i];
					private_f[i] = private_f[j];
					private_f[j] = swapTemp;
				}
			}
		}

		if (private_fm != null)
		{
			int temp_int;
			for (int i = 0; i < d1; i++)
			{
				for (int j = 0; j < d2; j++)
				{
					temp_int = private_f[i] + private_f[d1 + j];
					temp_int = temp_int % ring_N;
					private_fm[private_fm_cnt + temp_int]++;
				}
			}
			for (int i = 0; i < d3; i++)
				private_fm[privateKeyF[d1 + d2 + i]]++;
		}
	}

	/**
	 * Sets maxbits previously clear bits among the first ring_N, counting only newly set ones, so
	 * the final weight is the starting weight plus maxbits. With bSingle false a position is taken
	 * only when it and both cyclic neighbours are clear; e.g. with ring_N = 8 and bit 7 set,
	 * position 0 is refused because its left neighbour wraps to 7.
	 */
	static void getRandomBinary(byte[] bits, int cnt, NumberGenerator rng, short ring_N, short maxbits, boolean bSingle)
	{
		int num_bits = 0;
		short coeff = 0;

		if (bSingle)
		{
			while (num_bits < maxbits)
			{
				coeff = rng.getShort(ring_N);
				if (BITCHAR(bits, cnt, coeff) == 0)
				{
					SETBITUCHR(bits, cnt, coeff);
					num_bits++;
				}
			}
		}
		else
		{
			// only accept coefficients whose cyclic neighbours are both unset
			while (num_bits < maxbits)
			{
				coeff = rng.getShort(ring_N);
				int t1 = (coeff < ring_N - 1) ? coeff + 1 : 0;
				int t2 = (coeff > 0) ? coeff - 1 : ring_N - 1;
				if ((BITCHAR(bits, cnt, t2) == 0) && (BITCHAR(bits, cnt, coeff) == 0) && (BITCHAR(bits, cnt, t1) == 0))
				{
					SETBITUCHR(bits, cnt, coeff);
					num_bits++;
				}
			}
		}
	}

	/**
	 * Same draw as the bSingle case, on bits packed into shorts.
	 */
	private void getRandomBinary(short[] uiArray, int cnt, NumberGenerator rng, short ring_N, short maxbits)
	{
		int num_bits = 0;
		short coeff = 0;

		while (num_bits < maxbits)
		{
			coeff = rng.getShort(ring_N);
			if (BITUINT(uiArray, cnt, coeff) == 0)
			{
				SETBITUINT(uiArray, cnt, coeff);
				num_bits++;
			}
		}
	}

	/**
	 * Draws r from rng, in practice the mask generator seeded from the block, so encryption and
	 * decryption get the same r from the same seed. The layout follows the set: DR packed bits, DR
	 * plain indices for the three KEYSTRENGTH sets, or composite lists DR1, DR2, DR3 otherwise.
	 */
	protected void getValidr(Context context, NumberGenerator rng, short[] uiArray, int cnt)
	{
		// Prefers the private level, the reverse of getKeyStrength, so a public-only key falls
		// back to its public level.
		byte level = (this.privateKeyLevel == 0) ? this.publicKeyLevel : this.privateKeyLevel;
		if (mKP.R_FORM == KeyParams.POLY_FORM_PACKED_BIN)
			getRandomBinary(uiArray, cnt, rng, mKP.N, mKP.DR);
		else if (level == NTRUConst.NTRU_KEYSTRENGTH_251 || level == NTRUConst.NTRU_KEYSTRENGTH_347 || level == NTRUConst.NTRU_KEYSTRENGTH_503)
		{
			getValidrLegacy(rng, uiArray, cnt, mKP.N, mKP.DR);
		}
		else
		{
			getCompositeBinary(context, uiArray, cnt, null, 0, rng, mKP.N, mKP.DR1, mKP.DR2, mKP.DR3, false);
		}
	}

	protected void getValidrLegacy(NumberGenerator rng, short[] uiArray, int offset, short ring_N, int dsize)
	{
		// Indices are drawn independently and may repeat.
		for (int i = 0; i < dsize; i++)
		{
			uiArray[offset + i] = rng.getShort(ring_N);
		}
	}

	/**
	 * Multiplies the binary polynomial in array's bits by delta cyclically: each set bit cnt adds
	 * delta rotated by cnt, so poly[j] gains delta[(j - cnt) mod N]. Example with N = 5, cnt = 2:
	 * poly[0] += delta[3], poly[1] += delta[4], poly[2..4] += delta[0..2]. Byte sums wrap modulo
	 * 256 before the final mask.
	 */
	private static void convolutionq2q(Context context, byte[] result, int result_cnt, byte[] array, int array_cnt, byte[] delta, int delta_cnt, int N,
			int mask)
	{
		int tmpMark = context.getTmpStorageMark();
		int[] tmpOff = new int[1];
		byte[] poly = context.getTmpStorage(tmpOff, N);
		int poly_cnt = tmpOff[0];

		// poly = sum over set bits of array of delta * x^cnt
		for (int cnt = 0; cnt < N; cnt++)
		{
			if (BITCHAR(array, array_cnt, cnt) != 0)
			{
				for (int zpindex = poly_cnt, d = delta_cnt + N - cnt; zpindex < poly_cnt + cnt; zpindex++, d++)
					poly[zpindex] += BYTE2USHORT(delta[d]);

				for (int zpindex = poly_cnt + cnt, d = delta_cnt; zpindex < poly_cnt + N; zpindex++, d++)
					poly[zpindex] += BYTE2USHORT(delta[d]);
			}
		}
		for (int zpindex = poly_cnt, r = result_cnt; zpindex < poly_cnt + N; zpindex++, r++)
		{
			result[r] = (byte)(poly[zpindex] & mask);
		}

		context.returnTmpStorage(tmpMark);
	}

	/**
	 * Same rotation-add over bits packed in shorts, with short sums reduced by % Q and negative
	 * remainders lifted by Q.
	 */
	private static void convolutionq2q_Q(Context context, byte[] result, int result_cnt, short[] array, int array_cnt, byte[] delta, int delta_cnt, short N,
			short Q)
	{
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];
		short[] poly = context.getTmpShortStorage(tmpOff, N);
		int poly_cnt = tmpOff[0];

		for (int cnt = 0; cnt < N; cnt++)
		{
			if (BITUINT(array, array_cnt, cnt) != 0)
			{
				for (int zpindex = poly_cnt, d = delta_cnt + N - cnt; zpindex < poly_cnt + cnt; zpindex++, d++)
					poly[zpindex] += BYTE2USHORT(delta[d]);

				for (int zpindex = poly_cnt + cnt, d = delta_cnt; zpindex < poly_cnt + N; zpindex++, d++)
					poly[zpindex] += BYTE2USHORT(delta[d]);
			}
		}

		for (int zpindex = poly_cnt, r = result_cnt; zpindex < poly_cnt + N; zpindex++, r++)
		{
			poly[zpindex] %= Q;
			result[r] = (byte)(poly[zpindex] >= 0 ? poly[zpindex] : poly[zpindex] + Q);
		}

		context.returnTmpShortStorage(sTmpMark);
	}

	/**
	 * Same product as convolutionq2q_Q but doubled before reduction: result = 2 * array * delta
	 * mod Q.
	 */
	private void convolution_2q2q_Q(Context context, byte[] result, int result_cnt, byte[] array, int array_cnt, byte[] delta, int delta_cnt, short N,
			short Q)
	{
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];
		short[] Zh2p = context.getTmpShortStorage(tmpOff, N);
		int Zh2p_cnt = tmpOff[0];

		for (int cnt = 0; cnt < N; cnt++)
		{
			if (BITCHAR(array, array_cnt, cnt) != 0)
			{
				for (int zpindex = Zh2p_cnt, d = delta_cnt + N - cnt; zpindex < Zh2p_cnt + cnt; zpindex++, d++)
					Zh2p[zpindex] += BYTE2USHORT(delta[d]);

				for (int zpindex = Zh2p_cnt + cnt, d = delta_cnt; zpindex < Zh2p_cnt + N; zpindex++, d++)
					Zh2p[zpindex] += BYTE2USHORT(delta[d]);
			}
		}

		for (int zpindex = Zh2p_cnt, r = result_cnt; zpindex < Zh2p_cnt + N; zpindex++, r++)
		{
			short coeff = (short)((2 * Zh2p[zpindex]) % Q);
			if (coeff < 0)
				coeff += Q;
			result[r] = (byte)coeff;
		}

		context.returnTmpShortStorage(sTmpMark);
	}

	/**
	 * Finds f's inverse modulo 2 with inverse2, then lifts it by three Newton steps b = b*(2 -
	 * f*b), each squaring the modulus it holds for: 2, 4, 16, 256, so masked results are exact
	 * when MOD_Q_FACT + 1 divides 256. f is 1 + (2 + x)F from index lists when d1 != 0, else the
	 * packed shorts. Returns false, writing nothing to result, when no mod-2 inverse exists.
	 */
	private static boolean inverse128(Context context, byte[] result, int result_cnt, short array[], int array_cnt, int d1, int d2, int d3, KeyParams KP)
	{
		int tmpMark = context.getTmpStorageMark();
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];
		byte[] ptF = context.getTmpStorage(tmpOff, KP.BYTES_PER_POLY);
		int F_cnt = tmpOff[0];
		byte[] ptG = context.getTmpStorage(tmpOff, KP.BYTES_PER_POLY);
		int G_cnt = tmpOff[0];

		if (d1 != 0)
		{
			byte[] g = context.getTmpStorage(tmpOff, KP.N + 1);
			int g_cnt = tmpOff[0];

			// g starts as 2 + x; the product with the F lists is written back over g, which works
			// because convolutionandadd writes its result only after accumulating. Adding 1 to the
			// constant gives f = 1 + (2 + x)F, of which only the parity bits are kept.
			g[g_cnt] = 2;
			g[g_cnt + 1] = 1;

			convolutionandadd(context, g, g_cnt, g, g_cnt, array, array_cnt, KP.N, KP.MOD_Q_FACT, d1, d2, d3);

			g[g_cnt] += 1;

			for (int i = 0; i < KP.N; i++)
			{
				if ((g[g_cnt + i] & 1) != 0)
					SETBITUCHR(ptF, F_cnt, i);
			}
		}
		else
		{
			// Packed form: each short supplies two bytes, low byte first.
			for (int i = 0; i < (KP.BYTES_PER_POLY + 1) / 2; i++)
			{
				ptF[F_cnt + 2 * i] = (byte)(array[array_cnt + i] & 0xff);
				ptF[F_cnt + 2 * i + 1] = (byte)((array[array_cnt + i] >> 8) & 0xff);
			}
		}

		if (NTRUBase.inverse2(context, ptG, G_cnt, ptF, F_cnt, KP.N) == false)
		{
			context.returnTmpShortStorage(sTmpMark);
			context.returnTmpStorage(tmpMark);
			return false;
		}

		for (int i = 0; i < KP.N; i++)
		{
			// The mod-2 inverse, one 0/1 coefficient per byte, seeds the lifting.
			result[result_cnt + i] = (byte)(BITCHAR(ptG, G_cnt, i));
		}

		// lift the inverse mod 2 to an inverse mod q
		byte[] lC = context.getTmpStorage(tmpOff, KP.N);
		int lC_cnt = tmpOff[0];
		byte[] lB_Buffer = context.getTmpStorage(tmpOff, KP.N);
		int lB_Buffer_cnt = tmpOff[0];
		for (int b_cnt = 0; b_cnt < 3; b_cnt++)
		{
			if (d1 != 0)
			{
				// lC = f*b computed as b*F, times (2 + x) with the top coefficient parked in
				// lB_Buffer[0] during the shift, plus b.
				convolutionandadd(context, lC, lC_cnt, result, result_cnt, array, array_cnt, KP.N, KP.MOD_Q_FACT, d1, d2, d3);
				lB_Buffer[lB_Buffer_cnt] = lC[lC_cnt + KP.N - 1];
				for (int cnt = KP.N - 1; cnt > 0; cnt--)
					lC[lC_cnt + cnt] = (byte)((lC[lC_cnt + cnt] << 1) + lC[lC_cnt + cnt - 1]);
				lC[lC_cnt] = (byte)((lC[lC_cnt] << 1) + lB_Buffer[lB_Buffer_cnt]);
				for (int i = 0; i < KP.N; i++)
					lC[lC_cnt + i] += result[result_cnt + i];
			}
			else
			{
				convolutionq2q(context, lC, lC_cnt, ptF, F_cnt, result, result_cnt, KP.N, KP.MOD_Q_FACT);
			}

			// Negating lC and adding 2 to its constant gives 2 - f*b; multiplying by b and copying
			// back completes one step.
			for (int i = 0; i < KP.N; i++)
			{
				lC[lC_cnt + i] = (byte)(KP.Q - lC[lC_cnt + i]);
			}
			lC[lC_cnt] = (byte)((lC[lC_cnt] + 2) & KP.MOD_Q_FACT);

			NTRUBase.convolutionqqq(context, lB_Buffer, lB_Buffer_cnt, result, result_cnt, lC, lC_cnt, KP.N, KP.MOD_Q_FACT, KP.K_BASE, KP.K_REC_BOUND);

			NTRUConst.memMoveOffset(result, result_cnt, lB_Buffer, lB_Buffer_cnt, KP.N);
		}

		context.returnTmpStorage(tmpMark);
		context.returnTmpShortStorage(sTmpMark);

		return true;
	}

	// result = (array * F1) * F2 + array * F3, with F1, F2, F3 given as index lists in delta
	private static final void convolutionandadd(Context context, byte[] result, int result_cnt, byte[] array, int array_cnt, short[] delta, int delta_cnt,
			short N, int mask, int d1, int d2, int d3)
	{
		// Both accumulators are byte scratch, so sums wrap modulo 256 before the final mask. Tzp
		// collects array*F1 first because F2 multiplies that product, while array*F3 goes into zp
		// directly; result is written only at the end, so it may be the same buffer as array.
		int tmpMark = context.getTmpStorageMark();
		int[] tmpOff = new int[1];
		byte[] zp = context.getTmpStorage(tmpOff, N);
		int zp_cnt = tmpOff[0];
		byte[] Tzp = context.getTmpStorage(tmpOff, N);
		int Tzp_cnt = tmpOff[0];

		int array_cnt_m = array_cnt + N;
		int zp_cnt_m = zp_cnt + N;
		int Tzp_cnt_m = Tzp_cnt + N;

		// Each list entry is a rotation amount: array's coefficients are added starting at
		// position delta[k] and wrap to 0 at N.
		for (int k = delta_cnt; k < delta_cnt + d1; k++)
		{
			int zpindex = Tzp_cnt + delta[k];
			int a = array_cnt;
			for (; zpindex < Tzp_cnt_m; zpindex++, a++)
				Tzp[zpindex] += array[a];

			for (zpindex = Tzp_cnt; a < array_cnt_m; zpindex++, a++)
				Tzp[zpindex] += array[a];
		}

		for (int k = delta_cnt + d1; k < delta_cnt + d1 + d2; k++)
		{
			int zpindex = zp_cnt + delta[k];
			int t = Tzp_cnt;
			for (; zpindex < zp_cnt_m; zpindex++, t++)
				zp[zpindex] += Tzp[t];

			for (zpindex = zp_cnt; t < Tzp_cnt_m; zpindex++, t++)
				zp[zpindex] += Tzp[t];
		}

		for (int k = delta_cnt + d1 + d2; k < delta_cnt + d1 + d2 + d3; k++)
		{
			int zpindex = zp_cnt + delta[k];
			int a = array_cnt;
			for (; zpindex < zp_cnt_m; zpindex++, a++)
				zp[zpindex] += array[a];

			for (zpindex = zp_cnt; a < array_cnt_m; zpindex++, a++)
				zp[zpindex] += array[a];
		}

		for (int zpindex = zp_cnt, r = result_cnt; zpindex < zp_cnt_m; zpindex++, r++)
		{
			result[r] = (byte)(zp[zpindex] & mask);
		}

		context.returnTmpStorage(tmpMark);
	}

	// Same as convolutionandadd, with unsigned coefficients reduced mod Q
	private static final void convolutionandaddQ(Context context, byte[] result, int result_cnt, byte[] array, int array_cnt, short[] delta, int delta_cnt,
			short N, short Q, int d1, int d2, int d3)
	{
		// Bytes are read unsigned and summed in shorts; each sum is reduced modulo Q only at the
		// end, with negative remainders lifted by Q.
		int sTmpMark = context.getTmpShortStorageMark();
		int[] tmpOff = new int[1];
		short[] zpShort = context.getTmpShortStorage(tmpOff, N);
		int zpShort_cnt = tmpOff[0];
		short[] Tzp = context.getTmpShortStorage(tmpOff, N);
		int Tzp_cnt = tmpOff[0];

		int array_cnt_m = array_cnt + N;
		int zpShort_cnt_m = zpShort_cnt + N;
		int Tzp_cnt_m = Tzp_cnt + N;

		for (int k = delta_cnt; k < delta_cnt + d1; k++)
		{
			int zpindex = Tzp_cnt + delta[k];
			int a = array_cnt;
			for (; zpindex < Tzp_cnt_m; zpindex++, a++)
				Tzp[zpindex] += array[a] & 0xff;

			for (zpindex = Tzp_cnt; a < array_cnt_m; zpindex++, a++)
				Tzp[zpindex] += array[a] & 0xff;
		}

		for (int k = delta_cnt + d1; k < delta_cnt + d1 + d2; k++)
		{
			int zpindex = zpShort_cnt + delta[k];
			int t = Tzp_cnt;
			for (; zpindex < zpShort_cnt_m; zpindex++, t++)
				zpShort[zpindex] += Tzp[t];

			for (zpindex = zpShort_cnt; t < Tzp_cnt_m; zpindex++, t++)
				zpShort[zpindex] += Tzp[t];
		}

		for (int k = delta_cnt + d1 + d2; k < delta_cnt + d1 + d2 + d3; k++)
		{
			int zpindex = zpShort_cnt + delta[k];
			int a = array_cnt;
			for (; zpindex < zpShort_cnt_m; zpindex++, a++)
				zpShort[zpindex] += array[a] & 0xff;

			for (zpindex = zpShort_cnt; a < array_cnt_m; zpindex++, a++)
				zpShort[zpindex] += array[a] & 0xff;
		}

		for (int zpindex = zpShort_cnt, r = result_cnt; zpindex < zpShort_cnt_m; zpindex++, r++)
		{
			zpShort[zpindex] %= Q;
			if (zpShort[zpindex] < 0)
				zpShort[zpindex] += Q;

			result[r] = (byte)zpShort[zpindex];
		}

		context.returnTmpShortStorage(sTmpMark);
	}

	/**
	 * Builds the SVES2 seed: the digest of the len message bytes after the random prefix and
	 * length byte, cut to H_BYTES if longer, followed by the B_BYTES random prefix. The whole
	 * digest is written first and the prefix then overwrites its tail, so the order matters.
	 * Example: a 32-byte digest with H_BYTES 16 returns 16 + B_BYTES.
	 */
	private final int MtoS(Context context, byte[] srcPtr, int srcPtrOff, byte[] scratchPtr, int scratchPtrOff, int len, KeyParams KP)
	{
		short bufShaHashLen = NTRUConst.NTRU_DIGESTLEN(KP.HASH_ALG);
		short bufShaHashLen2 = (bufShaHashLen > KP.H_BYTES) ? KP.H_BYTES : bufShaHashLen;

		context.hash(srcPtr, srcPtrOff + KP.B_BYTES + 1, len, scratchPtr, scratchPtrOff, false);

		NTRUConst.memMoveOffset(scratchPtr, scratchPtrOff + bufShaHashLen2, srcPtr, srcPtrOff, KP.B_BYTES);
		return bufShaHashLen2 + KP.B_BYTES;
	}

	/**
	 * Concatenates OID, the len message bytes after the random prefix and length byte, the B_BYTES
	 * prefix and, when HTRUNC_BYTES is nonzero, a truncated packing of this.publicKeyH; the
	 * returned total is the seed length, and callers size scratch as OID.length + len + B_BYTES +
	 * HTRUNC_BYTES.
	 */
	private final int MtoS2(Context context, byte[] srcPtr, int srcPtrOff, byte[] scratchPtr, int scratchPtrOff, int len, KeyParams KP, byte[] p1h)
	{
		int vPtr = 0;

		System.arraycopy(KP.OID, 0, scratchPtr, scratchPtrOff, KP.OID.length);
		vPtr += KP.OID.length;
		System.arraycopy(srcPtr, srcPtrOff + KP.B_BYTES + 1, scratchPtr, scratchPtrOff + vPtr, len);
		vPtr += len;
		System.arraycopy(srcPtr, srcPtrOff, scratchPtr, scratchPtrOff + vPtr, KP.B_BYTES);
		vPtr += KP.B_BYTES;
		if (KP.HTRUNC_BYTES != 0)
			vPtr += NTRUBase.packModQ(scratchPtr, scratchPtrOff + vPtr, this.publicKeyH, 0, KP.N, KP.Q, KP.HTRUNC_BYTES);

		return vPtr;
	}

	// Reduces an integer into the range [0, 239)
	private static final short mod239(int A)
	{
		// Example: -1 % 239 is -1 in Java, lifted to 238.
		int T = A % 239;
		if (T < 0)
			T += 239;

		return (short)T;
	}

	// Inverts the polynomial a modulo (239, x^nn - 1); writes the inverse to res when res is not null
	private static final boolean inverse239(Context context, byte[] res, int res_cnt, byte[] a, int a_cnt, int nn)
	{
		// Keeps four polynomials as windows into int arrays, each a start offset plus a degree: g
		// starts as a, f as x^nn - 1, b as 1 and c as 0. A zero constant in g divides g by x and
		// multiplies c by x, counted in shift; otherwise, with deg g kept at least deg f by
		// swapping pairs, u*f is subtracted from g to clear its constant and u*c from b. It ends
		// when g is zero (no inverse) or constant (inverse = b / g rotated back by shift).
		boolean isInvertible = false;
		int[] g_c = new int[nn + 1];
		int[] f_c = new int[nn + 1];
		int[] b_c = new int[nn + 1];
		int[] c_c = new int[nn + 1];
		int g = 0;
		int f = 0;
		int b = nn;
		int c = nn;
		int logg = 8;
		int logf = 8;

		for (int cnt = 0; cnt <= nn; cnt++)
		{
			c_c[cnt] = 0;
			b_c[cnt] = 0;
			f_c[cnt] = 0;
			g_c[cnt] = 0;
		}

		int shift = 0;
		b_c[b] = 1;
		int degb = 0;
		int degc = 0;
		// f = x^nn - 1
		f_c[f + nn] = 1;
		f_c[f] = 238;
		int degf = nn;

		for (int cnt = 0; cnt < nn; cnt++)
		{
			g_c[g + cnt] = a[a_cnt + cnt] & 0xff;
		}

		int degg;
		// Stops at degree 0, so an all-zero a enters the loop with a zero constant, is shifted to
		// degg -1 and reports false.
		for (degg = nn - 1; g_c[g + degg] == 0 && degg > 0; degg--)
		{
		}

		while (true)
		{
			// Constants are tested through mod239 because coefficients stay unreduced between
			// reduction passes.
			if (degg >= 0 && mod239(g_c[g]) == 0)
			{
				// divide g by x
				g++;
				degg--;
				c--;
				degc++;
				shift++;
				continue;
			}
			if (degg < 0)
				break;

			if (degg != 0)
			{
				// Swapping keeps deg f <= deg g, so subtracting u*f never raises g's degree; b and
				// c and the two growth bounds swap along with g and f.
				if (degg < degf)
				{
					int[] tmpArr = g_c;
					g_c = f_c;
					f_c = tmpArr;
					int tmp = g;
					g = f;
					f = tmp;
					tmp = degg;
					degg = degf;
					degf = tmp;
					tmp = logg;
					logg = logf;
					logf = tmp;
					tmpArr = b_c;
					b_c = c_c;
					c_c = tmpArr;
					tmp = b;
					b = c;
					c = tmp;
					tmp = degb;
					degb = degc;
					degc = tmp;
				}
				// logg and logf are running growth bounds; once past the limits tested here the
				// affected pair is reduced with mod239 and its bound reset to 8.
				if (logg > 30)
				{
					logg = 8;
					for (int i = g; i < g + degg + 1; i++)
						g_c[i] = mod239(g_c[i]);
					for (int i = b; i < b + degb + 1; i++)
						b_c[i] = mod239(b_c[i]);
				}
				if (logf + 8 > 28)
				{
					logf = 8;
					for (int i = f; i < f + degf + 1; i++)
						f_c[i] = mod239(f_c[i]);
					for (int i = c; i < c + degc + 1; i++)
						c_c[i] = mod239(c_c[i]);
				}
				logg = logg + 1 > logf + 8 ? logg + 1 : logf + 8;

				// u = g0 / f0 modulo 239 through the inverse table, so g0 - u*f0 is a multiple of
				// 239 and the next pass divides g by x.
				short u = mod239(mod239(g_c[g]) * BYTE2USHORT(inverseMod239[mod239(f_c[f])]));
				// g -= u * f
				for (int i = 0; i <= degf; i++)
				{
					g_c[g + i] -= u * f_c[f + i];
				}
				// b -= u * c
				if (degb <= degc)
				{
					// b's window moves down by degc - degb so it can hold degc + 1 coefficients
					// without passing its old end; coefficient k becomes b[k] - u*c[k] for k <=
					// degb and -u*c[k] above that.
					int dst = b + degb - degc;
					int src = b;
					int ci = c;
					while (ci <= c + degb)
					{
						b_c[dst++] = b_c[src++] - u * c_c[ci++];
					}
					while (ci <= c + degc)
					{
						b_c[dst++] = -u * c_c[ci++];
					}
					b += degb - degc;
					degb = degc;
					continue;
				}
				// Otherwise b is the longer one and u*c is subtracted in place, coefficient by
				// coefficient.
				int dst = b;
				int ci = c;
				while (ci <= c + degc)
				{
					b_c[dst++] -= u * c_c[ci++];
				}
				continue;
			}

			// g is a nonzero constant: the inverse is b / g, rotated back by the accumulated shift
			if (res != null)
			{
				// A zero table entry means the constant is 0 modulo 239, so there is no inverse.
				short inv = BYTE2USHORT(inverseMod239[mod239(g_c[g])]);
				if (inv == 0)
					break;
				if (degb > nn)
					degb = nn;
				// Output coefficient j is inv * b[(j + rot) mod nn]: the high part of b first,
				// zeros where b has no coefficient, then b's start wrapping to the top, which
				// multiplies by x^-shift in the cyclic ring.
				int rot = shift % nn;
				if (rot < 0)
					rot += nn;
				int limit = res_cnt + degb + 1 - rot;
				int out = res_cnt;
				int bi = b + rot;
				// Below this bound each product is reduced once; above it every b coefficient is
				// reduced with mod239 before multiplying by inv.
				if (logg + 8 < 30)
				{
					while (out < limit)
					{
						res[out++] = (byte)mod239(inv * b_c[bi++]);
					}
					limit = res_cnt + nn - rot;
					while (out < limit)
					{
						res[out++] = 0;
					}
					limit = res_cnt + nn;
					bi = b;
					while (out < limit)
					{
						res[out++] = (byte)mod239(inv * b_c[bi++]);
					}
				}
				else
				{
					while (out < limit)
					{
						res[out++] = (byte)mod239(inv * mod239(b_c[bi++]));
					}
					limit = res_cnt + nn - rot;
					while (out < limit)
					{
						res[out++] = 0;
					}
					limit = res_cnt + nn;
					bi = b;
					while (out < limit)
					{
						res[out++] = (byte)mod239(inv * mod239(b_c[bi++]));
					}
				}
			}
			isInvertible = true;
			break;
		}

		// The working arrays are zeroed before returning, whether or not an inverse was found.
		for (int cnt = 0; cnt <= nn; cnt++)
		{
			c_c[cnt] = 0;
			b_c[cnt] = 0;
			f_c[cnt] = 0;
			g_c[cnt] = 0;
		}

		return isInvertible;
	}
}
