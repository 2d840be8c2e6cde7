package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrito.compat.DialogCapabilities;
import com.cyrito.compat.Materials;
import com.cyrito.config.Branding;
import com.cyrito.shop.ChestShopManager;
import com.cyrito.shop.StockTransfer;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.SafeYaml;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    static ItemStack item(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    @Test
    void dialogsNeedMinecraft12111OrNewer() {
        for (String yes : List.of("1.21.11", "1.21.12", "1.22", "1.22.1", "26.1"))
            assertTrue(DialogCapabilities.supportedVersion(yes), yes);
        for (String no : List.of("1.21.10", "1.21", "1.20.6", "1.21.11-pre1", "2.0", "25.4", ""))
            assertFalse(DialogCapabilities.supportedVersion(no), no);
    }

    @Test
    void chestShopPriceHasAtMostTwoDecimalsWithinBounds() {
        assertEquals(12.5, ChestShopManager.price("12.50"));
        assertEquals(0.01, ChestShopManager.price("0.01"));
        assertEquals(1_000_000_000, ChestShopManager.price("1000000000"));
        assertEquals(1000, ChestShopManager.price("1e3"));
        for (String bad : List.of("0.005", "0", "-1", "1000000000.01", "abc", "NaN", ""))
            assertThrows(IllegalArgumentException.class, () -> ChestShopManager.price(bad), bad);
    }

    @Test
    void batchFitsOnlyWhenEveryItemFindsRoomAfterTheEarlierOnes() {
        ItemStack[] contents = new ItemStack[36];
        Arrays.fill(contents, 0, 35, item(Material.STONE, 64));
        contents[0] = item(Material.DIRT, 60);
        ItemStack[] before = StockTransfer.copy(contents);
        assertTrue(InventoryCapacity.fitsBatch(contents, List.of(item(Material.DIRT, 36), item(Material.DIRT, 32))));
        assertFalse(InventoryCapacity.fitsBatch(contents, List.of(item(Material.DIRT, 36), item(Material.COBBLESTONE, 1))));
        assertFalse(InventoryCapacity.fitsBatch(contents, List.of(item(Material.ENDER_PEARL, 17))));
        assertTrue(InventoryCapacity.fitsBatch(contents, List.of(item(Material.ENDER_PEARL, 16), item(Material.AIR, 1), item(Material.STONE, 0))));
        assertArrayEquals(before, contents);
    }

    @Test
    void fitsCountsFreeSpaceAndGiveSplitsIntoMaxStacks() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice");
            var player = play.player("Alice");
            for (int i = 0; i < 34; i++) player.getInventory().setItem(i, item(Material.STONE, 64));
            player.getInventory().setItem(34, item(Material.ENDER_PEARL, 10));
            assertTrue(InventoryCapacity.fits(player, item(Material.ENDER_PEARL, 1), 22));
            assertFalse(InventoryCapacity.fits(player, item(Material.ENDER_PEARL, 1), 23));
            assertFalse(InventoryCapacity.fits(player, item(Material.ENDER_PEARL, 1), -1));
            InventoryCapacity.give(player, item(Material.ENDER_PEARL, 1), 22);
            assertEquals(16, player.getInventory().getItem(34).getAmount());
            assertEquals(16, player.getInventory().getItem(35).getAmount());
        }
    }

    @Test
    void stockTransferPlansOnCopiesAndNeedsEnoughStockAndRoom() {
        ItemStack stone = item(Material.STONE, 1);
        ItemStack named = item(Material.STONE, 64);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Special");
        named.setItemMeta(meta);
        ItemStack[] source = {item(Material.STONE, 6), named, item(Material.DIRT, 5), item(Material.STONE, 8)};
        ItemStack[] destination = {item(Material.STONE, 60), null, item(Material.DIRT, 64)};
        ItemStack[] sourceBefore = StockTransfer.copy(source), destinationBefore = StockTransfer.copy(destination);
        StockTransfer.Plan plan = StockTransfer.plan(source, destination, stone, 10).orElseThrow();
        assertArrayEquals(new ItemStack[] {null, named, item(Material.DIRT, 5), item(Material.STONE, 4)}, plan.source());
        assertArrayEquals(new ItemStack[] {item(Material.STONE, 64), item(Material.STONE, 6), item(Material.DIRT, 64)}, plan.destination());
        assertArrayEquals(sourceBefore, source);
        assertArrayEquals(destinationBefore, destination);
        assertEquals(14, StockTransfer.count(source, stone));
        assertTrue(StockTransfer.plan(source, destination, stone, 15).isEmpty());
        assertTrue(StockTransfer.plan(source, new ItemStack[] {item(Material.STONE, 64)}, stone, 1).isEmpty());
        for (int amount : new int[] {0, 2305}) assertTrue(StockTransfer.plan(source, destination, stone, amount).isEmpty());
        assertTrue(StockTransfer.plan(source, destination, item(Material.AIR, 1), 1).isEmpty());
    }

    @Test
    void brandingValidatesTheNameAndPutsItInTexts() {
        assertEquals("My SMP", Branding.validateName("  My SMP  "));
        assertEquals("x".repeat(48), Branding.validateName("x".repeat(48)));
        for (String bad : List.of("", "   ", "x".repeat(49), "My\tSMP", "My\u0007SMP"))
            assertThrows(IllegalArgumentException.class, () -> Branding.validateName(bad), bad);
        YamlConfiguration config = new YamlConfiguration();
        config.set("branding.server-name", "Realm");
        assertEquals("Realm and Realm", Branding.expand("%server% and %server%", config));
        assertEquals("&6&lRealm &8>> &f", Branding.chatPrefix(config));
        config.set("messages.prefix", "&6&lSMP &8>> &f");
        assertEquals("&6&lRealm &8>> &f", Branding.chatPrefix(config));
        config.set("messages.prefix", "&7[%server%] ");
        assertEquals("&7[Realm] ", Branding.chatPrefix(config));
    }

    @Test
    void materialsMatchCurrentAndOlderNames() {
        assertEquals(Material.OAK_LOG, Materials.match("minecraft:oak_log"));
        assertEquals(Material.STONE, Materials.match("Stone"));
        assertEquals(Material.SPAWNER, Materials.match("MOB_SPAWNER"));
        assertEquals(Material.GUNPOWDER, Materials.match("sulphur"));
        assertEquals(Material.CHEST_MINECART, Materials.match("STORAGE_MINECART"));
        assertTrue(Set.of(Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG, Material.JUNGLE_LOG).contains(Materials.match("LOG")));
        assertNull(Materials.match("NO_SUCH_THING"));
        assertNull(Materials.match(null));
    }

    @Test
    void safeYamlLoadsMissingAsEmptyRefusesCorruptAndSavesInPlace(@TempDir Path dir) throws Exception {
        File file = dir.resolve("data/players.yml").toFile();
        assertTrue(SafeYaml.load(file).getKeys(true).isEmpty());
        YamlConfiguration config = new YamlConfiguration();
        config.set("players.a.money", 5.5);
        SafeYaml.save(config, file);
        config.set("players.a.money", 7.0);
        SafeYaml.save(config, file);
        assertEquals(7.0, SafeYaml.load(file).getDouble("players.a.money"));
        assertEquals(List.of("players.yml"), Arrays.asList(file.getParentFile().list()));
        Files.writeString(file.toPath(), "players: [unclosed\n  a: {");
        assertThrows(IllegalStateException.class, () -> SafeYaml.load(file));
    }
}
