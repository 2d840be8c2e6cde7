/*
 * Exercises each selling route end to end: /sell hand, all, exact and shulker, and the sell axe on
 * a container. Each test checks the chat reply together with the resulting inventory and the
 * balance in players.yml or market.yml. Items given a display name serve as items with meta, and
 * the plain-item routes leave them where they are. /sell exact is the route that does sell such an
 * item, but only into an order made from an identical one.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class SellTest {
    /**
     * Builds a stack whose meta carries a display name, so it compares unequal to a plain stack of
     * the same type and amount.
     */
    static ItemStack named(Material type, int amount, String name) {
        ItemStack item = new ItemStack(type, amount);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    static ItemStack[] left(Inventory inventory) {
        // Drops empty slots so that arrays compare by what is left, in slot order, wherever the
        // gaps were.
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toArray(ItemStack[]::new);
    }

    @Test
    void sellHandThenAllSkipsItemsWithMeta() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "as Alice", "give DIAMOND 10", "give COAL 5", "give DIRT 64");
            Inventory inv = play.player("Alice").getInventory();
            inv.setItem(3, named(Material.DIAMOND, 1, "Keepsake"));
            // The held slot 0 has the ten diamonds, and $40 each gives $400.
            assertTrue(play.text("/sell hand").contains("Sold held items for $400.00"));
            assertNull(inv.getItem(0));
            assertTrue(play.text("/sell all").contains("Sold items for $16.40"));
            assertArrayEquals(new ItemStack[] {named(Material.DIAMOND, 1, "Keepsake")}, left(inv));
            play.run("hold 3");
            assertTrue(play.text("/sell hand").contains("No supported plain item"));
            // 1,250 + 400 + 16.40; the delta absorbs floating-point error in the summed doubles.
            assertEquals(1666.4, play.money("Alice"), 1e-9);
        }
    }

    @Test
    void sellExactFillsAnExactOrderOnly() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Bob");
            play.player("Bob").getInventory().setItem(0, named(Material.DIAMOND_SWORD, 1, "Edge"));
            // Ordering two of the held named sword at $50 takes $100 from Bob up front, leaving
            // $1,150.
            assertTrue(play.text("/orders hand 2 50").contains("Exact order created"));
            assertEquals(1150.0, play.money("Bob"));
            play.run("as Alice", "give DIAMOND_SWORD");
            // A plain sword does not match the order made from the named one.
            assertTrue(play.text("/sell exact").contains("No matching order"));
            play.player("Alice").getInventory().setItem(0, named(Material.DIAMOND_SWORD, 1, "Edge"));
            assertTrue(play.text("/sell hand").contains("No supported plain item"));
            assertTrue(play.text("/sell exact").contains("Sold held items to orders for $50.00"));
            assertNull(play.player("Alice").getInventory().getItem(0));
            assertEquals(1300.0, play.money("Alice"));
            var orders = play.data("market.yml").getConfigurationSection("orders");
            // The order still has its entry, with one of the two ordered swords delivered.
            assertEquals(1, orders.getInt(orders.getKeys(false).iterator().next() + ".delivered"));
        }
    }

    @Test
    void sellShulkerSellsPlainContentsAndKeepsTheBox() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "as Alice", "give DIAMOND");
            assertTrue(play.text("/sell shulker").contains("Hold a single shulker box"));
            ItemStack box = new ItemStack(Material.SHULKER_BOX);
            BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
            BlockState state = meta.getBlockState();
            ((InventoryHolder) state).getInventory().setContents(new ItemStack[] {new ItemStack(Material.DIAMOND, 10), named(Material.COAL, 2, "Lump")});
            meta.setBlockState(state);
            box.setItemMeta(meta);
            // The box overwrites slot 0, where the earlier diamond sat, so the box is the only
            // item in that slot.
            play.player("Alice").getInventory().setItem(0, box);
            // Ten diamonds at $40 make $400, and the named coal stays inside the box.
            assertTrue(play.text("/sell shulker").contains("Shulker contents sold for $400.00"));
            ItemStack held = play.player("Alice").getInventory().getItem(0);
            InventoryHolder after = (InventoryHolder) ((BlockStateMeta) held.getItemMeta()).getBlockState();
            assertArrayEquals(new ItemStack[] {named(Material.COAL, 2, "Lump")}, left(after.getInventory()));
            assertEquals(1650.0, play.money("Alice"));
        }
    }

    @Test
    void sellAxeFromTheShardShopSellsAChestWhenSneaking() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice");
            // Setting the sell axe's shard price to 10 at runtime lets the 15 starting shards buy
            // it, leaving 5.
            play.server.plugin().getConfig().set("shard-shop.sell_axe.shards", 10);
            play.run("as Alice", "/ah", "press 4");
            assertTrue(play.text("click 10").contains("Purchased shard shop item"));
            assertEquals(Material.DIAMOND_AXE, play.player("Alice").getInventory().getItem(0).getType());
            assertEquals(5, play.data("players.yml").getInt("players." + play.player("Alice").getUniqueId() + ".shards"));
            play.run("close", "place CHEST 2 64 2");
            Inventory chest = ((InventoryHolder) play.player("Alice").getWorld().getBlockAt(2, 64, 2).getState()).getInventory();
            chest.addItem(new ItemStack(Material.DIAMOND, 3), named(Material.DIAMOND, 1, "Keepsake"));
            // Using the chest without sneaking just opens it, so the balance stays at $1,250.
            play.run("use 2 64 2", "close");
            assertEquals(1250.0, play.money("Alice"));
            // Three plain diamonds at $40 each make $120; the keepsake is left in the chest.
            assertTrue(play.text("use 2 64 2 sneak").contains("Container sale: $120.00"));
            assertArrayEquals(new ItemStack[] {named(Material.DIAMOND, 1, "Keepsake")}, left(chest));
            assertEquals(1370.0, play.money("Alice"));
        }
    }
}
