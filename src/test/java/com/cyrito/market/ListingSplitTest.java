package com.cyrito.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ListingSplitTest {
    @Test
    void partialSplitsPayTheUnitPriceAndWholeSplitsPayExactlyTheListedPrice() {
        assertEquals(new ListingSplit(4, 40.0, 6, 60.0), ListingSplit.of(10, 100, 4));
        ListingSplit third = ListingSplit.of(3, 10, 1);
        assertEquals(10.0, third.paid() + third.remainingPrice(), 1e-12);
        assertEquals(2, third.remaining());
        // 0.03 * 9 / 9 is not 0.03 in doubles; a whole purchase must still pay the exact price and leave nothing.
        assertEquals(new ListingSplit(9, 0.03, 0, 0.0), ListingSplit.of(9, 0.03, 9));
        assertEquals(new ListingSplit(5, 12.5, 0, 0.0), ListingSplit.of(5, 12.5, 80));
    }
}
