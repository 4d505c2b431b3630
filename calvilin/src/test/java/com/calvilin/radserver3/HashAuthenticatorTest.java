/*
 * Exercises HashAuthenticator as a set of 16-byte keys: after each add and remove it checks that
 * contains, iteration, toArray and size all tell the same story, including while keys sit in
 * overflow slots.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class HashAuthenticatorTest {

    /**
     * Keys are turned into strings and sorted, so the comparison does not depend on table order.
     */
    private static List<String> iterated(HashAuthenticator h) {
        List<String> out = new ArrayList<>();
        for (Iterator it = h.iterator(); it.hasNext();) {
            out.add(Arrays.toString((byte[]) it.next()));
        }
        out.sort(null);
        return out;
    }

    /**
     * Every present key must be found and every absent one not, and both iteration and toArray
     * must yield exactly the present keys.
     */
    private static void assertAgrees(HashAuthenticator h, List<byte[]> present, List<byte[]> absent) {
        List<String> expected = new ArrayList<>();
        for (byte[] k : present) {
            assertTrue(h.contains(k));
            expected.add(Arrays.toString(k));
        }
        for (byte[] k : absent) {
            assertFalse(h.contains(k));
        }
        expected.sort(null);
        assertEquals(expected, iterated(h));
        List<String> array = new ArrayList<>();
        for (Object o : h.toArray()) {
            array.add(Arrays.toString((byte[]) o));
        }
        array.sort(null);
        assertEquals(expected, array);
        assertEquals(present.size(), h.size());
    }

    @Test
    void addContainsRemoveIterateAndToArrayAgreeAcrossPrimaryAndOverflowTables() {
        // A fixed seed gives the same keys on each run.
        Random random = new Random(7);
        // Capacity 2 gives three slots: five keys fill the primary table and two overflow slots.
        HashAuthenticator h = new HashAuthenticator(2);
        List<byte[]> present = new ArrayList<>();
        List<byte[]> absent = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            byte[] k = new byte[16];
            random.nextBytes(k);
            assertTrue(h.add(k));
            present.add(k);
        }
        for (byte[] k : present) {
            // Copies are rejected, so keys match by content rather than by array identity.
            assertFalse(h.add(k.clone()));
        }
        byte[] other = new byte[16];
        random.nextBytes(other);
        absent.add(other);
        assertAgrees(h, present, absent);

        assertFalse(h.remove(other));
        assertAgrees(h, present, absent);

        while (!present.isEmpty()) {
            byte[] k = present.remove(0);
            assertTrue(h.remove(k));
            // A second remove of the same key returns false.
            assertFalse(h.remove(k));
            absent.add(k);
            assertAgrees(h, present, absent);
        }
        assertTrue(h.isEmpty());

        // Removed keys can be added again, and a rehash into a larger table keeps only live keys.
        for (int i = 0; i < 8; i++) {
            byte[] k = absent.get(i % absent.size()).clone();
            // The first six passes derive keys from the six absent keys, pass 0 re-adding one
            // unchanged; passes 6 and 7 reuse the first two with their last byte raised by 6 and
            // 7; only keys the set accepts are tracked.
            k[15] += i;
            if (h.add(k)) {
                present.add(k);
            }
        }
        // Keys added back are no longer expected to be absent.
        absent.removeIf(a -> present.stream().anyMatch(p -> Arrays.equals(p, a)));
        assertAgrees(h, present, absent);
    }
}
