package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class TravelTest {
    /**
     * Height is ignored: a player at x 30, z 40 is 50 away whatever their y.
     */
    private static double far(Play play, String name) {
        Location at = play.player(name).getLocation();
        return Math.hypot(at.getX(), at.getZ());
    }

    @Test
    void rtpSoloAndQueuedPair() throws Exception {
        try (Play play = new Play()) {
            // Carol uses /rtp, and 80 ticks pass so the teleport can complete.
            play.run("join Alice", "join Bob", "join Carol", "as Carol", "/rtp overworld", "tick 80");
            assertTrue(far(play, "Carol") > 64, "solo rtp lands in the wilderness");
            // A second /rtp straight away is refused with a cooldown message.
            assertTrue(play.text("/rtp overworld").contains("on cooldown"));
            // Alice queues alone; Bob's queue entry makes the pair, and both land after the ticks.
            String text = play.text("as Alice", "/rtpqueue", "as Bob", "/rtpqueue", "tick 80");
            assertTrue(text.contains("Partner found"), text);
            Location a = play.player("Alice").getLocation(), b = play.player("Bob").getLocation();
            // A squared distance of 256 or less means the two landed within 16 blocks of each
            // other.
            assertTrue(far(play, "Alice") > 64 && a.distanceSquared(b) <= 256, a + " " + b);
            // Run as Bob, who is no longer in the queue once paired.
            assertTrue(play.text("/rtp status").contains("not waiting"));
        }
    }

    @Test
    void rtpQueueOnFoliaGoesThroughRegionRtp() throws Exception {
        // The Folia mode takes a different path, checked by its different partner message.
        try (Play play = new Play(StandInServer.Mode.FOLIA)) {
            String text = play.text("join Alice", "join Bob", "as Alice", "/rtpqueue", "as Bob", "/rtpqueue", "tick 80");
            assertTrue(text.contains("Your partner is nearby"), text);
            assertTrue(far(play, "Alice") > 64 && play.player("Alice").getLocation().distanceSquared(play.player("Bob").getLocation()) <= 256);
        }
    }

    @Test
    void teleportRequestsAcceptDenyAndRefusals() throws Exception {
        try (Play play = new Play()) {
            // Bob stands at x 30, so Alice arriving at x 30 shows that the request took her to
            // him.
            play.run("join Alice", "join Bob", "as Bob", "move 30 64 30", "as Alice", "/tpa Bob");
            // An immediate repeat of the same request is rate limited.
            assertTrue(play.text("/tpa Bob").contains("Wait before requesting again"));
            play.run("as Bob", "/tpaccept", "tick 80");
            assertEquals(30.0, play.player("Alice").getLocation().getX());
            // Bob asks Alice to come to him and Alice denies, so her /tpaccept afterwards finds
            // nothing.
            play.run("/tpahere Alice", "as Alice", "/tpdeny");
            assertTrue(play.text("/tpaccept").contains("No matching request"), "a denied request is consumed");
            // the recipient's setting turns requests away
            play.run("as Bob", "/settings", "press 3", "press 1 teleport_requests=false");
            assertTrue(play.text("join Carol", "as Carol", "/tpa Bob").contains("not accepting teleport requests"));
            // A name that matches no online player is reported as unavailable.
            assertTrue(play.text("/tpa Nobody").contains("Player unavailable"));
        }
    }

    @Test
    void movingCancelsWarmupAndCombatBlocksTeleports() throws Exception {
        try (Play play = new Play()) {
            // Alice moves during the warmup after Bob accepts; the ticks that follow leave her at
            // x 1.
            play.run("join Alice", "join Bob", "as Bob", "move 30 64 30", "as Alice", "/tpa Bob", "as Bob", "/tpaccept",
                    "as Alice", "move 1 64 1");
            assertTrue(play.player("Alice").messages().contains("Your SMP >> Teleport cancelled because you moved or took damage."));
            play.run("tick 80");
            assertEquals(1.0, play.player("Alice").getLocation().getX());
            // Bob damages Alice, which tags both of them, and her /rtp is then refused.
            String text = play.text("damage Alice 2 by Bob", "/rtp overworld");
            assertTrue(text.contains("Alice < Your SMP >> Combat tagged") && text.contains("Bob < Your SMP >> Combat tagged"), text);
            // The pattern accepts 14 or 15 seconds, and (?s) lets .* match across the line breaks
            // in the collected text.
            assertTrue(text.matches("(?s).*Teleporting is blocked during combat for 1[45] seconds.*"), text);
            play.run("tick 80");
            // Staying within 64 blocks of the origin shows that the refused /rtp did not move her.
            assertFalse(far(play, "Alice") > 64, "a tagged player stays put");
            // damage from no player does not tag
            assertFalse(play.text("join Carol", "as Carol", "damage Carol 1", "/rtp overworld").contains("blocked during combat"));
        }
    }
}
