/*
 * Helpers for NTRU polynomial arithmetic, with each polynomial held in a byte array at an explicit
 * offset. inverse2 inverts a bit-packed polynomial modulo 2 and x^n - 1. convolutionqqq multiplies
 * two byte-coefficient polynomials through the recursive KaratsubaMod128 and folds the product
 * cyclically. The pack and unpack pairs convert between one 7-bit value per byte and a dense
 * stream of 7 bits per value. Each routine that draws scratch from the Context takes a mark first
 * and restores it before returning, so nested calls share the pool like a stack.
 */
package com.calremex.jNeo;

public class NTRUBase {
	protected static final int KaratsubaRecursionBound = 3;
	
	/**
	 * Inverts f modulo 2 and x^n - 1 by the almost-inverse method, writes the inverse into h, and
	 * returns false when none exists. Coefficient j is bit j&7 of byte j>>3. a starts as f, b as
	 * x^n + 1, and g and garb are their cofactors. k counts the factors of x divided out of a,
	 * which the final rotation undoes. Bits of h are only ever set, so h must arrive cleared.
	 */
	protected static boolean inverse2(Context tc,
	                                  byte[] h, int hOff, byte[] f, int fOff, int n)
    {
	    boolean success = true;
	    boolean swap = false;
	    int deg_f, deg_b, deg_g, deg_garb, k, min;
	    int j;
	
	    // For n = 251 this gives 2*(15+1) = 32 bytes, 256 bits, enough to hold x^251. The extra
	    // byte allocated below lets the shift loops touch one byte past the top degree.
	    short N_max = (short)(2*((n>>4)+1));
	
		int[] outOffHolder = new int[1];
		int beforeTmp = tc.getTmpStorageMark();
		byte[] a = tc.getTmpStorage(outOffHolder, N_max+1);
		int aOff = outOffHolder[0];
		byte[] b = tc.getTmpStorage(outOffHolder, N_max+1);
		int bOff = outOffHolder[0];
		byte[] g = tc.getTmpStorage(outOffHolder, N_max+1);
		int gOff = outOffHolder[0];
		byte[] garb = tc.getTmpStorage(outOffHolder, N_max+1);
		int garbOff = outOffHolder[0];
	
	    k = 0;
	
	    NTRUConst.memMoveOffset(a, aOff, f, fOff, N_max);
	    
	    // b = x^N + 1
	    b[bOff] |= 0x01;
	    // b and g get their bits by OR, so this relies on the scratch starting at zero. For n =
	    // 251 the top bit lands in byte 31, bit 3.
	    b[bOff+(n>>>3)] |= 1 << (n&7);
	
	    // g = 1
	    g[gOff] |= 0x01;
	    deg_g = 0;
	    deg_garb = 0;
	    deg_b = n;
	    // deg_f ends at -1 when f has no set bit below n.
	    for (j = n - 1; j >= 0 && BITCHAR(a, aOff, j) == 0; j--);
	    deg_f = j;
		
	    for (;;)
	    {
	        if ((a[aOff]&0x01)!=0)
	        {
	            if (deg_f < 0) {
	            	success = false;
	            	break;
	            }
	
	            if (deg_f == 0)
	            {
	                // h(x) = x^(-k) * g(x) mod (x^N - 1)
	                int k_n = k % n;
	                // a has reached 1, so g times x^-k is the inverse. Bit j of h takes bit (j+k)
	                // mod n of g; for n = 7 and k = 3, g's bit 3 becomes h's bit 0.
	                for (j = 0; j < n; j++)
	                {
	                    if (BITCHAR(g, gOff, (j + k_n) % n) != 0)
	                        SETBITUCHR(h,hOff,j);
	                }
	        	    break;
	            }
	
	            // The swap of a with b and g with garb, together with their degrees, makes b the
	            // one of lower degree before it is added. After the addition deg_f stays an upper
	            // bound and is not recomputed.
	            if (deg_f < deg_b)
	            {
	            	byte[] tempBuf = a;
	            	a = b;
	            	b = tempBuf;
	            	int tempOff = aOff;
	            	aOff = bOff;
	            	bOff = tempOff;
	
	                min = deg_f;
	                deg_f = deg_b;
	                deg_b = min;
	
		        	tempBuf = g;
		        	g = garb;
		        	garb = tempBuf;
		        	tempOff = gOff;
		        	gOff = garbOff;
		        	garbOff = tempOff;

		        	min = deg_g;
		        	deg_g = deg_garb;
		        	deg_garb = min;
	                swap = !swap;
	            }
	
	            // a(x) = a(x) + b(x) mod 2
	            for (j = 0; j <= deg_b>>>3; j++)
	                a[aOff+j] ^= b[bOff+j];
	
	            // g(x) = g(x) + garb(x) mod 2
	            for (j = 0; j <= deg_garb>>>3; j++)
	                g[gOff+j] ^=  garb[garbOff+j];
	            if (deg_g < deg_garb)
	                deg_g = deg_garb;
	        }
	        else
	        {
	            // a has no set bit left within its degree bound, so it is zero and f has no
	            // inverse.
	            if (deg_f == -1) // f is not invertible
	            {
	            	success = false;
	            	break;
	            }
	
	            // a(x) >>= 1
	            for (j = 0; j <= deg_f/8; j++)
	                a[aOff+j] = (byte)(((a[aOff+j] >>> 1) & 0x7F) | (a[aOff+j + 1] << 7));
	
	            // garb(x) <<= 1
	            for (j = (deg_garb>>>3) + 1; j > 0; j--)
	                garb[garbOff+j] = (byte)(((garb[garbOff+j - 1] >>> 7) & 0x01) | ((garb[garbOff+j] << 1) & 0xFE));
	            // The loop above carried each byte's top bit into the next byte, so byte 0 only
	            // shifts and gets a zero in bit 0.
	            garb[garbOff] = (byte)(garb[garbOff]<<1);
	            deg_f--;
	            deg_garb++;
	            k++;
	        }
	    }
	    // All four buffers are released together by restoring the entry mark.
	    tc.returnTmpStorage(beforeTmp);
	    return success;
    }

	/**
	 * Multiplies in1 by in2 modulo x^N - 1 with byte coefficients. The inputs are zero-padded to
	 * N_size, so N_size must be at least N and must stay even through karamod halvings.
	 * Coefficient j+N of the full product wraps onto j because x^N is 1. q acts as a bit mask, so
	 * 127 keeps each result mod 128.
	 */
	protected static void convolutionqqq(Context tc, byte[] out, int outOff,
	        byte[] in1, int in1Off,
	        byte[] in2, int in2Off,
	        short N, int q, int N_size, int karamod)
	{
		int beforeTmp = tc.getTmpStorageMark();
		int[] outOffHolder = new int[1];
		byte[] a = tc.getTmpStorage(outOffHolder, N_size);
		int aOff = outOffHolder[0];
		byte[] b = tc.getTmpStorage(outOffHolder, N_size);
		int bOff = outOffHolder[0];
		byte[] res = tc.getTmpStorage(outOffHolder, N_size<<1);
		int resOff = outOffHolder[0];
	
		NTRUConst.memMoveOffset(a, aOff, in1, in1Off, N);
		NTRUConst.memMoveOffset(b, bOff, in2, in2Off, N);
	
	    NTRUConst.memClrOffset(a,aOff+N, N_size-N);
	    NTRUConst.memClrOffset(b,bOff+N, N_size-N);
	
	    KaratsubaMod128(tc, res, resOff, a, aOff, b, bOff, N_size, 0, karamod);
	    for (int j = 0; j < N; j++)
	        out[j + outOff] = (byte)((res[j+resOff] + res[j + N+resOff]) & q);
	    
	    tc.returnTmpStorage(beforeTmp);
	}

	/**
	 * Karatsuba product of two N-coefficient polynomials into 2N bytes of res, with all sums
	 * wrapping mod 256. At level == karamod it uses schoolbook multiplication; otherwise it halves
	 * N. For example, N = 256 with karamod 3 ends in 32-coefficient blocks.
	 */
	protected static void KaratsubaMod128(Context tc, byte[] res, int rOff,
	                                      byte[] a, int aOff, byte[] b, int bOff, int N, int level, int karamod)
	{
	    if (level == karamod)
	    {
		    // Cleared first because the loop below accumulates with +=.
		    NTRUConst.memClrOffset(res, rOff, 2*N);
	        for (int i=aOff, kStart=rOff ; i<aOff + N ; i++, kStart++)
	            for (int j=bOff, k=kStart ; j<bOff + N ; j++, k++)
	                res[k]+=(byte)(a[i] * b[j]);
	        return;
	    }
	    
		int beforeTmp = tc.getTmpStorageMark();
	    int N2 = N >> 1;
		int[] outOffHolder = new int[1];
		// One 2N-byte block holds the middle product at pos_r (N bytes), a_low + a_high at pos_f
		// and b_low + b_high at pos_g (N2 bytes each).
		byte[] r = tc.getTmpStorage(outOffHolder, 2 * N);
		int pos_r = outOffHolder[0];
		int pos_f = pos_r + N;
		int pos_g = pos_f + N2;
	
	    // f = a_low + a_high, g = b_low + b_high
	    for (int j=0 ; j<N2 ; j++)
	    {
	    	r[pos_f + j]=(byte)(a[aOff+j] + a[aOff+j + N2]);
	    	r[pos_g + j]=(byte)(b[bOff+j] + b[bOff+j + N2]);    	
	    }
	
	    // The low and high products must be in res before the middle term subtracts them.
	    KaratsubaMod128(tc, res,rOff,a,aOff,b,bOff,N2,level+1,karamod);
	    KaratsubaMod128(tc, res,rOff + N,a,aOff + N2,b,bOff + N2,N2,level+1,karamod); 
	    KaratsubaMod128(tc, r,pos_r,r,pos_f,r,pos_g,N2,level+1,karamod);
	
	    // middle term: f*g - low product - high product
	    for (int j=0 ; j<N ; j++)
	        r[pos_r + j]+=(byte)(256 - res[rOff + j] + (256 - res[rOff + N + j]));

	    // This add overlaps both half products, so it must follow the subtraction that reads them.
	    // 256 - x above adds -x mod 256; for x = -1 it gives 257, which stores as 1.
	    for (int j=0 ; j<N ; j++)
	        res[rOff + N2 + j]+=r[pos_r + j];

	    tc.returnTmpStorage(beforeTmp);
	}

	/**
	 * Bit n&7 of byte n>>>3 as 0 or 1; n = 10 reads bit 2 of byte 1.
	 */
	protected static final int BITCHAR(byte[] a, int offset, int n)
    {
		return (((a[(offset + ((n)>>>3))]&(1<<((n)&0x07)))!=0) ? 1 : 0);
    }

	/**
	 * Packs 16 bits per short, so n = 20 reads bit 4 of short 1.
	 */
	protected static final int BITUINT(short[] a, int offset, int n)
    {
		return (((a[(offset + ((n)>>>4))]&(1<<((n)&0x0f)))!=0) ? 1 : 0);
    }

	protected static final void SETBITUINT(short[] h, int offset, int n)
    {
		h[(offset + ((n)>>>4))]|=1<<((n)&0x0f);
    }

	protected static final void SETBITUCHR(byte[] h, int offset, int n)
    {
		h[(offset + ((n)>>>3))]|=1<<((n)&0x07);
    }

	/**
	 * Gives a value in 0..127.
	 */
	protected static final byte MOD128(byte x)
    {
		return (byte)((x)&0x7F);
    }

	protected static final short MOD128(short x)
    {
		return (short)((x)&0x7F);
    }

	/**
	 * Zero-extends, so (byte)0xFF gives 255, not -1.
	 */
	protected static final short BYTE2USHORT(byte _u8)
    {
		return (short)(0xFF&(_u8));
    }

	/**
	 * Returns the output byte count. With a null out, nothing is written and only the count is
	 * produced.
	 */
	protected static final int maybePackModQ(byte[] out, int out_offset, 
								byte[] in, int in_offset,
	                            short length, short q, boolean pack)
	{
	    if (!pack)
	    {
	    	if (out != null)
	    		NTRUConst.memMoveOffset(out, out_offset, in, in_offset, length);
	        return length;
	    }
	    else
	        return packModQ(out, out_offset, in, in_offset, length, q);
	}

	protected static final int packModQ(byte[] out, int out_offset, 
						byte[] in, int in_offset,
	                    short length, short q)
	{
		return packModQ(out, out_offset, in, in_offset, length, q, 0);
	}
	
	/**
	 * For q up to 128, each input byte must hold a value in 0..127, and every 8 values pack
	 * big-endian into 7 bytes. Length 251 gives 31 blocks plus 3 leftovers, so 7*31+3 = 220 bytes
	 * are returned. A nonzero output_length below that size sets the block and leftover counts
	 * instead, and pad makes the last byte also take the leading bits of the value after it.
	 */
	protected static final int packModQ(byte[] out, int out_offset, 
								byte[] in, int in_offset,
	                            short length, short q, 
	                            int output_length)
	{
	    if (q <= 128)
	    {
	        byte pad = 0;
	        int i, j, block;
	        int maxblocks = length/8;
	        int numelements = length%8;
	        if (output_length!=0)
	        {
	            int overflow_blocks = output_length/7;
	            int overflow_elements = output_length%7;
	            if (overflow_blocks < maxblocks ||
	                (overflow_blocks == maxblocks && overflow_elements < numelements))
	            {
	                maxblocks = overflow_blocks;
	                numelements = overflow_elements;
	                pad = 1;
	            }
	        }
	
	        if (out != null)
	        {
	            for (block = 0; block < maxblocks; block++)
	            {
	                i = in_offset + (block * 8);
	                j = out_offset + (block * 7);
	                out[j]      =  (byte)((in[i] << 1) | (in[i+1] >> 6));
	                out[j + 1]  =  (byte)((in[i+1] << 2) | (in[i+2] >> 5));
	                out[j + 2]  =  (byte)((in[i+2] << 3) | (in[i+3] >> 4));
	                out[j + 3]  =  (byte)((in[i+3] << 4) | (in[i+4] >> 3));
	                out[j + 4]  =  (byte)((in[i+4] << 5) | (in[i+5] >> 2));
	                out[j + 5]  =  (byte)((in[i+5] << 6) | (in[i+6] >> 1));
	                out[j + 6]  =  (byte)((in[i+6] << 7) | in[i+7]);
	            }
	            i = in_offset + (maxblocks * 8);
	            j = out_offset + (maxblocks * 7);
	            // Without pad, the last leftover has no successor, so its byte holds only its own
	            // shifted bits with zeros below.
	            if (numelements == 1 && pad==0)
	                out[j] = (byte)(in[i]<<1);
	            else if (numelements >= 1)
	                out[j] =  (byte)((in[i]<<1) | (in[i+1]>>6));
	            if (numelements == 2 && pad==0)
	                    out[j + 1] = (byte)(in[i+1]<<2);
	            else if (numelements >= 2)
	                out[j + 1] = (byte)((in[i+1]<<2) | (in[i+2] >> 5));
	            if (numelements == 3 && pad==0)
	                out[j + 2] = (byte)(in[i+2]<<3);
	            else if (numelements >= 3)
	                out[j + 2] = (byte)((in[i+2]<<3) | (in[i+3] >> 4));
	            if (numelements == 4 && pad==0)
	                out[j + 3] = (byte)(in[i+3]<<4);
	            else if (numelements >= 4)
	                out[j + 3] = (byte)((in[i+3]<<4) | (in[i+4] >> 3));
	            if (numelements == 5 && pad==0)
	                out[j + 4] = (byte)(in[i+4]<<5);
	            else if (numelements >= 5)
	                out[j + 4] = (byte)((in[i+4]<<5) | (in[i+5] >> 2));
	            if (numelements == 6 && pad==0)
	                out[j + 5] = (byte)(in[i+5]<<6);
	            else if (numelements >= 6)
	                out[j + 5] = (byte)((in[i+5]<<6) | (in[i+6] >> 1));
	            if (numelements == 7 && pad==0)
	                out[j + 6] = (byte)(in[i+6]<<7);
	        }
	        return (7*maxblocks + numelements);
	    }
	    else if (q > 128)
	    {
	        // Values wider than 7 bits stay one per byte, and output_length only shortens the
	        // copy.
	        if (length > output_length && output_length != 0)
	            length = (short) output_length;
	
	        if (out != null)
	            NTRUConst.memMoveOffset(out, out_offset, in, in_offset, length);
	        return length;
	    }
	    return 0;
	}

	protected static final short maybeUnpackModQ(byte[] out, int out_offset, 
								byte[] in, int in_offset,
	                               short length, short q, boolean unpack)
	{
	    if (unpack)
	        return unpackModQ(out, out_offset, in, in_offset, length, q);
	    else
	    {
	    	if (out != null)
	    		NTRUConst.memMoveOffset(out, out_offset, in, in_offset, length);
	        return length;
	    }
	}

	/**
	 * Reverses packModQ for q up to 128, reading 7 bytes per 8 values. The & 0xFF before each
	 * right shift stops byte sign extension, and 0x7F trims stray high bits. It returns the packed
	 * byte count, 220 for N = 251, and only that count when out is null. For larger q, N bytes are
	 * copied.
	 */
	protected static final short unpackModQ(byte[] out, int out_offset, 
								byte[] in, int in_offset,
	                               short N, short q)
	{
	    if (q <= 128)
	    {
	        int i, j, block;
	        short maxset = (short) (N/8);
	        short maxunset = (short) (N%8);
	
	        if (out == null)    // return length
	            return (short) (7 * maxset + maxunset);
	
	        for (block = 0; block < maxset; block++)
	        {
	            i = in_offset + (block * 7);
	            j = out_offset + (block * 8);
	            out[j]       = (byte)(0x7F & (in[i] & 0xFF) >> 1);
	            out[j + 1]   = (byte)(0x7F & ((in[i] << 6) | (in[i+1] & 0xFF) >> 2));
	            out[j + 2]   = (byte)(0x7F & ((in[i+1] << 5) | (in[i+2] & 0xFF) >> 3));
	            out[j + 3]   = (byte)(0x7F & ((in[i+2] << 4) | (in[i+3] & 0xFF) >> 4));
	            out[j + 4]   = (byte)(0x7F & ((in[i+3] << 3) | (in[i+4] & 0xFF) >> 5));
	            out[j + 5]   = (byte)(0x7F & ((in[i+4] << 2) | (in[i+5] & 0xFF) >> 6));
	            out[j + 6]   = (byte)(0x7F & ((in[i+5] << 1) | (in[i+6] & 0xFF) >> 7));
	            out[j + 7]   = (byte)(0x7F & in[i+6]);
	        }
	        i = in_offset + (maxset * 7);
	        j = out_offset + (maxset * 8);
	        // k leftover values of 7 bits fit in k bytes when k < 8.
	        if (maxunset > 0)
	            out[j]   = (byte)(0x7F & ((in[i] & 0xFF) >> 1));
	        if (maxunset > 1)
	            out[j + 1] = (byte)(0x7F & ((in[i] << 6) | ((in[i+1] & 0xFF) >> 2)));
	        if (maxunset > 2)
	            out[j + 2] = (byte)(0x7F & ((in[i+1] << 5) | (in[i+2] & 0xFF) >> 3));
	        if (maxunset > 3)
	            out[j + 3] = (byte)(0x7F & ((in[i+2] << 4) | (in[i+3] & 0xFF) >> 4));
	        if (maxunset > 4)
	            out[j + 4] = (byte)(0x7F & ((in[i+3] << 3) | (in[i+4] & 0xFF) >> 5));
	        if (maxunset > 5)
	            out[j + 5] = (byte)(0x7F & ((in[i+4] << 2) | (in[i+5] & 0xFF) >> 6));
	        if (maxunset > 6)
	            out[j + 6] = (byte)(0x7F & ((in[i+5] << 1) | (in[i+6] & 0xFF) >> 7));
	        
	        return (short)(7 * maxset + maxunset);
	    }
	    else if (q > 128)
	    {
	    	if (out != null)
	    		NTRUConst.memMoveOffset(out, out_offset, in, in_offset, N);
	        return N;
	    }
	    return 0;
	}

}
