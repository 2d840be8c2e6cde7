/*
 * Drives two players through the trade screen with the Play harness. The harness runs scripted
 * lines ("join", "as", "give", slash commands, "click" on raw slots) and returns the chat text it
 * collects. Both tests start from the OFFERS script, in which each player puts items into their
 * own half of the grid. The first test checks that a confirmed trade swaps items and money. The
 * second checks that the partner's slots are guarded, that a change clears a confirmation, that a
 * failed trade gives items back, and that a player who quits gets their items back.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TradeTest {
    // Alice offers 5 diamonds in her grid (slot 10), Bob 3 emeralds in his (slot 14); hotbar slot 0 is raw slot 72
    private static final String[] OFFERS = {"join Alice", "join Bob", "as Alice", "give DIAMOND 5", "as Bob", "give EMERALD 3",
            "as Alice", "/trade Bob", "as Bob", "/trade accept Alice", "as Alice", "click 72", "click 10", "as Bob", "click 72", "click 14"};

    @Test
    void confirmedTradeSwapsItemsAndMoney() throws Exception {
        try (Play play = new Play()) {
            play.run(OFFERS);
            // Bob offers 10 money, then Alice clicks slot 36 and Bob clicks slot 44; the text of
            // Bob's click is what gets checked.
            play.run("/trade money 10", "as Alice", "click 36", "as Bob");
            assertTrue(play.text("click 44").contains("Trade completed"));
            assertEquals(3, Play.count(play.player("Alice").getInventory(), Material.EMERALD));
            assertEquals(5, Play.count(play.player("Bob").getInventory(), Material.DIAMOND));
            assertEquals(0, Play.count(play.player("Alice").getInventory(), Material.DIAMOND));
            // Both players start at 1250, as the failed-trade test shows, so Bob's offer of 10
            // leaves Alice with 1260 and Bob with 1240.
            assertEquals(1260.0, play.money("Alice"));
            assertEquals(1240.0, play.money("Bob"));
        }
    }

    @Test
    void offersAreGuardedAndReturnedWhenTheTradeEnds() throws Exception {
        try (Play play = new Play()) {
            play.run(OFFERS);
            // Slot 14 holds Bob's emeralds in the shared grid, so Alice's click on it must leave
            // the item where it is.
            play.run("as Alice", "click 14");
            assertEquals(Material.EMERALD, play.player("Alice").getOpenInventory().getTopInventory().getItem(14).getType(),
                    "the partner's grid cannot be taken from");
            // a change after a confirmation clears it, so Bob's confirm alone does not complete
            play.run("click 36", "as Bob", "click 14", "click 14");
            assertFalse(play.text("click 44").contains("Trade completed"));
            // Bob offers 5000, which is more than his 1250, so the completion fails and both
            // offers go back to their owners.
            play.run("/trade money 5000", "as Alice", "click 36", "as Bob");
            assertTrue(play.text("click 44").contains("Trade failed"));
            assertEquals(5, Play.count(play.player("Alice").getInventory(), Material.DIAMOND));
            assertEquals(3, Play.count(play.player("Bob").getInventory(), Material.EMERALD));
            assertEquals(1250.0, play.money("Bob"));
            // A new trade is opened and Bob puts his emeralds in again, so they are on offer when
            // he quits.
            play.run("as Alice", "/trade Bob", "as Bob", "/trade accept Alice", "click 72", "click 14");
            // The reference is taken before "quit Bob" so his inventory can still be read after he
            // has left.
            StandInPlayer bob = play.player("Bob");
            play.run("quit Bob");
            assertEquals(3, Play.count(bob.getInventory(), Material.EMERALD), "given back while leaving");
        }
    }
}
