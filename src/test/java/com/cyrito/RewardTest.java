/*
 * Plays AFK sessions, kills and bounties, then reads the results back from players.yml, where
 * shard counts, kill and death stats and open bounties are stored per player UUID. The asserted
 * totals imply a start of 15 shards and $1,250, one shard per AFK minute and ten shards per player
 * kill.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RewardTest {
    private static int stat(Play play, String name, String key) {
        return play.data("players.yml").getInt("players." + play.player(name).getUniqueId() + "." + key);
    }

    @Test
    void afkMinuteRewardAndKillWithBounty() throws Exception {
        try (Play play = new Play()) {
            // Bob stays still for 1200 ticks after /afk and earns one shard, going from 15 to 16.
            play.run("join Alice", "join Bob", "join Carol", "as Bob", "/afk", "close", "tick 1200");
            assertEquals(16, stat(play, "Bob", "shards"));
            assertTrue(play.text("move 3 64 3", "tick 1200").contains("AFK rewards disabled because you moved"));
            assertEquals(16, stat(play, "Bob", "shards"));
            play.run("as Alice", "/bounty set Carol 100");
            String text = play.text("kill Carol by Bob");
            assertTrue(text.contains("+10 shards for defeating Carol") && text.contains("Claimed bounty on Carol for $100.00"), text);
            assertEquals(26, stat(play, "Bob", "shards"));
            // The $1,250 starting balance plus the $100 bounty.
            assertEquals(1350.0, play.money("Bob"));
            assertEquals(1, stat(play, "Bob", "stats.kills"));
        }
    }

    @Test
    void bountyPaysOnceAndOnlyPlayerKillsPay() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "join Carol", "join Dave op", "console smp premium Dave 1", "as Alice", "/bounty set Carol 100", "kill Carol");
            assertEquals(1, stat(play, "Carol", "stats.deaths"));
            assertEquals(100.0, play.data("players.yml").getDouble("bounties." + play.player("Carol").getUniqueId() + ".amount"),
                    "a death with no killer leaves the bounty");
            // Only this kill by Bob claims the open bounty; the next kill finds none.
            play.run("as Carol", "respawn", "kill Carol by Bob", "respawn");
            // a premium viewer gets the radar line, others do not
            assertTrue(play.player("Dave").messages().contains("Your SMP >> Bounty radar: Bob defeated Carol."));
            assertFalse(play.text("kill Carol by Bob").contains("Claimed bounty"));
            assertEquals(1350.0, play.money("Bob"));
            play.run("as Bob", "/afk", "close", "quit Bob", "join Bob", "tick 1200");
            // 15 + 10 + 10 from the two kills by Bob; the minute after rejoining pays nothing.
            assertEquals(35, stat(play, "Bob", "shards"), "leaving ends the AFK session");
        }
    }
}
