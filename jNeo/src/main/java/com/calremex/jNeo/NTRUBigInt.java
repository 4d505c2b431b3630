/*
 * Signed integers of any size, stored as a sign flag plus a magnitude in 31-bit words, least
 * significant word first, with top counting the words in use. Values are built from longs, hex
 * strings or arrays of 16-bit words. Static methods take their operands and a result object, and
 * the result may be one of the operands. add, sub and mul work on magnitudes through uadd, usub
 * and mul_normal. div runs a normalized long division that mod, modInverse and the GCD routines
 * build on. Magnitude comparison expects top to be trimmed of leading zero words, and a result
 * object loses its old value, in some cases by taking over another object's array.
 */
package com.calremex.jNeo;

/**
 * This class implements "big" integers.  The integers can be of arbitrary length,
 * have mathematical functions and conversion functions defined.
 */
public final class NTRUBigInt
{
    // Each word holds 31 bits of the magnitude
    private final static int BITS = 31;
	/**
	 * Stored words are masked with this, which leaves bit 31 clear so that two words plus a carry
	 * still fit in 32 bits of a long.
	 */
	private final static int VALMASK = 0x7fffffff;

    // Member variables
    ///////////////////////
    protected boolean neg = false;
    /**
     * The array can be longer than top, and words at or above top may hold stale values.
     */
    protected int d[];
    /**
     * Zero is normally top 1 with d[0] equal to 0, and neg can still be set on a zero value, for
     * example after negate.
     */
    protected int top;

    /**
     * Member methods specific to this class.
     */
    ///////////////////////////////////////////

    // Constructors
    public NTRUBigInt() { assign(0); }
    public NTRUBigInt(NTRUBigInt a) { assign(a); }
    public NTRUBigInt(long l) { assign(l); }
    public NTRUBigInt(String s) { assign(s); }

    public NTRUBigInt(short x[], int offset, int size, boolean neg) {
      assign(x, offset, size, neg);
    }

    // Conversion methods
    public final long longValue() {
    	// Word 0 fills bits 0-30, word 1 fills bits 31-61 and word 2 starts at bit 62, so only the
    	// low two bits of d[2] land in the long; higher words are ignored and the sign is applied
    	// last.
    	long v = 0;
    	if (top > 2)
			v = ((long)(d[2] & VALMASK)) << 62;
    	if (top > 1)
			v |= ((long)(d[1] & VALMASK)) << 31;
    	v |= (d[0] & VALMASK);
    	return neg ? -v : v;
    }

    // Assignment
    private final void quickAssign(NTRUBigInt v)  {
        // This assign works special because we
        // know that the passed argument is not
        // the same NTRUBigInt as the destination,
        // and that we can simply copy the
        // references.

        // this = v
		clear();
        // After this, v and this share one array, so a later change to either shows in both; mul
        // only passes a freshly built temporary here.
        this.neg = v.neg;
        this.top = v.top;
        this.d = v.d;
    }

    /**
     * A new array, as long as a's, is made only when the current one is shorter than a.top;
     * otherwise the old array is reused and only top words are copied, so words above top keep
     * what they held.
     */
    public final void assign(NTRUBigInt a) {
        if (this == a) return;
		if (this.d == null || this.d.length < a.top) {
			this.clear();
			this.d = new int[a.d.length];
		}
        this.neg = a.neg;
        this.top = a.top;
        System.arraycopy(a.d, 0, this.d, 0, this.top);
    }

    /**
     * The magnitude is split into three 31-bit words and top is trimmed; for example 2^31 gives
     * d[0]=0, d[1]=1, d[2]=0 and top 2.
     */
    public final void assign(long l) {
		if (this.d == null || this.d.length < 3) {
			this.clear();
			this.d = new int[3];
		}
		neg = (l < 0);
		l = neg ? -l : l;
		this.d[0] = (int)(l & (VALMASK));
		this.d[1] = (int)((l >> BITS) & (VALMASK));
		this.d[2] = (int)((l >> (2 * BITS)) & (VALMASK));
		top = 3;
		while ((top > 1) && (this.d[top - 1] == 0))
	    	top--;
    }

/*
 Assign string as hex
*/
public final void assign(String s) {
  // The digits are hexadecimal with an optional leading minus sign, read eight at a time (32 bits)
  // from the left; an array of 2 + 32*len/31 words leaves room for all of them.
  this.clear();
  neg = (s.charAt(0) == '-');
  if (neg) s = s.substring(1);  // Chop off sign
  int len = s.length();
  int cur = 0;
  top = 1;
  d = new int[2 + (32 * len) / BITS];
  d[0] = d[1] = 0;
  long n = 0;
  // shiftLeft(32) moves the value up one word plus one bit, leaving d[0] and bit 0 of d[1] zero;
  // the chunk's low 31 bits go to d[0] and its bit 31 to bit 0 of d[1]. top is raised to 2 by hand
  // because shiftLeft trimmed it while those words were still zero.
  while (len >= 8) {
     n = Long.parseLong(s.substring(cur, cur + 8), 16);
     shiftLeft(32);
     d[0] = (int)(n & VALMASK);
     d[1] = (d[1] | ((n & ~VALMASK) == 0 ? 0 : 1)) & VALMASK;
     if ((d[1] != 0) && (top < 2)) top = 2;
     len -= 8;
     cur += 8;
  }
// One to seven leftover digits are below 2^28, so after a shift of four bits per digit they fit in
// d[0]. Example: "-1F" skips the loop, shifts zero by 8 bits and ends with d[0] = 0x1F and neg
// true.
if (len > 0) {
     n = Long.parseLong(s.substring(cur), 16);
     shiftLeft(4 * len);
     d[0] |= (n & VALMASK);
     d[0] &= VALMASK;
  }
}

/**
 * Assign from an array of 16-bit words, least significant word first.
 *
 * @param a Source words
 * @param offset Index of the first word in a
 * @param size Number of bits to load
 * @param negative Sign of the result
 */
public final void assign(short a[], int offset, int size, boolean negative) {
  // Both counts round up: size 20 needs 1 word of 31 bits and 2 shorts.
  int neededWords = ((size + BITS - 1) / BITS);

  int shortCount = (size + 15) / 16;
  ensureCapacity(neededWords, false);
  neg = negative;
  top = 1;
  // unusedBits counts the high bits of the most significant short that lie past size; size 20
  // gives 12, so the mask 0xFFFF >> 12 keeps 4 bits. A size that is a multiple of 16 gives 16,
  // reset to 0 so the whole short is kept.
  byte unusedBits = (byte)(16 - (size % 16));
  if (unusedBits == 16) unusedBits = 0;
  // Keep only the used bits of the most significant word
  d[0] = a[shortCount - 1 + offset] & (0xFFFF >> unusedBits);
  top = 1;
  // ensureCapacity with false resets top only when it reallocates, hence the explicit top = 1. The
  // rest of the shorts are shifted in, most significant first, and masking with 0xFFFF stops
  // negative shorts from sign-extending.
  for (int i = shortCount - 2; i >= 0; i--) {
    shiftLeft(16);
    d[0] |= a[i + offset] & 0xFFFF;
  }
  return;
}

/**
 * LW gives the low 31 bits of t and HW the next 31 bits (31 to 61), which the word loops use as
 * the carry.
 */
private static final int LW(long t) {
    return ((int)(t & NTRUBigInt.VALMASK));
    }

private static final int HW(long t) {
    return ((int)((t >> NTRUBigInt.BITS) & NTRUBigInt.VALMASK));
    }

    // Zero the bignum
    public final void clear() {
		// The whole array is zeroed, not only the used words, so stale words above top are cleared
		// too.
		if (d == null) return;
		for (int i = 0; i < d.length; i++) {
			d[i] = 0;
		}
		top = 1;
		neg = false;
    }

    // Set a bit
    public final void setBit(final int pos) {
		// Bit pos lives at position pos % 31 of word pos / 31; pos 40 is bit 9 of word 1. With
		// isShift, ensureCapacity keeps the existing words when it grows the array.
		int word = pos / BITS;
		if (word < 0) return;
		ensureCapacity(word + 1, true);
		// Words from top up to the new top word may be stale, so they are cleared first.
		for (int i = top; i <= word; i++) d[i] = 0;
		d[word] |= (1 << (pos % BITS));
		if (top <= word) top = word + 1;
    }

    // Bit set/clear
    public final void clearBit(final int pos) {
		// Words at or above top count as zero, so there is nothing to clear there.
		int word = pos / BITS;
		if (word < 0) return;
		if (word >= top) return;
		d[word] &= ~(1 << (pos % BITS));
		// Clearing the top bit can leave leading zero words, so top is trimmed.
		while (top > 1 && d[top - 1] == 0) top--;
    }

    /**
     * Positions at or past top read as 0, and the sign is ignored.
     */
    public final int getBit(final int pos) {
		int word = pos / BITS;
		if (word < 0) return 0;
		if (word >= top) return 0;
		return ((d[word] & (1 << (pos % BITS))) != 0) ? 1 : 0;
	}

    public final boolean isBitSet(final int pos) {
		int word = pos / BITS;
		if (word < 0) return false;
		if (word >= top) return false;
		return ((d[word] & (1 << (pos % BITS))) != 0) ? true : false;
	}

    // Modifiers
    public final void abs() { neg = false; }
    public final void negate() { neg = !neg; }

    // Accessor functions
    public final boolean isNeg() { return neg; }

    /**
     * Only the magnitude is checked, so a zero with neg set still counts as zero.
     */
    public final boolean isZero() {
		if (top == 1 && d[0] == 0) return true;
		return false;
	}

    public final boolean isOne() {
		if (this.compareTo(1) != 0) return false;
		return true;
    }

    /**
     * Parity is read from the lowest magnitude bit, which is the same for a value and its
     * negative.
     */
    public final boolean isOdd() {
		if ((d[0] & 1) != 1) return false;
			return true;
    }

    public final boolean isEven() {
		if ((d[0] & 1) != 0) return false;
			return true;
    }

    /**
     * The top word is scanned from bit 30 down, and bit ends as the index of its highest set bit
     * plus one. Example: top 2 and d[1] = 5 gives bit 3 and a result of 3 + 31 = 34; zero gives 0.
     */
    public final int countBits() {
		if (top == 0) return 0;
		long q;
		int bit = BITS;
		for (q = (1 << (BITS - 1)); bit > 0; q >>= 1, bit--)
	    if ((d[top - 1] & q) != 0) break;
		return ((bit) + (BITS * (top - 1)));
    }

    /**
     * A value of more than one word is taken to lie beyond l on the side of its own sign, so the
     * result is exact only when l's magnitude is below 2^31; a single word is compared with its
     * sign applied.
     */
    public final int compareTo(long l) {
		if (top > 1) return (neg)  ? -1 : 1;
		long tmp = d[0];
		tmp = neg ? -tmp : tmp;
		if (tmp < l) return -1;
		else if (l < tmp) return 1;
		else return 0;
    }

    /**
     * Differing signs decide at once, and for two negatives the magnitude order is reversed, so -5
     * compares below -3. A zero with neg set counts as negative here.
     */
    public final int compareTo(NTRUBigInt a) {
		if (neg & !a.neg) return -1;
		else if (a.neg & !neg) return 1;
		else if (!neg) return ucompareTo(a);
		else return -a.ucompareTo(this);
    }

    /**
     * Compares the magnitudes, ignoring the signs.
     * @param a value to compare to
     * @return 1, 0, -1 for results.
     */
    private final int ucompareTo(NTRUBigInt a) {
        // Deciding by top first is valid only when neither value has leading zero words.
        if (this.top > a.top) return 1;
        if (a.top > this.top) return -1;
        for (int i = this.top - 1; i >= 0; i--) {
            if (this.d[i] > a.d[i]) return 1;
            else if (a.d[i] > this.d[i]) return -1;
        }
        return 0;
    }

    /**
     * Worker functions specific to this class.
     */
    ///////////////////////////////////////////

    private final void ensureCapacity(int len, boolean isShift) {
        // With isShift the old words move into the larger array and the old array is zeroed;
        // without it the new array holds zero with top 1, dropping the old value. An array already
        // long enough is left alone.
        int[] x = this.d;
        if ((this.d == null) || (this.d.length < len)) {
           this.d = new int[len];
           if (isShift && this.d != null) {
              System.arraycopy(x, 0, this.d, 0, x.length);
              for (int i = 0; i < x.length; i++) x[i] = 0;
           } else {
              this.d[0] = 0;
              top = 1;
           }
        }
    }

    /**
     * Adds the magnitudes of a and b and stores the result in r.
     */
    private final static void uadd(NTRUBigInt a, NTRUBigInt b, NTRUBigInt r) {

        // Straight algorithm
        if (a.top < b.top) {
           // After the swap a is the longer operand, so the first loop covers b's words and the
           // rest come from a alone.
           NTRUBigInt tmpa = a;
           a = b;
           b = tmpa;
        }

        int atop = a.top;
        int btop = b.top;
        // The source arrays are read before r.ensureCapacity, which may give r a fresh array; when
        // r is a or b the loops still read the original words.
        final int ad[] = a.d;
        final int bd[] = b.d;

        r.ensureCapacity(atop + 1, false);
        r.top = atop;

        long tmp;
        int carry;
        carry = 0;
        int i = 0;
        // Two 31-bit words plus a carry stay below 2^32, so bit 31 of the sum, taken by HW(tmp) &
        // 1, is the carry.
        for (i = 0; i < btop; i++) {
            tmp = (((long) carry + ad[i]) + bd[i]);
            r.d[i] = (int)(tmp & VALMASK);
            carry = HW(tmp) & 1;
        }

        // Once no carry is left, the last loop copies a's remaining words unchanged.
        while (i < atop) {
            if (carry == 0) break;
            tmp = ((long) carry + ad[i]);
            r.d[i] = (int)(tmp & VALMASK);
            carry = HW(tmp) & 1;
            i++;
        }
        // A carry out of the top word becomes a new word holding 1, which the capacity of atop + 1
        // makes room for.
        if (i == atop && carry != 0) {
            r.d[i] = 1; r.top++; return;
        }
        for (; i < atop; i++) {
            r.d[i] = ad[i];
        }
    }


    /**
     * This assumes that a >= b always, though garbage will result if this does
     * not occur.
     */
    private final static void usub(NTRUBigInt a, NTRUBigInt b, NTRUBigInt r) {
        // a is always greater than b
        // Straight algorithm
        if (a.top < b.top) {
        	r.top = 1;
            r.d[0] = 0;
        }


        // As in uadd, the source arrays are taken before r may be reallocated; callers pass the
        // larger magnitude as a.
        int atop = a.top;
        int btop = b.top;
        final int ad[] = a.d;
        final int bd[] = b.d;

        r.ensureCapacity(atop, false);
        boolean borrow = false;
        long b1;
        int btemp;
        int i;
        for (i = 0; i < btop; i++) {
          b1 = ad[i];
          btemp = bd[i];
          // Each difference is reduced mod 2^31 by the mask, and a borrow is needed when a's word
          // is smaller, or equal while a borrow is pending. Example: 0 - 1 stores 0x7fffffff and
          // sets borrow.
          if (borrow){
              borrow = ((b1 > btemp) ? false : true);
    	      r.d[i] = (int)(((b1 - btemp - 1) & VALMASK));
          }
    	  else {
              borrow = ((b1 >= btemp) ? false : true);
    	      r.d[i] = (int)(((b1 - btemp)) & VALMASK);
          }
        }

        // A pending borrow moves through a's higher words and stops at the first non-zero one,
        // since only 0 - 1 wraps.
        while (borrow && i < atop) {
            b1 = ad[i];
    	    btemp = (int)((b1 - 1) & VALMASK);
            borrow = (b1 > btemp) ? false : true;
    		r.d[i] = btemp;
            i++;
        }
        // Don't copy if it's the same array
        if (r.d != ad) {
            for (; i < atop; i++)
            r.d[i] = ad[i];
        }
        // Trimming keeps leading zero words out of top, which ucompareTo depends on.
        r.top = atop;
        while ((r.top > 1) && (r.d[r.top - 1] == 0))
              r.top--;
    }

    public static final void add(NTRUBigInt a, NTRUBigInt b, NTRUBigInt r) {
        // With unlike signs, a becomes the non-negative operand and the smaller magnitude is taken
        // from the larger, keeping the larger one's sign. Example: -5 + 3 gives a = 3, b = -5,
        // usub(5, 3) = 2 and r = -2.
        if (a.neg != b.neg) {
            if (a.neg) {
               NTRUBigInt tmp = a;
               a = b;
               b = tmp;
            }
            if (a.ucompareTo(b) < 0) {
                usub(b, a, r);
                r.neg = true;
            }
            else {
                usub(a, b, r);
                r.neg = false;
            }
        }
        else {
            // Like signs add the magnitudes and keep the shared sign.
            r.neg = a.neg;
            uadd(a, b, r);
        }
    }

    public final void plusEquals(NTRUBigInt a) {
        add(this, a, this);
    }

    public static final void sub(NTRUBigInt a, NTRUBigInt b, NTRUBigInt r) {
        boolean useAdd = false;
        boolean neg = false;

        // Two negatives are swapped, because (-x) - (-y) = y - x; negative minus positive adds the
        // magnitudes with a negative result, and positive minus negative adds them with a positive
        // one.
        if (a.neg) {
           if (b.neg) {
               NTRUBigInt tmp = a;
               a = b;
               b = tmp;
            }
            else {
                useAdd = true;
                neg = true;
            }
        }
        else if (b.neg) {
            useAdd = true;
            neg = false;
        }

        if (useAdd) {
            uadd(a, b, r);
            r.neg = neg;
            return;
        }

        // When r is an operand, the array growth must keep its words. Then the smaller magnitude
        // is taken from the larger; 3 - 5 runs usub(5, 3) = 2 and sets r to -2.
        r.ensureCapacity((a.top > b.top) ? a.top : b.top, (r == a || r == b));

        if (a.ucompareTo(b) < 0) {
            usub(b, a, r);
            r.neg = true;
        }
        else {
            usub(a, b, r);
            r.neg = false;
        }
    }

    public final void minusEquals(NTRUBigInt a) {
        sub(this, a, this);
    }

    /**
     * Each step is at most (2^31-1)^2 plus a carry, below 2^62, so the long cannot overflow and HW
     * yields the next carry.
     */
    private final static int mul_words(int r[], int rOffset, final int a[], int num, final int b) {
        int carry = 0;
        long tmp;
        for (int i = 0; i < num; i++) {
            tmp = ((long)b) * ((long)a[i]) + carry;
            r[rOffset + i] = (int)(tmp & VALMASK);
            carry = HW(tmp);
        }
        return (carry);
    }

    /**
     * Adding the existing word and carry keeps each step at most 2^62 - 1.
     */
    private final static int mul_add_words(int r[], int rOffset, int a[], int num, int b) {
        long tmp;
        int carry = 0;
        for (int i = 0; i < num; i++) {
            tmp = ((long)b) * ((long)a[i]) + r[rOffset + i] + carry;
            r[rOffset + i] = (int)(tmp & VALMASK);
            carry = HW(tmp);
        }
        return (carry);
    }

    // Like mul_add_words, but a negative carry is kept and returned as is
    private final static int mul_add_words2(int r[], int rOffset, int a[], int num, int b) {
        // div passes a negated estimate as b, so tmp can go negative; the arithmetic shift then
        // carries a floor-divided negative amount while the mask stores tmp mod 2^31. Example: b =
        // -1, a[i] = 1 and an r word of 0 store 0x7fffffff and carry -1. A negative return means
        // the result went below zero.
        long tmp;
        long carry = 0;
        for (int i = 0; i < num; i++) {
        	tmp = ((long)b) * ((long)a[i]) + r[rOffset + i] + carry;
            r[rOffset + i] = (int)(tmp & VALMASK);
            if (tmp < 0) {
              carry = tmp >> BITS;
            }
            else carry = HW(tmp);
       	}
        return (carry < 0 ? (int)carry : (int)(carry & VALMASK));
    }

    /**
     * In this schoolbook product, row 0 writes r[0..an], and each later row i adds into
     * r[i..i+an-1] and puts its carry in r[an+i], which no earlier row wrote, so r need not be
     * zeroed first but must hold an + bn words.
     */
    private final static void mul_normal(int[] a, int an, int[] b, int bn, int[] r) {
        if (an < bn) {
           int tmp = an;
           an = bn;
           bn = tmp;
           int[] tmpa = a;
           a = b;
           b = tmpa;
        }
        r[an] = mul_words(r, 0, a, an, b[0]);

        for (int i = 1; i < bn; i++) {
	        r[an + i] = mul_add_words(r, i, a, an, b[i]);
        }
        return;
    }


    public static final void mul(NTRUBigInt a, NTRUBigInt b, NTRUBigInt r) {
        // Normal multiplication
        int atop = a.top;
        int btop = b.top;
        if (atop == 0 || btop == 0) {
            r.top = 1;
            r.d[0] = 0;
            return;
        }
        NTRUBigInt rr;

        // A product of atop and btop words fits in atop + btop words before trimming.
        int rtop = atop + btop;

        // When r is an operand, the product goes into a temporary so the inputs are not
        // overwritten mid-product, and quickAssign then hands the temporary's array to r.
        if (r == a || r == b) rr = new NTRUBigInt();
        else rr = r;
        rr.neg = (a.neg != b.neg);
        rr.ensureCapacity(rtop + 1, false);
        rr.top = rtop;

        mul_normal(a.d, atop, b.d, btop, rr.d);
        while (rr.top > 1 && rr.d[rr.top - 1] == 0) rr.top--;
        if (r != rr) r.quickAssign(rr);
    }

    public final void timesEquals(NTRUBigInt a) {
        mul(this, a, this);
    }

    public final void timesEquals(long l) {
        NTRUBigInt tmp = new NTRUBigInt(l);
        mul(this, tmp, this);
        tmp.d[0] = 0;
	}

    // Prints the words in hex, most significant first
    private final void dump(String mode) {
        // Each 31-bit word prints as its own hex group, and all but the top word are padded to
        // eight digits; because words hold 31 bits, the groups do not join into one hex number.
        System.out.print(mode + " ");
        for (int i = top - 1; i >= 0; i--) {
        	int j = d[i];
        	if (i != top - 1) {
        	  System.out.print(" ");
              if ((j & (~0xf)) == 0)
                System.out.print("0000000");
              else if ((j & (~0xff)) == 0)
                System.out.print("000000");
              else if ((j & (~0xfff)) == 0)
                System.out.print("00000");
              else if ((j & (~0xffff)) == 0)
                System.out.print("0000");
              else if ((j & (~0xfffff)) == 0)
                System.out.print("000");
              else if ((j & (~0xffffff)) == 0)
                System.out.print("00");
              else if ((j & (~0xfffffff)) == 0)
                System.out.print("0");
            }
        	System.out.print(Integer.toHexString(j));
        }
        System.out.println();
    }

 /**
  * Magnitudes are divided, so the quotient is truncated toward zero and signed by the two signs,
  * and the remainder keeps the numerator's sign; either output may be null. Example: -7 / 2 gives
  * quotient -3 and remainder -1.
  */
 public static final void div(NTRUBigInt quotient, NTRUBigInt remainder,
                              NTRUBigInt numerator, NTRUBigInt denominator) {

    if (denominator.top == 1 && denominator.d[0] == 0) throw new ArithmeticException();
    if (numerator.ucompareTo(denominator) < 0) {
        if (remainder != null) {
           remainder.assign(numerator);
        }
        if (quotient != null) {
           quotient.assign(0);
		}
        return;
    }
	// A null quotient gets a scratch object so the loop can store words unconditionally.
	NTRUBigInt quotientAliased = null;
	if (quotient == null) {
		quotientAliased = new NTRUBigInt();
	} else {
		quotientAliased = quotient;
	}

	quotientAliased.neg = numerator.neg ^ denominator.neg;

	// nb is the divisor's word count and na + 1 the most quotient words possible.
	int nb = denominator.top;
	int na = numerator.top - denominator.top;

	// Copy accumulator
    if (remainder != null) {
       // The remainder doubles as the working dividend, and words above its top are zeroed because
       // the loop reads beyond top.
       remainder.assign(numerator);
       for (int i = remainder.top; i < remainder.d.length; i++) {
		   remainder.d[i] = 0;
		}
	}

	// When the quotient is the numerator, as in divEquals, this copy is made before the quotient's
	// array is resized, so the dividend survives.
	NTRUBigInt a = (remainder != null) ? remainder :
	                                          new NTRUBigInt(numerator);
    NTRUBigInt b = new NTRUBigInt(denominator);

	quotientAliased.ensureCapacity(na + 2, false);

	// p is the left shift that brings the divisor's highest bit to bit 30 of its top word: a
	// one-word divisor of 5 has 3 bits, so p = 28 and the word becomes 0x50000000. A bit count
	// that is a multiple of 31 gives p = 0.
	int p = BITS - (b.countBits() % BITS);
	p = (p == BITS) ? 0 : p;

	a.shiftLeft(p);
	// The zero word above the shifted dividend lets the first estimate read two words, and the
	// zero word above b lets mul_add_words2 run over nb + 1 words, so its last step only adds the
	// carry into a.d[i + nb].
	a.ensureCapacity(nb + na + 2, true); // To avoid overflow
	a.d[nb + na + 1] = 0;
	b.shiftLeft(p);
	b.ensureCapacity(nb + 1, true); // To avoid overflow
	b.d[nb] = 0;

	// t1 and t2, the divisor's two top words, are set against the dividend's top two or three
	// words to estimate each quotient word.
	int t1 = b.d[nb - 1];
	int t2 = (nb == 1) ? 0 : b.d[nb - 2];

	long xx, w;
	for (int i = na; i >= 0; i--) {
		// Estimate the next quotient word
		xx = w = ((((long) a.d[nb + i]) << BITS) + a.d[nb + i - 1]);
		// The estimate from the two top words over t1 can be too large; the loop lowers it while
		// it equals 2^31 or while xx*t2 exceeds w*2^31 + t3, and stops once the partial remainder
		// w reaches 2^31.
		xx /= t1;
		w -= (xx * t1);
	    int t3 = (nb == 1) ? 0 : a.d[nb + i - 2];
	    while ((w < (1L << BITS)) && ((xx == (1L << BITS)) ||
			   (xx * t2) > ((w << BITS) + t3))) {
			xx--; w += t1;
		}

		// This subtracts xx times b from a in place at word offset i; a negative carry means the
		// estimate was one too large, so q is lowered and b is added back once.
		boolean overflow = mul_add_words2(a.d, i, b.d, nb + 1, (int)(-xx)) < 0;

		int q = (int)(xx & VALMASK);
		if (overflow) {
			q--; mul_add_words(a.d, i, b.d, nb, 1);
		}
		if (quotientAliased != null) quotientAliased.d[i] = q;
	}

	quotientAliased.top = na + 1;
	while (quotientAliased.top > 0 &&
		   quotientAliased.d[quotientAliased.top - 1] == 0)
		quotientAliased.top--;
    if (remainder != null) {
	   // Only the low nb words of the working dividend remain, still scaled by 2^p, and
	   // shiftRight(p) removes that scaling.
	   remainder.top = nb;
	   remainder.shiftRight(p);
	   // A shift by 0 trims nothing, so the leading zero words are trimmed here.
	   while (remainder.top > 1 && remainder.d[remainder.top - 1] == 0) remainder.top--;
	   remainder.neg = a.neg; // Same as the numerator
	}
}

public static final void div(NTRUBigInt a, NTRUBigInt b, NTRUBigInt r)
{
  div(r, null, a, b);
}

public final void divEquals(NTRUBigInt a) {
  div(this, null, this, a);
}


/**
 * a's sign is cleared for the division and restored after it, so a is briefly changed; for a
 * negative a, a non-zero remainder r becomes m - r. Example: a = -7 and m = 3 give 7 mod 3 = 1 and
 * a result of 2.
 */
public static final void mod(NTRUBigInt a, NTRUBigInt m, NTRUBigInt r) {
  boolean n = a.neg;
  a.neg = false;
  div(null, r, a, m);
  a.neg = n;
  // For negative a, a non-zero remainder r becomes m - r, so the result lies in 0..m-1.
  if (n && !r.isZero()) sub(m, r, r);
}

/**
 * The remainder keeps a's sign, and a negative one is moved up by l: -7 mod 3 gives -1 and then 2.
 */
public static final long mod(NTRUBigInt a, long l) {
  NTRUBigInt m = new NTRUBigInt(l);
  NTRUBigInt r = new NTRUBigInt(0);
  div(null, r, a, m);
  if (r.neg && !r.isZero()) add(m, r, r);
  return r.longValue();
}

public final void modEquals(NTRUBigInt a) {
  // this = this mod a
  div(null, this, this, a);
}

/**
 * Euclid's algorithm runs on x and modulus with quotient t and remainder t0, building a
 * coefficient w = t * v + t1 from non-negative values. iter flips every round, and an odd count
 * marks the coefficient as negative, so it is taken from modulus.
 */
public static final NTRUBigInt modInverseOld(NTRUBigInt x, NTRUBigInt modulus, NTRUBigInt r) {
    NTRUBigInt num1 = null;
    try {
	    NTRUBigInt s = new NTRUBigInt(x);
		NTRUBigInt u = new NTRUBigInt(modulus);
		NTRUBigInt v = new NTRUBigInt(0);
		NTRUBigInt t = new NTRUBigInt();
		NTRUBigInt t0 = new NTRUBigInt();
		NTRUBigInt t1 = new NTRUBigInt(1);
	    num1 = (r != null) ? r :	new NTRUBigInt();
		NTRUBigInt w = null;

		int iter = 1;
		while (u.top != 1 || u.d[0] != 0) {
			div(t, t0, s, u);
			w = s;
			s = u;
			u = t0;
			// w = t * v + t1
			mul(t, v, w);
			add(w, t1, w);
			t0 = t1; t1 = v;
			v = w;
			iter = -iter;
		}
		if (iter < 0) {
			sub(modulus, t1, t1);
		}
		// A gcd other than 1 means there is no inverse; the exception is caught below and the
		// result is set to 0.
		if (s.compareTo(1) != 0) throw new ArithmeticException();
		mod(t1, modulus, num1);
    }
    catch (ArithmeticException e) {
        num1.assign(0);
    }
    return num1;
}


/**
 * Computes the inverse of x modulo modulus by the extended Euclidean algorithm, or 0 when none
 * exists; a zero modulus throws from div and also gives 0.
 */
public static final NTRUBigInt modInverse(NTRUBigInt x, NTRUBigInt modulus, NTRUBigInt r) {
	NTRUBigInt num1 = (r != null) ? r : new NTRUBigInt();

	if (x.compareTo(1) == 0) {
		num1.assign(1);
		return num1;
	}
	try {
	    NTRUBigInt R0 = new NTRUBigInt(modulus);
	    NTRUBigInt R1 = new NTRUBigInt(x);
	    // A negative x is raised by one modulus before the loop.
	    if (R1.neg) add(R1, modulus, R1);
		NTRUBigInt Remainder = new NTRUBigInt();
		NTRUBigInt S0 = new NTRUBigInt(1);
		NTRUBigInt S1 = new NTRUBigInt(1);
		NTRUBigInt T0 = new NTRUBigInt(0);
		NTRUBigInt T1 = new NTRUBigInt();
		NTRUBigInt Temp = new NTRUBigInt();
		NTRUBigInt q = new NTRUBigInt();

		// Each quotient lands in T1, moves to Temp on that pass and to q on the next, so an update
		// uses the quotient from two divisions earlier, and the first two passes only fill this
		// chain. S1 and T0 hold the two latest coefficients, starting at 1 and 0.
		int iter = 0;
		while (R1.top != 1 || R1.d[0] != 0) {
			// R0 / R1 = T1, Remainder
			div(T1, Remainder, R0, R1);
			//   R0, R1 = R1, r
			NTRUBigInt tmp = R0;
			R0 = R1;
			R1 = Remainder;
			Remainder = tmp;
			if (iter++ < 2) {
				tmp = q;
				q = Temp;
				Temp = T1;
				T1 = tmp;
				continue;
			}
			// S0 = T0 - S1 * q
			mul(S1, q, tmp);
			// S0 = T0 - S1 * q; the product is written into the object that is also named
			// Remainder, and the next division overwrites it.
			sub(T0, tmp, S0);
			tmp = q;
			q = Temp;
			Temp = T1;
			T1 = T0;
			T0 = S1;
			S1 = S0;
			S0 = tmp;
		}
		// Example: x = 3 and modulus 7 give quotients 2 and 3 with remainders 1 and 0; the loop
		// ends with R0 = 1 and q = 2, the last step gives 0 - 1*2 = -2, and adding 7 yields 5,
		// since 3*5 = 15 ≡ 1 mod 7.
		if (R0.compareTo(1) != 0) throw new ArithmeticException();

		//  t = S1 * q
		mul(S1, q, Remainder);
		//  t = T0 - t
		sub(T0, Remainder, num1);
		// if t < 0, t = t + modulus
		if (num1.neg) add(num1, modulus, num1);
    }
    catch (ArithmeticException e) {
        num1.assign(0);
    }
    return num1;
}


    /**
     * Divide by 2^z
     */
    public final void shiftRight(int z)
    {
	    int nw, lb, rb;

	    if (z == 0) return;
	    else if (z < 0) {
		    shiftLeft(-z);
			return;
	    }

	    // nw whole words drop out; each new word takes d[i] >> lb under valMask for its low bits
	    // and the low lb bits of d[i+1] under valSpread for its high bits. With lb = 0, valSpread
	    // is 0, so only whole words move.
	    nw = z / BITS;
	    lb = z % BITS;
	    rb = BITS - lb;
	    int valSpread = VALMASK & (-1 << rb); // e.g. lb=2 valSpread=60000000
	    int valMask = VALMASK & (~valSpread); //e.g. 1fffffff
	    // Shifting out every word leaves zero and clears the sign.
	    if (nw >= top) {
			top = 1;
			d[0] = 0;
			neg = false;
			return;
	    }
        for (int i = nw; i < top - 1; i++) {
            int a = (d[i] >> lb) & valMask;
            int b = (d[i + 1] << rb) & valSpread;
            d[i - nw] = a | b;
        }
		// The top word has no higher neighbour to take bits from.
		int a = d[top - 1] >> lb;
    	a &= valMask;
		d[top - 1 - nw] = a;

		// Words from the new top up to the old top keep old values but lie outside top.
		top = top - nw;
		while (top > 1 && d[top - 1] == 0)	top--;
	}


    /**
     * Multiply by 2^z
     */
    public final void shiftLeft(int z)
    {
		if (z == 0) return;
		else if (z < 0) {
	    	shiftRight(-z);
	    	return;
    	}

	// valMask keeps the bits that stay in a word after a shift of lb, and valSpread marks the low
	// lb bits, which take the top lb bits of the word below. Example: z = 32 gives nw = 1 and lb =
	// 1.
	int lb = z % BITS;
	int rb = BITS - lb;
	int valMask = VALMASK & (-1 << lb);
	int valSpread = VALMASK & (~valMask);

	int a, b;
	countBits();
	int nw = z / BITS;

	//  Grow array if necessary
	int newSize = top+nw+1;
	ensureCapacity(newSize, true);

	// The new top word takes the bits pushed out of the old top word. Words run from high to low
	// because each target index i + nw is at or above its source, so no source is overwritten
	// before it is read.
	d[nw + top] = (d[top - 1] >> rb) & valSpread;
	for (int i = top - 1; i > 0; i--) {
	    a = (d[i] << lb) & valMask;
	    b = (d[i - 1] >> rb) & valSpread;
	    d[i + nw] = a | b;
	}
	// The lowest shifted word takes no bits from below, and the nw words beneath it are zeroed.
	d[nw] = (d[0] << lb) & valMask;

	while (--nw >= 0) d[nw] = 0;

// though newSize words are allocated, top will indicate the true
// value
	top = newSize;
	while (top > 1 && d[top - 1] == 0) top--;
	return;
}
/**
 * Binary greatest common divisor of a and b.
 *
 * @param a Input one
 * @param _b Input two
 * @param r Output result
 */
private final static void euclid(NTRUBigInt a, NTRUBigInt _b, NTRUBigInt r) {
    // r is reused as x and a copy of b as y, with x kept the larger. Both odd turns x into (x - y)
    // / 2, a single even value is halved, and both even halves both and counts a shared factor of
    // 2. When y reaches zero, x holds the gcd divided by 2^shifts. The signed compareTo and sub
    // expect non-negative inputs with a at least b.
    int shifts = 0;
    NTRUBigInt b;
    b = new NTRUBigInt(_b);
    r.assign(a);
    NTRUBigInt x = r;
    NTRUBigInt y = b;
    while (y.top != 1 || y.d[0] != 0) {
      if ((x.d[0] & 1) == 1) {
        if ((y.d[0] & 1) == 1) {
          sub(x, y, x);
          x.shiftRight(1);
          if (x.compareTo(y) < 0) {
            NTRUBigInt tmp = x;
            x = y;
            y = tmp;
          }
          continue;
          }
        y.shiftRight(1);
        if (x.compareTo(y) < 0) {
          NTRUBigInt tmp = x;
          x = y;
          y = tmp;
        }
        continue;
        }
      else {
        if ((y.d[0] & 1) == 1) {
          x.shiftRight(1);
          if (x.compareTo(y) < 0) {
            NTRUBigInt tmp = x;
            x = y;
            y = tmp;
          }
          continue;
          }
        else {
          x.shiftRight(1);
          y.shiftRight(1);
          shifts++;
          continue;
          }
      }
    }
    if (shifts > 0) x.shiftLeft(shifts);
    // The result may have ended up in the copy of b
    if (x != r) r.assign(x);
    // gcd(0, 0) is returned as 1.
    if (r.top == 1 && r.d[0] == 0) r.assign(1);
      return;
}

/**
 * Working on copies leaves the inputs unchanged, and ordering them gives euclid the larger value
 * first.
 */
public final static void GCD(final NTRUBigInt r, final NTRUBigInt _a, final NTRUBigInt _b) {
    NTRUBigInt a, b;
    a = new NTRUBigInt(_a);
    b = new NTRUBigInt(_b);
    if (a.compareTo(b) < 0) {
        NTRUBigInt t;
        t = a;
        a = b;
        b = t;
    }
    euclid(a, b, r);
}

public final static void GCD(final NTRUBigInt d,
  final NTRUBigInt coeff_a, final NTRUBigInt coeff_b, final NTRUBigInt _a, final NTRUBigInt _b) {
    // coeff_b becomes the inverse of _b modulo _a and coeff_a the inverse of _a modulo _b, and
    // each is 0 when that inverse does not exist.
    GCD(d, _a, _b);
    modInverse(_b, _a, coeff_b);
    modInverse(_a, _b, coeff_a);
}

public final static void GCD1(NTRUBigInt d, NTRUBigInt coeff_a,
  NTRUBigInt coeff_b, NTRUBigInt _a, NTRUBigInt _b) {
    boolean aneg, bneg;
    //  Make sure that the GCD will be positive
    aneg = _a.neg;
    // The caller's objects have their signs cleared for the gcd and restored afterwards.
    bneg = _b.neg;
    if (aneg) _a.neg = !_a.neg;
    if (bneg) _b.neg = !_b.neg;

    GCD(d, _a, _b);
    // If the original numbers were negative,
    // the coefficients will have to be changed
    if (aneg) {
        _a.neg = !_a.neg;
        if (coeff_a != null) coeff_a.neg = !coeff_a.neg;
    }
    if (bneg) {
        _b.neg = !_b.neg;
        if (coeff_b != null) coeff_b.neg = !coeff_b.neg;
    }

    // A coefficient with magnitude above floor(_a / 2) is moved down by _a into the symmetric
    // range: with modulus 7 and coefficient 5, t2 = 3 and 5 > 3, so the result is 5 - 7 = -2.
    if (coeff_b != null) {
        modInverse(_b, _a, coeff_b);
        NTRUBigInt t2 = new NTRUBigInt(_a);
        t2.shiftRight(1);
        NTRUBigInt t1 = new NTRUBigInt(coeff_b);
		t1.neg = false;
        if (t1.compareTo(t2) > 0) {
          sub(coeff_b, _a, coeff_b);
          }
    }
    // coeff_a is centred the same way modulo _b.
    if (coeff_a != null) {
      modInverse(_a, _b, coeff_a);
        NTRUBigInt t2 = new NTRUBigInt(_b);
        t2.shiftRight(1);
        NTRUBigInt t1 = new NTRUBigInt(coeff_a);
		t1.neg = false;
        if (t1.compareTo(t2) > 0) {
          sub(coeff_a, _b, coeff_a);
        }
    }
}

}
