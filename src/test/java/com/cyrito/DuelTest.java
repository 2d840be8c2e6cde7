/*
 * Follows wager duels from challenge to payout. Accepting moves both players into arena a1, and
 * each stake is held while they fight. A kill or a quit ends the duel, and both players are sent
 * back to where they stood before. A duel is refused unless an arena has both spawns and both
 * players can pay. Stopping the server mid-duel refunds both stakes; on Folia the return waits for
 * the next join.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class DuelTest {
    /**
     * In the shared setup, Alice as operator sets spawn 1 of arena a1 at x 100 and spawn 2 at x
     * 110, then stands at (20, 64, 20), which becomes her return point.
     */
    private static final String[] ARENA = {"join Alice op", "join Bob", "as Alice", "move 100 64 100", "/duel arena set a1 1",
            "move 110 64 100", "/duel arena set a1 2", "move 20 64 20"};

    @Test
    void wagerDuelPaysTheWinnerAndSendsBothBack() throws Exception {
        try (Play play = new Play()) {
            play.run(ARENA);
            play.run("/duel Bob 50", "as Bob", "move 30 64 30", "/duel accept Alice");
            // Bob, the player who accepted, is placed on spawn 2 at x 110.
            assertEquals(110.0, play.player("Bob").getLocation().getX());
            // Alice's 1250 minus her $50 stake gives 1200.
            assertEquals(1200.0, play.money("Alice"), "the stake is held while they fight");
            play.run("damage Bob 5 by Alice");
            // 20 health minus 5 damage leaves 15.
            assertEquals(15.0, play.player("Bob").getHealth());
            String text = play.text("kill Bob by Alice", "tick 40", "respawn");
            // The pot is both stakes, 50 + 50, and both players end where they stood before the
            // duel.
            assertTrue(text.contains("You won the duel by kill. Pot: $100.00") && text.contains("Alice is at world 20.0 64.0 20.0")
                    && text.contains("Bob is at world 30.0 64.0 30.0"), text);
            // Alice gets the 100 pot on top of 1200, which gives 1300; Bob stays at 1200 after
            // losing his stake.
            assertEquals(1300.0, play.money("Alice"));
            assertEquals(1200.0, play.money("Bob"));
        }
    }

    @Test
    void acceptNeedsAReadyArenaAndStakesBothCanPay() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "join Carol", "as Carol");
            assertTrue(play.text("/duel arena set a1 1").contains("No permission"));
            play.run("as Alice", "move 100 64 100", "/duel arena set a1 1");
            // A stake of 5000 is more than Alice's 1250, so the challenge is refused.
            assertTrue(play.text("/duel Bob 5000").contains("not have enough money"));
            play.run("/duel Bob 1200", "as Bob");
            assertTrue(play.text("/duel accept Alice").contains("No free duel arena is ready"), "one spawn is not enough");
            // Bob pays Carol 100, so his 1250 becomes 1150, which is below the 1200 stake.
            play.run("as Alice", "/duel arena set a1 2", "as Bob", "/pay Carol 100");
            String text = play.text("/duel accept Alice");
            assertTrue(text.contains("Duel cancelled: both players must afford") && !text.contains("is at world"), text);
            // The cancelled duel took neither stake, so Alice keeps 1250 and Bob keeps 1150.
            assertEquals(1250.0, play.money("Alice"));
            assertEquals(1150.0, play.money("Bob"));
            assertFalse(play.data("duels.yml").contains("returns"), "no return point is saved");
        }
    }

    @Test
    void onlyTheOpponentMayHitAndQuittingForfeits() throws Exception {
        try (Play play = new Play()) {
            play.run(ARENA);
            play.run("join Carol", "/team create red", "/team invite Bob", "as Bob", "/team join red", "move 30 64 30",
                    "/duel Alice 100", "as Alice", "/duel accept Bob");
            // teammates may fight in their duel; an outsider may not join in
            String text = play.text("damage Bob 3 by Alice", "damage Bob 3 by Carol");
            // Only Alice's hit counts: 20 - 3 = 17; Carol's is blocked because she is not in the
            // duel.
            assertEquals(17.0, play.player("Bob").getHealth());
            assertTrue(text.contains("not your duel opponent"), text);
            text = play.text("quit Bob", "tick 40", "join Bob");
            assertTrue(text.contains("You won the duel by forfeit") && text.contains("Alice is at world 20.0 64.0 20.0")
                    && text.contains("Bob is at world 30.0 64.0 30.0"), text);
            // Alice had 1150 after her $100 stake and wins the 200 pot: 1150 + 200 = 1350.
            assertEquals(1350.0, play.money("Alice"));
        }
    }

    @Test
    void stoppingMidDuelRefundsBothStakesAndReturnsThePlayers() throws Exception {
        Play play = new Play();
        StandInPlayer alice;
        // The resource is an existing variable, so play and alice can still be checked after the
        // server has stopped.
        try (play) {
            play.run(ARENA);
            play.run("/duel Bob 100", "as Bob", "/duel accept Alice");
            alice = play.player("Alice");
        }
        // Stopping the server mid-duel moved Alice back to x 20 and refunded both $100 stakes.
        assertEquals(20.0, alice.getLocation().getX());
        assertEquals(1250.0, play.money("Alice"));
        assertEquals(1250.0, play.money("Bob"));
        // Folia moves nobody while stopping: the return point waits for the next join
        Play folia = new Play(StandInServer.Mode.FOLIA);
        try (folia) {
            folia.run(ARENA);
            folia.run("/duel Bob 100", "as Bob", "move 30 64 30", "/duel accept Alice");
        }
        // Bob's stake is refunded on Folia too, even though he is not moved there.
        assertEquals(1250.0, folia.money("Bob"));
        try (Play again = new Play(StandInServer.Mode.FOLIA, folia.folder)) {
            // The saved return point is applied when Bob joins a new server started on the same
            // folder.
            assertTrue(again.text("join Bob").contains("Bob is at world 30.0 64.0 30.0"));
        }
    }
}
