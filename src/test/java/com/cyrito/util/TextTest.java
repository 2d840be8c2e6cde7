/*
 * Checks that Text.money always writes dollars with comma grouping and two decimals, even while
 * the default locale is German, which would use other separators. The finally block restores the
 * default locale so that other tests are not affected.
 */
package com.cyrito.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class TextTest {
    @Test
    void moneyHasOneFormatWhateverTheLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("$1,234.50", Text.money(1234.5));
            assertEquals("$0.00", Text.money(0));
            // The half cent 0.005 comes out as $0.01, so it rounds up.
            assertEquals("$0.01", Text.money(0.005));
            assertEquals("$1,000,000,000,000.00", Text.money(1e12));
        } finally {
            Locale.setDefault(before);
        }
    }
}
