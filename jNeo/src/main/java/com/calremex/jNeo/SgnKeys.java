package com.calremex.jNeo;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * NTRUSign key pair, N = 251, q = 128. f, f', f1 and f1' are bit polynomials of 32 bytes, F holds
 * small signed coefficients, h and h1 - h are residues mod 128.
 *
 * The code fixes no meaning for the four signing parameter sets; it is decided here: 14 signs a
 * message representative of 251 coefficients with one basis, 16 a product-form one, and 18 and 20
 * do the same with a perturbation basis.
 */
public class SgnKeys extends NTRUSignBase
{
	private static final short N = NTRUSign_N;
	private static final BigInteger Q = BigInteger.valueOf(NTRUSign_q);

	private byte paramSet;
	byte[] publicKeyh;
	byte[] privateKeyf;
	byte[] privateKeyF;
	byte[] privateKeyfprime;
	byte[] privateKeyf1;
	byte[] privateKeyf1prime;
	byte[] privateKeyh1minush;

	// Primes p = 1 mod N below 2^31 whose product is above twice the Hadamard bound 73^(251/2)
	// (777 bits) on a resultant and on the coefficients of its adjugate; W[i] has order N mod P[i].
	private static final long[] P = new long[26];
	private static final long[] W = new long[26];
	private static final BigInteger M;
	private static final BigInteger[] CRT = new BigInteger[26];
	private static final double[] COS = new double[N];
	private static final double[] SIN = new double[N];

	static
	{
		int n = 0;
		for (long p = (((1L << 31) - 1) / (2 * N)) * 2 * N + 1; n < P.length; p -= 2 * N)
		{
			BigInteger bp = BigInteger.valueOf(p);
			if (!bp.isProbablePrime(40))
				continue;
			long w = 1;
			for (long g = 2; w == 1; g++)
				w = BigInteger.valueOf(g).modPow(BigInteger.valueOf((p - 1) / N), bp).longValue();
			P[n] = p;
			W[n++] = w;
		}
		BigInteger m = BigInteger.ONE;
		for (long p : P)
			m = m.multiply(BigInteger.valueOf(p));
		M = m;
		for (int i = 0; i < P.length; i++)
		{
			BigInteger bp = BigInteger.valueOf(P[i]), mi = M.divide(bp);
			CRT[i] = mi.multiply(mi.modInverse(bp));
		}
		for (int i = 0; i < N; i++)
		{
			COS[i] = Math.cos(2 * Math.PI * i / N);
			SIN[i] = Math.sin(2 * Math.PI * i / N);
		}
	}

	// Constructor for generating a new keypair from the context's random numbers
	public SgnKeys(Context context, byte paramSet) throws NTRUException
	{
		checkParamSet(paramSet);
		this.paramSet = paramSet;
		publicKeyh = new byte[N];
		privateKeyf = new byte[NTRUSign_BYTES_PER_POLY];
		byte[] g = new byte[NTRUSign_BYTES_PER_POLY];
		int[] F = createBasis(context, privateKeyf, g);
		if (!usePerturbations())
		{
			// basis (f, g), (F, G): h = f^-1 * g; only f and F are kept
			privateKeyF = toBytes(F);
			byte[] gc = new byte[N];
			for (int i = 0; i < N; i++)
				gc[i] = (byte)BITCHAR(g, 0, i);
			divide(context, publicKeyh, privateKeyf, gc);
		}
		else
		{
			// two transposed bases (f, F), (f', G) and (f1, F1), (f1', G1): h = f^-1 * F and
			// h1 = f1^-1 * F1
			privateKeyfprime = g;
			privateKeyf1 = new byte[NTRUSign_BYTES_PER_POLY];
			privateKeyf1prime = new byte[NTRUSign_BYTES_PER_POLY];
			int[] F1 = createBasis(context, privateKeyf1, privateKeyf1prime);
			privateKeyh1minush = new byte[N];
			divide(context, publicKeyh, privateKeyf, toBytes(F));
			divide(context, privateKeyh1minush, privateKeyf1, toBytes(F1));
			for (int i = 0; i < N; i++)
				privateKeyh1minush[i] = MOD128((byte)(privateKeyh1minush[i] - publicKeyh[i]));
		}
	}

	/**
	 * Imports the blobs of exportPubKey and exportPrivKey. The private blob holds h as well, so
	 * either buffer may be null; when the private one is given, the public one is not read.
	 */
	public SgnKeys(byte[] bufPub, int offsetPub, int cbPub, byte[] bufPriv, int offsetPriv, int cbPriv, boolean pack)
			throws NTRUException
	{
		boolean priv = bufPriv != null;
		byte[] buf = priv ? bufPriv : bufPub;
		int off = priv ? offsetPriv : offsetPub;
		int len = priv ? cbPriv : cbPub;
		if (buf == null)
			throw new NTRUException(NTRUException.NTRU_NULLDATPTR);
		if (len < 4 || off + len > buf.length)
			throw new NTRUException(NTRUException.NTRU_BADLENGTH);
		paramSet = buf[off + 1];
		checkParamSet(paramSet);
		if (buf[off] != (priv ? NTRUConst.NTRU_SIGNING_KEY | NTRUConst.NTRU_PRIVATE_KEY : NTRUConst.NTRU_SIGNING_KEY | NTRUConst.NTRU_PUBLIC_KEY))
			throw new NTRUException(NTRUException.NTRU_TYPEMISMATCH);
		if (buf[off + 2] != NTRUConst.NTRU_KEYSOURCE_FORMAT_2)
			throw new NTRUException(NTRUException.NTRU_BADVERSION);
		if (buf[off + 3] != NTRUConst.NTRU_HASHALGO(paramSet))
			throw new NTRUException(NTRUException.NTRU_HASHALG);
		if (len != (priv ? privKeyExportSize(paramSet, pack) : pubKeyExportSize(paramSet, pack)))
			throw new NTRUException(NTRUException.NTRU_BADLENGTH);

		publicKeyh = new byte[N];
		off += 4 + maybeUnpackModQ(publicKeyh, 0, buf, off + 4, N, NTRUSign_q, pack);
		if (!priv)
			return;
		privateKeyf = Arrays.copyOfRange(buf, off, off += NTRUSign_BYTES_PER_POLY);
		if (!usePerturbations())
		{
			privateKeyF = Arrays.copyOfRange(buf, off, off + N);
			return;
		}
		privateKeyfprime = Arrays.copyOfRange(buf, off, off += NTRUSign_BYTES_PER_POLY);
		privateKeyf1 = Arrays.copyOfRange(buf, off, off += NTRUSign_BYTES_PER_POLY);
		privateKeyf1prime = Arrays.copyOfRange(buf, off, off += NTRUSign_BYTES_PER_POLY);
		privateKeyh1minush = new byte[N];
		maybeUnpackModQ(privateKeyh1minush, 0, buf, off, N, NTRUSign_q, pack);
	}

	private static void checkParamSet(byte paramSet) throws NTRUException
	{
		if (paramSet != NTRUConst.NTRU_PARAMSET_EES251SP2 && paramSet != NTRUConst.NTRU_PARAMSET_EES251SP4 && paramSet != NTRUConst.NTRU_PARAMSET_EES251SP6 && paramSet != NTRUConst.NTRU_PARAMSET_EES251SP8)
			throw new NTRUException(NTRUException.NTRU_BADKEYSTRENGTH);
	}

	public boolean compositeM()
	{
		return paramSet == NTRUConst.NTRU_PARAMSET_EES251SP4 || paramSet == NTRUConst.NTRU_PARAMSET_EES251SP8;
	}

	public boolean usePerturbations()
	{
		return paramSet == NTRUConst.NTRU_PARAMSET_EES251SP6 || paramSet == NTRUConst.NTRU_PARAMSET_EES251SP8;
	}

	public static int pubKeyExportSize(byte paramSet, boolean pack)
	{
		return 4 + maybePackModQ(null, 0, null, 0, N, NTRUSign_q, pack);
	}

	/**
	 * Header and h, then f and F, or with perturbation f, f', f1, f1' and h1 - h.
	 */
	public static int privKeyExportSize(byte paramSet, boolean pack)
	{
		if (paramSet == NTRUConst.NTRU_PARAMSET_EES251SP6 || paramSet == NTRUConst.NTRU_PARAMSET_EES251SP8)
			return pubKeyExportSize(paramSet, pack) + 4 * NTRUSign_BYTES_PER_POLY + maybePackModQ(null, 0, null, 0, N, NTRUSign_q, pack);
		return pubKeyExportSize(paramSet, pack) + NTRUSign_BYTES_PER_POLY + N;
	}

	public byte[] exportPubKey(boolean pack)
	{
		byte[] buf = new byte[pubKeyExportSize(paramSet, pack)];
		writeHeader(buf, NTRUConst.NTRU_SIGNING_KEY | NTRUConst.NTRU_PUBLIC_KEY, pack);
		return buf;
	}

	public byte[] exportPrivKey(boolean pack) throws NTRUException
	{
		if (privateKeyf == null)
			throw new NTRUException(NTRUException.NTRU_SGNPRVKEYPTR);
		byte[] buf = new byte[privKeyExportSize(paramSet, pack)];
		int off = writeHeader(buf, NTRUConst.NTRU_SIGNING_KEY | NTRUConst.NTRU_PRIVATE_KEY, pack);
		if (!usePerturbations())
		{
			System.arraycopy(privateKeyf, 0, buf, off, NTRUSign_BYTES_PER_POLY);
			System.arraycopy(privateKeyF, 0, buf, off + NTRUSign_BYTES_PER_POLY, N);
			return buf;
		}
		byte[][] bits = { privateKeyf, privateKeyfprime, privateKeyf1, privateKeyf1prime };
		for (byte[] b : bits)
		{
			System.arraycopy(b, 0, buf, off, NTRUSign_BYTES_PER_POLY);
			off += NTRUSign_BYTES_PER_POLY;
		}
		maybePackModQ(buf, off, privateKeyh1minush, 0, N, NTRUSign_q, pack);
		return buf;
	}

	// bits, parameter set, key source 4 as in Signature, hash algorithm, then h
	private int writeHeader(byte[] buf, int bits, boolean pack)
	{
		buf[0] = (byte)bits;
		buf[1] = paramSet;
		buf[2] = NTRUConst.NTRU_KEYSOURCE_FORMAT_2;
		buf[3] = NTRUConst.NTRU_HASHALGO(paramSet);
		return 4 + maybePackModQ(buf, 4, publicKeyh, 0, N, NTRUSign_q, pack);
	}

	private static byte[] toBytes(int[] a)
	{
		byte[] b = new byte[N];
		for (int i = 0; i < N; i++)
			b[i] = (byte)a[i];
		return b;
	}

	/**
	 * Draws binary a (df ones, invertible mod 2) and b (dg ones) into the bit arrays and returns A
	 * of the basis (a, b), (A, B) with a * B - b * A = q. With rho_a * a = R_a and rho_b * b = R_b
	 * (resultants with x^N - 1) and alpha * R_a + beta * R_b = 1, A = -q * beta * rho_b and
	 * B = q * alpha * rho_a. (A, B) is then size-reduced against (a, b); a basis with a norm of A
	 * or B above NTRUSign_Keygen_CNorm is drawn again.
	 */
	private static int[] createBasis(Context context, byte[] a, byte[] b)
	{
		while (true)
		{
			drawBinary(context, a, NTRUSign_df);
			drawBinary(context, b, NTRUSign_dg);
			if (!divide(context, null, a, null))
				continue;
			BigInteger[] ra = resultant(a), rb = resultant(b);
			if (!ra[N].gcd(rb[N]).equals(BigInteger.ONE))
				continue;
			BigInteger alpha = ra[N].modInverse(rb[N].abs());
			BigInteger beta = BigInteger.ONE.subtract(alpha.multiply(ra[N])).divide(rb[N]);
			BigInteger[] A = new BigInteger[N], B = new BigInteger[N];
			for (int i = 0; i < N; i++)
			{
				A[i] = beta.multiply(rb[i]).multiply(Q).negate();
				B[i] = alpha.multiply(ra[i]).multiply(Q);
			}
			reduce(A, B, a, b);
			BigInteger normA = BigInteger.ZERO, normB = BigInteger.ZERO;
			for (int i = 0; i < N; i++)
			{
				normA = normA.add(A[i].multiply(A[i]));
				normB = normB.add(B[i].multiply(B[i]));
			}
			if (normA.max(normB).compareTo(BigInteger.valueOf(NTRUSign_Keygen_CNorm * NTRUSign_Keygen_CNorm)) > 0)
				continue;
			int[] F = new int[N];
			for (int i = 0; i < N; i++)
				F[i] = A[i].intValue();
			return F;
		}
	}

	private static void drawBinary(Context context, byte[] bits, short d)
	{
		NTRUConst.memClrOffset(bits, 0, bits.length);
		EncKeys.getRandomBinary(bits, 0, context.getRandomNumber(), N, d, true);
	}

	/**
	 * out = f^-1 * x mod q, f a bit polynomial. The inverse mod 2 from inverse2 is lifted by
	 * b = b * (2 - f * b) to mod 4, 16 and 256. With a null out only invertibility is tested.
	 */
	private static boolean divide(Context context, byte[] out, byte[] f, byte[] x)
	{
		byte[] bits = new byte[NTRUSign_BYTES_PER_POLY];
		if (!inverse2(context, bits, 0, f, 0, N))
			return false;
		if (out == null)
			return true;
		byte[] inv = new byte[N], t = new byte[N];
		for (int i = 0; i < N; i++)
			inv[i] = (byte)BITCHAR(bits, 0, i);
		for (int k = 0; k < 3; k++)
		{
			NTRU_convolutionbinaryCBC(t, 0, f, 0, inv, 0, N, 0);
			for (int i = 0; i < N; i++)
				t[i] = (byte)-t[i];
			t[0] += 2;
			convolutionqqq(context, inv, 0, inv, 0, t, 0, N, 127, 256, 3);
		}
		convolutionqqq(context, out, 0, inv, 0, x, 0, N, 127, 256, 3);
		return true;
	}

	/**
	 * Returns rho[0..N-1] and R = rho[N] with rho * a = R mod x^N - 1, R the resultant of a and
	 * x^N - 1. Mod each prime, a DFT splits the ring into N fields: a^(i) = a(w^i),
	 * R = prod a^(i) and rho^(i) = prod over j != i of a^(j). The CRT gives the integers.
	 */
	private static BigInteger[] resultant(byte[] a)
	{
		long[][] r = new long[P.length][N + 1];
		long[] pw = new long[N], v = new long[N], pre = new long[N + 1];
		for (int t = 0; t < P.length; t++)
		{
			long p = P[t];
			pw[0] = 1;
			for (int k = 1; k < N; k++)
				pw[k] = pw[k - 1] * W[t] % p;
			pre[0] = 1;
			for (int i = 0; i < N; i++)
			{
				long s = 0;
				for (int j = 0; j < N; j++)
					if (BITCHAR(a, 0, j) == 1)
						s += pw[i * j % N];
				v[i] = s % p;
				pre[i + 1] = pre[i] * v[i] % p;
			}
			r[t][N] = pre[N];
			// v[i] becomes rho^(i); the inverse DFT divides by N
			long suf = 1;
			for (int i = N - 1; i >= 0; i--)
			{
				long vi = v[i];
				v[i] = pre[i] * suf % p;
				suf = suf * vi % p;
			}
			long nInv = BigInteger.valueOf(N).modInverse(BigInteger.valueOf(p)).longValue();
			for (int j = 0; j < N; j++)
			{
				long s = 0;
				for (int i = 0; i < N; i++)
					s = (s + v[i] * pw[(N - i * j % N) % N]) % p;
				r[t][j] = s * nInv % p;
			}
		}
		BigInteger[] res = new BigInteger[N + 1];
		BigInteger half = M.shiftRight(1);
		for (int j = 0; j <= N; j++)
		{
			BigInteger x = BigInteger.ZERO;
			for (int t = 0; t < P.length; t++)
				x = x.add(CRT[t].multiply(BigInteger.valueOf(r[t][j])));
			x = x.mod(M);
			res[j] = x.compareTo(half) > 0 ? x.subtract(M) : x;
		}
		return res;
	}

	/**
	 * Size reduction: k = round((A * a' + B * b') / (a * a' + b * b')), a'(x) = a(1/x), computed
	 * by a complex DFT on the top 50 bits of A and B; (A, B) -= k * (a, b) until k is 0.
	 */
	private static void reduce(BigInteger[] A, BigInteger[] B, byte[] a, byte[] b)
	{
		double[] ca = new double[N], cb = new double[N];
		for (int i = 0; i < N; i++)
		{
			ca[i] = BITCHAR(a, 0, i);
			cb[i] = BITCHAR(b, 0, i);
		}
		double[][] fa = dft(ca, new double[N], 1), fb = dft(cb, new double[N], 1);
		double[] x = new double[N], y = new double[N], kr = new double[N], ki = new double[N];
		long[] k = new long[N];
		for (int round = 0; round < 100; round++)
		{
			int s = 0;
			for (int i = 0; i < N; i++)
				s = Math.max(s, Math.max(A[i].bitLength(), B[i].bitLength()));
			s = Math.max(0, s - 50);
			for (int i = 0; i < N; i++)
			{
				x[i] = A[i].shiftRight(s).doubleValue();
				y[i] = B[i].shiftRight(s).doubleValue();
			}
			double[][] fx = dft(x, new double[N], 1), fy = dft(y, new double[N], 1);
			for (int i = 0; i < N; i++)
			{
				double d = N * (fa[0][i] * fa[0][i] + fa[1][i] * fa[1][i] + fb[0][i] * fb[0][i] + fb[1][i] * fb[1][i]);
				kr[i] = (fx[0][i] * fa[0][i] + fx[1][i] * fa[1][i] + fy[0][i] * fb[0][i] + fy[1][i] * fb[1][i]) / d;
				ki[i] = (fx[1][i] * fa[0][i] - fx[0][i] * fa[1][i] + fy[1][i] * fb[0][i] - fy[0][i] * fb[1][i]) / d;
			}
			double[] kd = dft(kr, ki, -1)[0];
			boolean zero = true;
			for (int i = 0; i < N; i++)
			{
				k[i] = Math.round(kd[i]);
				zero &= k[i] == 0;
			}
			if (zero)
				return;
			subtract(A, k, a, s);
			subtract(B, k, b, s);
		}
	}

	// A -= (k * a) << s
	private static void subtract(BigInteger[] A, long[] k, byte[] a, int s)
	{
		for (int j = 0; j < N; j++)
		{
			long sum = 0;
			for (int i = 0; i < N; i++)
				if (BITCHAR(a, 0, i) == 1)
					sum += k[(j - i + N) % N];
			A[j] = A[j].subtract(BigInteger.valueOf(sum).shiftLeft(s));
		}
	}

	// X[i] = sum over j of x[j] * e^(sign * 2 pi i * i * j / N)
	private static double[][] dft(double[] re, double[] im, int sign)
	{
		double[][] out = new double[2][N];
		for (int i = 0; i < N; i++)
		{
			double sr = 0, si = 0;
			for (int j = 0; j < N; j++)
			{
				int e = i * j % N;
				sr += re[j] * COS[e] - sign * im[j] * SIN[e];
				si += im[j] * COS[e] + sign * re[j] * SIN[e];
			}
			out[0][i] = sr;
			out[1][i] = si;
		}
		return out;
	}
}
