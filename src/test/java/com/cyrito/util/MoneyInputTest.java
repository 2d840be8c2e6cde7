/*
 * Checks that positiveMoney accepts amounts from 0.01 up to exactly one trillion and throws
 * IllegalArgumentException for empty, non-numeric, zero, negative, NaN, infinite or over-limit
 * text.
 */
package com.cyrito.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MoneyInputTest {
    @Test
    void acceptsOnlyFinitePricesAboveZeroUpToOneTrillion() {
        assertEquals(0.01, MoneyInput.positiveMoney("0.01"));
        assertEquals(1e12, MoneyInput.positiveMoney("1000000000000"));
        // 1e300 is finite but over the limit, and 1000000000000.5 shows that the limit allows no
        // fraction above one trillion.
        for (String bad : new String[] {"", "abc", "0", "-5", "NaN", "Infinity", "1000000000000.5", "1e300"})
            assertThrows(IllegalArgumentException.class, () -> MoneyInput.positiveMoney(bad), bad);
    }
}
