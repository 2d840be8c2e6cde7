/*
 * Exercises crates through account keys granted by key-all and physical keys held as items. It
 * covers saved reward choices that survive closing the menu and a full inventory, and a claim that
 * was cut short and is finished at the next start. It also covers a scheduled key-all. Each test
 * starts from a temp folder whose config.yml is the bundled one with a few paths overridden.
 * Results are checked in the YAML files the plug-in writes, and the static helpers are reused by
 * other test classes.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer.Mode;

class CratesTest {
    /** A fresh run folder whose config.yml is the bundled one with these paths set. */
    static Path configured(Object... pathValues) throws Exception {
        Path folder = Files.createTempDirectory("cyrito-test");
        // The bundled config is read from the build output relative to the working directory, so
        // resources must be built before these tests run; a value of null removes its path, which
        // lets a caller drop a whole section.
        write(YamlConfiguration.loadConfiguration(new File("target/classes/config.yml")), folder.resolve("plugins/Cyrito/config.yml"), pathValues);
        return folder;
    }

    /** Sets paths in a data file of the running plug-in, then has it read its files again (creator Reload). */
    static void edit(Play play, String file, Object... pathValues) throws Exception {
        // The current player must hold admin rights, since the creator menu refuses anyone else
        // and no reload would happen.
        write(play.data(file), play.dataFolder().resolve(file), pathValues);
        play.run("/smp creator", "click 16", "close");
    }

    private static void write(YamlConfiguration yaml, Path to, Object... pathValues) throws Exception {
        // The arguments come as path and value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and a path that is not a String throws
        // ClassCastException; with no pairs the file is saved unchanged.
        for (int i = 0; i < pathValues.length; i += 2) yaml.set((String) pathValues[i], pathValues[i + 1]);
        // The folder is created first because a new temp folder has no plugins/Cyrito yet.
        Files.createDirectories(to.getParent());
        yaml.save(to.toFile());
    }

    /** The player's section of a data file on disk. */
    static ConfigurationSection player(Play play, String file, String name) {
        // Gives null when the file has no section for that player yet.
        return play.data(file).getConfigurationSection("players." + play.player(name).getUniqueId());
    }

    @Test
    void keyAllKeysOpenIntoSevenChoicesAndOneIsClaimed() throws Exception {
        // The common crate is reduced to one reward worth $500, so every choice it shows is
        // "cash".
        try (Play play = new Play(Mode.PAPER, configured("crates.common.rewards", Map.of("cash", Map.of("money", 500))))) {
            play.run("join Alice op", "join Bob", "as Alice");
            // Both online players, Alice and Bob, receive 2 keys each.
            assertTrue(play.text("/keyall common 2").contains("Granted 2 common keys to 2 online players."));
            assertEquals(2, player(play, "keys.yml", "Bob").getInt("keys.common"));
            String open = play.text("/crates", "click 20");
            // Opening spends a key and fills slots 10 to 16 with seven choices, each the single
            // cash reward.
            assertTrue(open.contains("opened Your SMP | Choose a Crate Reward") && open.contains("[10-16] 1 x GOLD_INGOT \"cash\""), open);
            // Closing keeps the saved choice: opening again shows it instead of spending another key.
            play.run("close", "/crates", "click 20");
            // Two keys minus the single one spent leaves 1, which shows the second opening reused
            // the saved choice.
            assertEquals(1, player(play, "keys.yml", "Alice").getInt("keys.common"));
            assertTrue(play.text("click 10").contains("Claimed crate reward: cash."));
            // The $500 reward on top of Alice's 1250 gives 1750.
            assertEquals(1750.0, player(play, "players.yml", "Alice").getDouble("money"));
            assertTrue(play.text("/keys claim").contains("No saved choice."));
            // A finished claim removes the pending entry, so /keys claim finds nothing.
            assertNull(player(play, "keys.yml", "Alice").get("pending"));
        }
    }

    @Test
    void physicalKeysOpenCratesAndRedeemIntoAccountKeys() throws Exception {
        // Folia, where a physical grant runs on the receiver's own scheduler.
        try (Play play = new Play(Mode.FOLIA, configured("crate-system.account-keys", false, "crates.common.rewards", Map.of("cash", Map.of("money", 500))))) {
            play.run("join Alice op", "as Alice", "/keys give Alice common 3");
            // The three granted keys stack in Alice's first slot.
            assertEquals(3, play.player("Alice").getInventory().getItem(0).getAmount());
            assertTrue(play.text("/keyall common 1").contains("Key-all requires account keys to be enabled."));
            play.run("/crates", "click 20");
            // With account keys off, opening the crate spends one physical key, leaving 2, and
            // pays the $500 at once: 1250 + 500 = 1750.
            assertEquals(2, play.player("Alice").getInventory().getItem(0).getAmount());
            assertEquals(1750.0, player(play, "players.yml", "Alice").getDouble("money"));
            // The announcement appears only after the game advances by ticks, not at the moment of
            // the click.
            assertTrue(play.text("tick 130").contains("Opened crate and received cash."));
            edit(play, "config.yml", "crate-system.account-keys", true);
            // After the config edit turns account keys on, redeeming the two held keys moves them
            // to the account and empties slot 0.
            assertTrue(play.text("hold 0", "/keys redeem").contains("Redeemed 2 common account keys."));
            assertNull(play.player("Alice").getInventory().getItem(0));
            assertEquals(2, player(play, "keys.yml", "Alice").getInt("keys.common"));
        }
    }

    @Test
    void claimsWaitForSpaceAndKeyRewardsCreditTheAccount() throws Exception {
        try (Play play = new Play(Mode.PAPER, configured("crates.common.rewards", Map.of("steak", Map.of("material", "COOKED_BEEF", "amount", 32)),
                "crates.rare.rewards", Map.of("bonus", Map.of("key-type", "common", "amount", 2, "shards", 5))))) {
            play.run("join Alice op", "as Alice", "/keyall common 1", "/keyall rare 1");
            // All 36 storage slots are filled with full stacks, so the 32 cooked beef have nowhere
            // to go.
            for (int i = 0; i < 36; i++) play.player("Alice").getInventory().setItem(i, new ItemStack(Material.STONE, 64));
            String full = play.text("/keys open common", "click 10");
            assertTrue(full.contains("Make inventory space first. Your choices are saved."), full);
            play.player("Alice").getInventory().setItem(0, null);
            // A saved choice comes back before any other crate opens.
            play.run("close", "/keys open rare", "click 10");
            // The steak lands in the freed slot 0, ahead of the rare crate that was asked for.
            assertEquals(32, play.player("Alice").getInventory().getItem(0).getAmount());
            assertTrue(play.text("/keys open rare", "click 10").contains("Claimed crate reward: bonus."));
            ConfigurationSection keys = player(play, "keys.yml", "Alice");
            // Alice's one common key was spent on the steak, and the bonus then added two: 1 - 1 +
            // 2 = 2.
            assertEquals(2, keys.getInt("keys.common"));
            assertEquals(0, keys.getInt("keys.rare"));
            assertEquals(20, player(play, "players.yml", "Alice").getInt("shards"));
        }
    }

    @Test
    void keyCommandsRefuseBadInputWithoutGranting() throws Exception {
        try (Play play = new Play(Mode.PAPER, configured("crate-system.account-keys", false))) {
            play.run("join Alice op", "join Bob", "as Bob");
            String t = play.text("/keyall common 1", "/keys give Bob common 1", "as Alice", "/keyall common 0", "/keyall nope 1",
                    "/keys give Nobody common 1", "/keys open common");
            // In order: Bob lacks permission twice, 0 is out of range, an unknown crate gives the
            // usage line, an unknown name is rejected, and opening needs a key Alice does not
            // have.
            assertTrue(t.contains("Bob < Your SMP >> No permission.") && t.contains("Amount must be 1 to 1,000,000.")
                    && t.contains("/keyall <crate> <amount>") && t.contains("must have joined") && t.contains("You need a common crate key."), t);
            // Each slot holds 63 stone, so the slots cannot take keys and only slot 5, emptied
            // below, is free.
            for (int i = 0; i < 36; i++) play.player("Bob").getInventory().setItem(i, new ItemStack(Material.STONE, 63));
            play.player("Bob").getInventory().setItem(5, null);
            // 65 keys need two free slots: none may be given when only one is free.
            assertTrue(play.text("/keys give Bob common 65").contains("Physical keys need an online player with inventory space."));
            // The refused grant must not have put a partial stack in the one free slot.
            assertNull(play.player("Bob").getInventory().getItem(5));
            // Sixty-four keys fit the single free slot, so this grant succeeds.
            assertTrue(play.text("/keys give Bob common 64").contains("Gave 64 common keys to Bob."));
        }
    }

    @Test
    void aClaimCutShortIsPaidAtTheNextStart() throws Exception {
        Path folder = configured("crates.common.rewards", Map.of("cash", Map.of("money", 500)));
        String at;
        try (Play play = new Play(Mode.PAPER, folder)) {
            play.run("join Alice op", "as Alice", "/keyall common 1", "/keys open common");
            // The path prefix is kept because the player object is gone once this server closes.
            at = "players." + play.player("Alice").getUniqueId() + ".pending.";
        }
        // As if the server stopped after the claim began and before it paid.
        Path keys = folder.resolve("plugins/Cyrito/keys.yml");
        // Marks the pending choice as mid-claim on slot 0 while no server runs, so the next start
        // finds a claim that began but did not pay.
        write(YamlConfiguration.loadConfiguration(keys.toFile()), keys, at + "state", "claiming", at + "selected", 0, at + "recovery-version", 1);
        try (Play play = new Play(Mode.PAPER, folder)) {
            play.run("join Alice");
            // Exactly one $500 payment on top of 1250: the recovered claim is paid once and then
            // cleared.
            assertEquals(1750.0, player(play, "players.yml", "Alice").getDouble("money"));
            assertNull(player(play, "keys.yml", "Alice").get("pending"));
        }
    }

    @Test
    void scheduledKeyAllRunsWhenDue() throws Exception {
        Path folder = configured();
        // A next-keyall of 1 ms after the epoch is long past, so the first scheduler check treats
        // it as due.
        Files.writeString(folder.resolve("plugins/Cyrito/keys.yml"), "next-keyall: 1\n");
        try (Play play = new Play(Mode.PAPER, folder)) {
            play.run("join Alice");
            assertTrue(play.text("tick 20").contains("Key-all! You received 1 common keys."));
            assertEquals(1, player(play, "keys.yml", "Alice").getInt("keys.common"));
            // The next run is moved more than 3,500,000 ms ahead, which is why tick 40 below
            // brings no second key-all.
            assertTrue(play.data("keys.yml").getLong("next-keyall") > System.currentTimeMillis() + 3_500_000L);
            assertFalse(play.text("tick 40").contains("Key-all!"));
        }
    }
}
