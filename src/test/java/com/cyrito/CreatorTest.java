/*
 * Uses the admin creator menu from start to finish. The toolkit adds a shop item from a chat
 * reply, places a clickable crate, changes a spawner setting and records a teleport destination. A
 * preset is applied and then rolled back, and the files are compared byte for byte. A reload must
 * pick up config and player data edited by hand. Results are checked in menu text and in
 * shops.yml, creator.yml and config.yml.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CreatorTest {
    @Test
    void toolkitAddsShopItemPlacesCrateAndSetsRoute() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "as Alice", "give DIAMOND 3", "/smp creator", "click 12", "click 8");
            // The chat reply names category gems and item id shiny, and /shop below shows its 100
            // as the buy price and its 2 as the amount.
            assertTrue(play.text("chat gems shiny 100 40 2").contains("Added DIAMOND to shop gems as shiny."));
            YamlConfiguration shops = play.data("shops.yml");
            assertEquals("DIAMOND", shops.getString("categories.gems.items.shiny.material"));
            assertEquals(100.0, shops.getDouble("categories.gems.items.shiny.buy"));
            assertTrue(play.text("/shop gems").contains("2 x DIAMOND \"Diamond\" | Amount: 2 | Buy: $100.00"));

            play.run("close", "/smp creator", "click 10", "click 10", "hold 1");
            // Holding the toolkit item from slot 1, placing a chest registers it as a clickable
            // common crate.
            assertTrue(play.text("place CHEST 3 64 3").contains("Placed clickable crate common."));
            assertEquals(1, play.data("creator.yml").getConfigurationSection("crates").getKeys(false).size());
            // Spawner Setup reopens itself after a toggle and after a number prompt.
            String setup = play.text("/smp creator", "click 14", "click 13", "click 10", "chat 2000", "close");
            // The setting is saved, and the menu closed afterwards is not reopened as Premium
            // Setup.
            assertTrue(setup.contains("Updated custom-spawners.price-shards.") && !setup.contains("opened Your SMP | Creator | Premium Setup"), setup);

            play.run("move 20 64 20", "/smp creator", "click 21", "click 10");
            // Alice's position, moved to x 20 just before, becomes the /crates destination.
            assertEquals(20.0, play.data("creator.yml").getDouble("teleports.commands.crates.x"));
            String text = play.text("as Bob", "use 3 64 3", "break 3 64 3", "/smp creator", "/crates");
            // Bob, who is not an admin, cannot use the crate without an account key, cannot break
            // it, and is refused the creator tools.
            assertTrue(text.contains("You need a common account key") && text.contains("This crate is protected."), text);
            assertTrue(text.contains("Creator tools require cyrito.admin.") && !text.contains("Teleported to"), text);
            // The teleport happens only after the ticks pass, and it puts Bob at the recorded x of
            // 20.
            assertTrue(play.text("tick 80").contains("Teleported to /crates destination."));
            assertEquals(20.0, play.player("Bob").getLocation().getX());
        }
    }

    @Test
    void presetBrowserAppliesAndRollsBack() throws Exception {
        try (Play play = new Play()) {
            Path config = play.dataFolder().resolve("config.yml"), shops = play.dataFolder().resolve("shops.yml");
            String before = Files.readString(config) + Files.readString(shops);
            Path first;
            try (Stream<Path> presets = Files.list(play.dataFolder().resolve("presets"))) {
                // Hidden entries are skipped and names are sorted, which gives the same preset as
                // the one the browser opens first with slot 10.
                first = presets.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().findFirst().orElseThrow();
            }
            String text = play.text("join Alice op", "as Alice", "/smp creator", "click 15", "click 10");
            assertTrue(text.contains("settings change | config.yml: settings.starting-money"), text);
            assertTrue(play.text("click 39").contains("Applied preset"));
            // Applying copies the preset's config.yml and shops.yml over the live files unchanged.
            assertEquals(Files.readString(first.resolve("config.yml")), Files.readString(config));
            assertEquals(Files.readString(first.resolve("shops.yml")), Files.readString(shops));
            play.run("join Bob");
            // Bob joins with 350 rather than 1250, so the preset is in effect without a restart.
            assertEquals(350.0, play.money("Bob"), "the preset is live");

            assertTrue(play.text("as Alice", "click 48", "click 11").contains("Previous settings restored."));
            // Rollback brings both files back to exactly the text they had before the preset.
            assertEquals(before, Files.readString(config) + Files.readString(shops));
            play.run("join Carol");
            assertEquals(1250.0, play.money("Carol"));
            String again = play.text("as Alice", "click 48", "click 11");
            // The backup is used up by the first rollback, so a second rollback has nothing to
            // restore.
            assertTrue(again.contains("Rollback failed: There is no preset backup to restore."), again);
        }
    }

    @Test
    void reloadShowsHandEditsOfConfigAndData() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "as Alice");
            Path config = play.dataFolder().resolve("config.yml"), players = play.dataFolder().resolve("players.yml");
            // The replace only changes the file if the bundled config has exactly this quoted
            // line; otherwise nothing is edited and the assertion below fails.
            Files.writeString(config, Files.readString(config).replace("server-name: \"Your SMP\"", "server-name: \"Edited Realm\""));
            String uuid = play.player("Alice").getUniqueId().toString();
            YamlConfiguration data = YamlConfiguration.loadConfiguration(players.toFile());
            data.set("players." + uuid + ".money", 777.0);
            data.save(players.toFile());
            // Slot 16 triggers Reload, and the /smp menu afterwards must show both the new server
            // name and the balance edited by hand.
            String text = play.text("/smp creator", "click 16", "close", "/smp");
            assertTrue(text.contains("Alice < Edited Realm >> Reloaded.") && text.contains("Balance: $777.00"), text);
        }
    }
}
