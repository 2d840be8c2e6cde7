/*
 * Checks the staff commands mute, warn, freeze and vanish, plus player reports. Results are read
 * from chat text, positions, visibility between players and moderation.yml. The second test covers
 * permission, range and toggle rules, and shows that vanish also applies to players who join
 * later.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ModerationTest {
    @Test
    void muteWarnFreezeVanishAndReport() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "join Carol", "as Alice", "/mod mute Carol 5", "/mod warn Carol spamming chat",
                    "/mod freeze Carol", "/mod vanish", "as Carol");
            // Carol is muted and frozen, so her chat is blocked and the move leaves her at x 0.5.
            String text = play.text("chat hello", "move 5 64 5");
            assertTrue(text.contains("Carol < Your SMP >> You are muted.") && !text.contains("<Carol> hello"), text);
            assertEquals(0.5, play.player("Carol").getLocation().getX(), "frozen");
            assertTrue(play.player("Carol").messages().contains("Your SMP >> Warning: spamming chat"));
            // Vanish hides the op Alice from the ordinary player Bob.
            assertFalse(play.player("Bob").canSee(play.player("Alice")));
            // The report reaches Alice because she is staff, and it carries the reporter, the
            // target and the reason.
            assertTrue(play.text("/report Bob griefing my house").contains("Alice < Your SMP >> [Report] Carol reported Bob: griefing my house"));
            YamlConfiguration data = play.data("moderation.yml");
            String carol = "players." + play.player("Carol").getUniqueId();
            // muted-until is stored in epoch milliseconds, and a 5-minute mute puts it in the
            // future.
            assertTrue(data.getLong(carol + ".muted-until") > System.currentTimeMillis());
            assertTrue(data.getConfigurationSection(carol + ".warnings").getValues(false).containsValue("spamming chat"));
            String report = data.getConfigurationSection("reports").getKeys(false).iterator().next();
            assertEquals("griefing my house", data.getString("reports." + report + ".reason"));
        }
    }

    @Test
    void staffOnlyBoundsTogglesAndLateJoiners() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "as Bob");
            // Bob is not op, so every /mod action is refused.
            assertTrue(play.text("/mod mute Alice 5").contains("No permission"));
            play.run("as Alice", "/mod vanish", "join Dave", "join Eve op");
            assertFalse(play.player("Dave").canSee(play.player("Alice")), "hidden from a player who joins later");
            assertTrue(play.player("Eve").canSee(play.player("Alice")), "staff still see");
            play.run("as Alice", "/mod vanish");
            assertTrue(play.player("Dave").canSee(play.player("Alice")) && play.player("Bob").canSee(play.player("Alice")));
            assertTrue(play.text("/mod mute Bob 0").contains("1-5256000 minutes"));
            // Freeze toggles: the second call thaws Bob, so his move to x 5 goes through.
            play.run("/mod freeze Bob", "/mod freeze Bob", "as Bob", "move 5 64 5");
            assertEquals(5.0, play.player("Bob").getLocation().getX(), "a second freeze thaws");
            assertTrue(play.text("chat hi").contains("Alice < <Bob> hi"), "never muted");
        }
    }
}
