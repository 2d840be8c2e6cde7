/*
 * Checks the daily reward over several server starts on one data folder. A player is paid on the
 * first join of a day and not on a rejoin the same day. Losing only daily.yml's date does not pay
 * again while today's receipt remains in players.yml. Rolling back both the date and the receipts
 * pays again, both after a restart and after an admin Reload. Without a daily section nothing is
 * paid.
 */
package com.cyrito;

import static com.cyrito.CratesTest.configured;
import static com.cyrito.CratesTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer.Mode;

class DailyTest {
    /** Writes yesterday as the day of the player's last reward, and drops the stored receipts if asked. */
    static void yesterday(Path folder, String id, boolean dropReceipts) throws Exception {
        Path data = folder.resolve("plugins/Cyrito");
        // A fresh YAML replaces daily.yml as a whole, so every other player's date is dropped with
        // it.
        YamlConfiguration daily = new YamlConfiguration();
        daily.set("players." + id, LocalDate.now().minusDays(1).toString());
        daily.save(data.resolve("daily.yml").toFile());
        if (!dropReceipts) return;
        YamlConfiguration players = YamlConfiguration.loadConfiguration(data.resolve("players.yml").toFile());
        // Setting null removes the whole reward-payments section, which removes every player's
        // receipts, not only this one's.
        players.set("reward-payments", null);
        players.save(data.resolve("players.yml").toFile());
    }

    @Test
    void theFirstJoinOfADayPaysOnce() throws Exception {
        Path folder;
        String id;
        try (Play play = new Play()) {
            folder = play.folder;
            // The starting 1000 plus the $250 reward gives the 1250 checked below.
            assertTrue(play.text("join Alice").contains("Alice < Your SMP >> Daily reward: $250.00 and 5 shards."));
            assertFalse(play.text("quit Alice", "join Alice").contains("Daily reward"));
            assertEquals(1250.0, player(play, "players.yml", "Alice").getDouble("money"));
            id = play.player("Alice").getUniqueId().toString();
        }
        // A lost day record alone does not pay again: today's receipt is still stored.
        yesterday(folder, id, false);
        try (Play play = new Play(Mode.PAPER, folder)) {
            play.run("join Alice");
            assertEquals(1250.0, player(play, "players.yml", "Alice").getDouble("money"));
        }
        // The next day: yesterday's record, and no receipt for today yet.
        yesterday(folder, id, true);
        try (Play play = new Play(Mode.PAPER, folder)) {
            assertTrue(play.text("join Alice").contains("Daily reward"));
            // A second day's $250 on top of 1250 gives 1500.
            assertEquals(1500.0, player(play, "players.yml", "Alice").getDouble("money"));
            assertEquals(20, player(play, "players.yml", "Alice").getInt("shards"));
            assertEquals(LocalDate.now().toString(), play.data("daily.yml").getString("players." + id));
            // The admin Reload reads a hand-edited daily.yml too.
            play.run("join Admin op");
            yesterday(folder, id, true);
            // Alice quits after the reload, so her next join counts as her first of the
            // rolled-back day.
            play.run("as Admin", "/smp creator", "click 16", "close", "quit Alice");
            assertTrue(play.text("join Alice").contains("Daily reward"));
        }
    }

    @Test
    void noDailySectionPaysNothing() throws Exception {
        try (Play play = new Play(Mode.PAPER, configured("daily", null))) {
            assertFalse(play.text("join Alice").contains("Daily reward"));
            // With the daily section removed, the balance stays at the starting 1000.
            assertEquals(1000.0, player(play, "players.yml", "Alice").getDouble("money"));
        }
    }
}
