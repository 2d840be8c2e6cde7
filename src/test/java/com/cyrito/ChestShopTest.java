/*
 * Drives a chest shop through a scripted session with two players. Alice sets up a sell shop and a
 * buy shop, and Bob trades with each. Bob then tries to break, crowd, reprice, open and claim shop
 * chests. Both players start at 1250, so each trade's cash movement shows up as an exact balance.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.junit.jupiter.api.Test;

class ChestShopTest {
    /**
     * Reads the inventory of the container at (x, 65, 2) in Alice's world; the cast throws if that
     * block holds no container.
     */
    private static Inventory chest(Play play, int x) {
        return ((InventoryHolder) play.player("Alice").getWorld().getBlockAt(x, 65, 2).getState()).getInventory();
    }

    @Test
    void createTradeAndProtect() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice",
                    "give DIAMOND 10", "place CHEST 0 65 2");
            assertTrue(play.text("/chestshop").contains("/chestshop create sell [amount] [price]"));
            // A price with more than two decimal places is refused before any shop exists, so the
            // next create still succeeds at this spot.
            assertTrue(play.text("/chestshop create sell 2 0.005").contains("at most two decimal places"));
            assertTrue(play.text("/chestshop create sell 2 10").contains("Created sell shop: 2x DIAMOND"));
            // The shift-click stocks the shop chest, and all ten diamonds must end up inside it.
            play.run("use 0 65 2", "click 54 shift", "close");
            assertEquals(10, Play.count(chest(play, 0), Material.DIAMOND));

            // Bob buys one lot of 2 diamonds at $10, so he goes from 1250 to 1240 and Alice from
            // 1250 to 1260.
            String text = play.text("as Bob", "use 0 65 2", "press 1");
            assertTrue(text.contains("Bob dialog: Buy at Player Shop") && text.contains("Matching stock: 10"), text);
            assertEquals(2, Play.count(play.player("Bob").getInventory(), Material.DIAMOND));
            assertEquals(1240.0, play.money("Bob"));
            assertEquals(1260.0, play.money("Alice"));

            // a buy shop: Bob sells his cobblestone into Alice's chest
            play.run("as Alice", "give COBBLESTONE 1", "move 3 64 0", "place CHEST 3 65 2", "/chestshop create buy 4 5",
                    "as Bob", "give COBBLESTONE 6", "use 3 65 2", "press 1");
            // Bob sells one lot of 4 into Alice's chest at $5, so his 1240 becomes 1245; the chest
            // holds only those 4 because Alice's own cobblestone never went in.
            assertEquals(4, Play.count(chest(play, 3), Material.COBBLESTONE));
            assertEquals(1245.0, play.money("Bob"));

            // Bob is still the active player, so breaking the shop, placing a chest beside it and
            // repricing it are each refused with their own message.
            text = play.text("break 0 65 2", "place CHEST 1 65 2", "/chestshop price 1");
            assertTrue(text.contains("Remove this shop with /chestshop remove") && text.contains("Leave a gap beside shop containers")
                    && text.contains("Only the owner or an administrator"), text);
            Block shop = play.player("Bob").getWorld().getBlockAt(0, 65, 2);
            assertEquals(Material.CHEST, shop.getType());
            assertEquals(Material.AIR, shop.getRelative(1, 0, 0).getType());
            assertNull(play.player("Bob").openInventory(chest(play, 0)), "only the owner opens a shop");
            // a chest someone else placed cannot become Bob's shop
            assertTrue(play.text("as Alice", "place CHEST 0 65 6", "as Bob", "move 0 64 4", "/chestshop create sell 1 5")
                    .contains("Place a new chest or barrel yourself"));
        }
    }
}
