/*
 * Tests RandomBounded.nextLong, which draws a long from zero up to but not including a positive
 * bound. It checks that draws cover a small range, stay below Long.MAX_VALUE and give 0 for a
 * bound of 1. A scripted Random then shows that negative draws are masked and that a draw in the
 * top partial block is drawn again.
 */
package com.cyrito.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class RandomBoundedTest {
    @Test
    void drawsStayInRangeAndCoverIt() {
        Random random = new Random(7);
        boolean[] seen = new boolean[3];
        // With seed 7, 300 draws below 3 must hit each of 0, 1 and 2 at least once.
        for (int i = 0; i < 300; i++) seen[(int) RandomBounded.nextLong(random, 3)] = true;
        assertTrue(seen[0] && seen[1] && seen[2]);
        for (int i = 0; i < 100; i++) {
            long big = RandomBounded.nextLong(random, Long.MAX_VALUE);
            assertTrue(big >= 0 && big < Long.MAX_VALUE);
        }
        assertEquals(0, RandomBounded.nextLong(random, 1));
    }

    @Test
    void negativeDrawsAreMaskedAndTheTopPartialBlockIsRedrawn() {
        long[] draws = {-1L, Long.MIN_VALUE + 8};
        Random fixed = new Random() {
            // next counts the calls, so nextLong returns draws in order; a third call would go
            // past the array.
            int next;
            @Override public long nextLong() { return draws[next++]; }
        };
        // -1 masks to Long.MAX_VALUE, in the top block that 10 does not divide; the next draw masks to 8.
        assertEquals(8, RandomBounded.nextLong(fixed, 10));
        // Bounds of zero or below are rejected.
        assertThrows(IllegalArgumentException.class, () -> RandomBounded.nextLong(new Random(), 0));
        assertThrows(IllegalArgumentException.class, () -> RandomBounded.nextLong(new Random(), -4));
    }
}
