/*
 * Drives a scripted session through Play, where text runs script lines and returns their output.
 * Alice joins as an operator and sees the server name in her tab header and sidebar, with a
 * $1,250.00 entry on the scoreboard. She renames the server, which changes both displays and
 * branding.server-name in config.yml. A name that is too long is refused, and so is a player
 * without op. Turning her scoreboard setting off removes the sidebar.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.StandInObjective;
import org.junit.jupiter.api.Test;

class BrandingTest {
    @Test
    void tabListSidebarAndRename() throws Exception {
        try (Play play = new Play()) {
            String text = play.text("join Alice op");
            assertTrue(text.contains("Alice tab header: Your SMP") && text.contains("Alice sidebar: Your SMP"), text);
            assertTrue(play.player("Alice").getScoreboard().getEntries().stream().anyMatch(e -> e.contains("$1,250.00")));
            // The objective must carry a number format, which blankScores sets where the server
            // offers NumberFormat.
            assertNotNull(((StandInObjective) play.player("Alice").getScoreboard().getObjective(DisplaySlot.SIDEBAR)).getNumberFormat());
            text = play.text("as Alice", "/smp brand Nova Realm", "tick 100");
            assertTrue(text.contains("Alice < Nova Realm >> Server renamed to Nova Realm."), text);
            assertTrue(text.contains("Alice tab header: Nova Realm") && text.contains("Alice sidebar: Nova Realm"), text);
            assertEquals("Nova Realm", play.data("config.yml").getString("branding.server-name"));
            // 49 characters is one over the 1-48 limit the message names, so the stored name must
            // stay Nova Realm.
            text = play.text("/smp brand " + "x".repeat(49));
            assertTrue(text.contains("Use a server name of 1-48 characters"), text);
            assertEquals("Nova Realm", play.data("config.yml").getString("branding.server-name"));
            // Bob joins without op, so his rename is refused.
            assertTrue(play.text("join Bob", "as Bob", "/smp brand Mine").contains("No permission"));
            // turning the scoreboard setting off takes the sidebar away
            play.run("as Alice", "/settings", "press 6", "press 1 scoreboard=false", "tick 100");
            assertNull(play.player("Alice").getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        }
    }
}
