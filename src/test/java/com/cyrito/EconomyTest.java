/*
 * Drives the money commands through scripted sessions and checks the chat text, balances and
 * stored bounty totals. Each test opens a fresh Play, joins players and uses "as" to pick who
 * acts. The text call returns what that script printed, and money or data read the results back.
 * Every player starts at $1,250.00, which is why the expected balances are simple offsets from
 * 1250.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EconomyTest {
    @Test
    void payMovesMoneyBetweenPlayers() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            String text = play.text("/pay Bob 5");
            assertTrue(text.contains("Bob < ") && text.contains("$5.00"), text);
            // 1250 less the 5 sent to Bob leaves 1245.
            assertEquals(1245.0, play.money("Alice"));
        }
    }

    @Test
    void payRefusesBadAmountsStrangersOneselfAndClosedPayments() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            String text = play.text("/pay Bob abc", "/pay Bob 0", "/pay Bob NaN", "/pay Nobody 5", "/pay Alice 5", "/pay Bob 5000", "/pay Bob");
            assertTrue(text.contains("Enter a finite price") && text.contains("must have joined") && text.contains("cannot pay yourself")
                    && text.contains("not have enough money") && text.contains("Usage: /pay <player> <amount>"), text);
            // Bob opens settings, takes button 5 and submits the form with payments=false, so the
            // next payment to him is refused.
            play.run("as Bob", "/settings", "press 5", "press 1 payments=false", "as Alice");
            assertTrue(play.text("/pay Bob 5").contains("not accepting payments"));
            assertEquals(1250.0, play.money("Alice"));
            assertEquals(1250.0, play.money("Bob"));
        }
    }

    @Test
    void bountyIsPaidByTheIssuerAndListed() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            String text = play.text("/bounty set Bob 100", "/bounty set Bob 50", "/bounty set Alice 5", "/bounty set Bob 5000");
            assertTrue(text.contains("Added a bounty of $100.00 on Bob") && text.contains("cannot set a bounty on yourself")
                    && text.contains("not have enough money"), text);
            // Only the 100 and 50 bounties go through, so Alice pays 1250 - 150 = 1100. Both land
            // on Bob and add up to a single 150 entry.
            assertEquals(1100.0, play.money("Alice"));
            assertEquals(150.0, play.data("players.yml").getDouble("bounties." + play.player("Bob").getUniqueId() + ".amount"));
            assertTrue(play.text("/bounties").contains("\"Bob\" | Reward: $150.00"));
            // Carol's 500 ranks above Bob's 150, so the Top Bounties board is sorted by amount,
            // highest first.
            String board = play.text("join Carol", "as Alice", "/bounty set Carol 500", "/leaderboards");
            assertTrue(board.contains("\"Top Bounties\" | #1 Carol - $500.00 | #2 Bob - $150.00"), board);
        }
    }
}
