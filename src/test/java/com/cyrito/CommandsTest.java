/*
 * Checks that commands reach their handlers on several server modes and that tab completion offers
 * the expected words. A sender with no permissions is rejected in a way that depends on the mode.
 * Admin subcommands are refused to an ordinary player and leave no trace in players.yml. From the
 * console the same subcommands succeed and write players.yml and config.yml. Every mode must also
 * open the main menu, either as an inventory or as a dialog.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import standin.StandInServer.Mode;

class CommandsTest {
    /** A sender with no permission at all, as an entity running a command would be. */
    static final class Guest implements CommandSender {
        final List<String> got = new ArrayList<>();
        @Override public String getName() { return "Guest"; }
        /**
         * Strips each section sign together with the character after it, so colour codes do not
         * break the exact string comparison below.
         */
        @Override public void sendMessage(String message) { got.add(message.replaceAll("§.", "")); }
        @Override public boolean hasPermission(String name) { return false; }
        @Override public boolean isOp() { return false; }
    }

    /**
     * Fails on the first missing part and reports both that part and the whole text, which makes a
     * wrong message easy to spot.
     */
    static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), part + " missing in:\n" + text);
    }

    @ParameterizedTest
    @EnumSource(value = Mode.class, names = {"PAPER", "PAPER_1_20", "LEGACY"})
    void eachRouteReachesItsHandlerAndCompletes(Mode mode) throws Exception {
        try (Play play = new Play(mode)) {
            play.run("join Alice op", "join Bob", "join Bert", "as Alice");
            // SmpCommand through the prefixed label, then the names routed to the chest shop, crate and friends handlers.
            has(play.text("/cyrito:pay Bob 5"), "Bob < Your SMP >> You received $5.00 from Alice.");
            // Paying 5 takes Alice from the 1250 she joins with down to 1245.
            assertEquals(1245.0, play.money("Alice"));
            has(play.text("/chestshop list", "/keys", "/keyall", "/friend"),
                    "Your chest shops: 0", "common: 0 account keys", "/keyall <crate> <amount>", "Friends");

            Guest guest = new Guest();
            play.server.dispatch(guest, "pay Bob 5");
            // On PAPER an unpermitted command is reported as unknown, while PAPER_1_20 and LEGACY
            // answer with the plug-in's own denial.
            assertEquals(List.of(mode == Mode.PAPER ? "Unknown command. Type \"/help\" for help." : "Your SMP >> No permission."), guest.got);

            var alice = play.player("Alice");
            // Only names that start with the typed prefix are offered, so "B" gives Bob and Bert
            // but not Alice.
            assertEquals(List.of("Bob", "Bert"), play.server.complete(alice, "pay B"));
            assertEquals(List.of("Alice", "Bob", "Bert"), play.server.complete(alice, "smp rank "));
            assertEquals(List.of("brand", "legacy", "creator", "rank", "premium", "multiplier", "drill"), play.server.complete(alice, "smp "));
            assertEquals(List.of("hand", "history"), play.server.complete(alice, "sell H"));
            assertEquals(List.of("open"), play.server.complete(alice, "keys o"));
            assertEquals(List.of(), play.server.complete(alice, "settings "));
            // Once every argument is given, completion offers nothing more.
            assertEquals(List.of(), play.server.complete(alice, "pay Bob 5"));
        }
    }

    @Test
    void adminWordsNeedRightsAndWorkFromTheConsole() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "as Alice");
            String bob = play.player("Bob").getUniqueId().toString();
            String denied = play.text("as Bob", "/smp rank Bob legend 3", "/smp creator");
            // With limit -1 the split keeps a trailing empty piece, so the piece count minus one
            // counts every occurrence, even one at the very end; the two commands must give
            // exactly two denials.
            assertEquals(2, denied.split("Bob < Your SMP >> No permission.", -1).length - 1, denied);
            assertFalse(denied.contains("opened"), denied);
            // The refused rank change must not have written a rank key for Bob.
            assertFalse(play.data("players.yml").contains("players." + bob + ".rank"));

            // The bare console command hits the players-only check, and a name that has never
            // joined is rejected before any change is made.
            has(play.text("console smp", "console smp rank Ghost plus 3"),
                    "console < Your SMP >> Only players can use this command.", "That player must have joined this server before.");
            play.run("console smp rank Bob elite 3", "console smp premium Bob 2", "console smp multiplier Bob 1.5", "console smp brand Test Realm");
            YamlConfiguration players = play.data("players.yml");
            assertEquals("elite", players.getString("players." + bob + ".rank"));
            // Two days of premium must put the expiry more than one day (86,400,000 ms) after now.
            assertTrue(players.getLong("players." + bob + ".premium-until") > System.currentTimeMillis() + 86_400_000L);
            assertEquals(1.5, players.getDouble("players." + bob + ".sell-multiplier"));
            assertEquals("Test Realm", play.data("config.yml").getString("branding.server-name"));
        }
    }

    @ParameterizedTest
    @EnumSource(Mode.class)
    void eachServerStartsAndOpensItsMainMenu(Mode mode) throws Exception {
        try (Play play = new Play(mode)) {
            // LEGACY and PAPER_1_20 show the main menu as an opened inventory; every other mode
            // shows it as a dialog.
            has(play.text("join Alice", "/smp"), mode == Mode.LEGACY || mode == Mode.PAPER_1_20 ? "Alice opened Your SMP" : "Alice dialog: Your SMP");
        }
    }
}
