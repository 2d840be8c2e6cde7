/*
 * Random.nextLong(bound) for callers that need it on any Random: uniform in [0, bound).
 */
package com.cyrito.util;

import java.util.Random;

public final class RandomBounded {
    private RandomBounded() {}

    public static long nextLong(Random random, long bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        // Draws are rejected from the top partial block of the long range, so no value is favoured.
        long limit = Long.MAX_VALUE - Long.MAX_VALUE % bound;
        long draw;
        do draw = random.nextLong() & Long.MAX_VALUE; while (draw >= limit);
        return draw % bound;
    }
}
