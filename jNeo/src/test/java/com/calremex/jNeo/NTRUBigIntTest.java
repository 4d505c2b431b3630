/*
 * Exercises NTRUBigInt division, bit edits near word limits and GCD1 on a negative input, each
 * checked against hand-worked values.
 */
package com.calremex.jNeo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NTRUBigIntTest {
    @Test
    void exactMultiplesLeaveZero() {
        // the divisor's top word has bit 30 set, so division shifts it by 0
        long d = (1L << 61) + 1;
        NTRUBigInt q = new NTRUBigInt(), r = new NTRUBigInt();
        // 2d = 2^62 + 2 still fits a long; the quotient must be 2 with remainder zero.
        NTRUBigInt.div(q, r, new NTRUBigInt(2 * d), new NTRUBigInt(d));
        assertEquals(2, q.longValue());
        assertTrue(r.isZero());
    }

    @Test
    void bitsAboveAndAtTheTop() {
        NTRUBigInt x = new NTRUBigInt(Long.MAX_VALUE);
        // Long.MAX_VALUE shifted right by 62 leaves 1, so setting bit 62 gives 2^62 + 1.
        x.shiftRight(62);
        x.setBit(62);
        assertEquals((1L << 62) + 1, x.longValue());
        x = new NTRUBigInt(1L << 31);
        x.clearBit(31);
        assertTrue(x.isZero());
    }

    @Test
    void gcd1WithANegativeInputAndOneCoefficient() {
        NTRUBigInt d = new NTRUBigInt(), cb = new NTRUBigInt();
        // gcd(6, 35) is 1, so the result must be one despite the negative input.
        NTRUBigInt.GCD1(d, null, cb, new NTRUBigInt(-6), new NTRUBigInt(35));
        assertTrue(d.isOne());
    }
}
