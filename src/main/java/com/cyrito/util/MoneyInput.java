/*
 * Parses a price string and returns it only if it is finite, above zero and at most one trillion;
 * otherwise it throws IllegalArgumentException.
 */
package com.cyrito.util;

public final class MoneyInput {
    private MoneyInput() {}

    public static double positiveMoney(String raw) {
        try {
            double value = Double.parseDouble(raw);
            if (Double.isFinite(value) && value > 0 && value <= 1_000_000_000_000.0D) {
                return value;
            }
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Enter a finite price between 0 and 1 trillion.");
    }
}
