/*
 * Walks the menus in both forms: native dialogs on the default server, and chest menus on a LEGACY
 * server or through /smp legacy, plus the pause-screen dialog. Each route is checked by the text
 * shown and by its effect, either a value in players.yml or the player's position after
 * teleporting home. The path helper builds each player's players.yml prefix so the settings and
 * homes keys can be read directly.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class MenusTest {
    /**
     * Builds the "players.<uuid>." prefix. Callers append keys such as settings.bounty_alerts or
     * homes.base.
     */
    private static String path(Play play, String name) {
        return "players." + play.player(name).getUniqueId() + ".";
    }

    @Test
    void nativeDialogsWalkDashboardSettingsHomesProfileFriends() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            // Dashboard button 10 opens Settings, button 2 opens Notifications, and the submitted
            // form turns bounty alerts off.
            String text = play.text("/smp", "press 10", "press 2", "press 1 bounty_alerts=false");
            assertTrue(text.contains("Balance: $1,250.00") && text.contains("Alice dialog: Notifications") && text.contains("Settings saved."), text);
            assertFalse(play.data("players.yml").getBoolean(path(play, "Alice") + "settings.bounty_alerts"));

            // The home "base" is saved at the start point, Alice moves away, and then teleports
            // home from the dialog. "tick 80" lets the teleport delay pass.
            text = play.text("/homes", "press 1", "press 1 name=base", "move 9 64 9", "/homes", "press 1", "press 1", "tick 80");
            // One of the two allowed home slots is now used.
            assertTrue(text.contains("Saved 1 / 2"), text);
            assertEquals(0.5, play.player("Alice").getLocation().getX());
            // "bad!" breaks the 1-24 letters rule, so no home is created.
            assertTrue(play.text("/homes", "press 2", "press 1 name=bad!").contains("Use 1-24 letters"));
            play.run("/delhome base");
            assertFalse(play.data("players.yml").contains(path(play, "Alice") + "homes.base"));

            assertTrue(play.text("/profile Bob").contains("Alice dialog: Bob\n  Money: $1,250.00"));
            text = play.text("/friend", "press 1", "press 1 name=Bob", "as Bob", "/friend", "press 1");
            assertTrue(text.contains("You are now friends with Alice") && text.contains("Bob dialog: Friends\n  Friend chat: /fc <message>\n  [1] Alice"), text);
            // Bob hides his profile from settings, so Alice's next /profile Bob shows only the
            // private notice.
            play.run("/settings", "press 5", "press 1 public_profile=false", "as Alice");
            assertTrue(play.text("/profile Bob").contains("Alice dialog: Private profile"));
        }
    }

    @Test
    void chestMenusOnAnOlderServer() throws Exception {
        // In LEGACY mode the same features open as chests, driven by slot clicks instead of
        // buttons.
        try (Play play = new Play(StandInServer.Mode.LEGACY)) {
            play.run("join Alice", "join Bob", "as Alice");
            String text = play.text("/smp", "click 21", "click 20", "click 10");
            assertTrue(text.contains("Alice opened Your SMP\n") && text.contains("\"Bounty alerts\" | Disabled - click to enable"), text);
            // Slots 21, 20 and 10 reach the same bounty-alerts setting that the dialog test turned
            // off.
            assertFalse(play.data("players.yml").getBoolean(path(play, "Alice") + "settings.bounty_alerts"));

            play.run("/sethome base", "move 9 64 9", "/smp", "click 20", "click 0", "click 30", "tick 80");
            assertEquals(0.5, play.player("Alice").getLocation().getX());
            assertTrue(play.text("/profile Bob").contains("\"Bob\" | Money: $1,250.00"));
            assertTrue(play.text("/market").contains("Alice opened Player Market - 1"));
            text = play.text("/friend add Bob", "as Bob", "/smp", "click 30", "click 0");
            assertTrue(text.contains("You are now friends with Alice") && text.contains("[0] 1 x PLAYER_HEAD \"Alice\""), text);
        }
    }

    @Test
    void smpLegacyChestMenus() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "as Alice", "/sethome base", "move 9 64 9");
            String text = play.text("/smp legacy");
            assertTrue(text.contains("Alice opened Your SMP | Control Center") && !text.contains("Admin Reload"), text);
            assertTrue(play.text("/smp legacy settings", "click 10").contains("Menu Sounds is now OFF"));
            assertFalse(play.data("players.yml").getBoolean(path(play, "Alice") + "settings.menu_sounds"));
            // Moving from z 9 to z 8 during the delay cancels the teleport, so no arrival message
            // follows.
            String moved = play.text("/smp legacy homes", "click 10", "move 9 64 8", "tick 80");
            assertTrue(moved.contains("Teleport cancelled") && !moved.contains("Teleported to home"), moved);
            assertTrue(play.text("/smp legacy homes", "click 10", "tick 80").contains("Teleported to home base."));
            assertEquals(0.5, play.player("Alice").getLocation().getX());
            assertTrue(play.text("/smp legacy profile").contains("Homes: 1/2"));
            assertTrue(play.text("/smp legacy orders").contains("Alice opened Your SMP | Bulk Orders"));
            // An unknown route falls back to the usage text.
            assertTrue(play.text("/smp legacy bogus").contains("Usage: /smp legacy"));
        }
    }

    @Test
    void pauseDialogOpensItsRoute() throws Exception {
        try (Play play = new Play()) {
            // The pause screen lists Homes as button 5, and pressing it opens the Homes dialog
            // with no homes saved.
            String text = play.text("join Alice", "as Alice", "pause", "press 5");
            assertTrue(text.contains("  [5] Homes") && text.contains("Alice dialog: Homes\n  Saved 0 / 2"), text);
        }
    }
}
