/*
 * Drives the shop menu by slot clicks and checks prices, inventory and balance. A left click buys
 * the configured amount, a right click sells at most that amount, and lacking money or items
 * changes nothing.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ShopTest {
    @Test
    void shopBuysOnLeftClickSellsOnRightAndRefusesWithoutMoney() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "as Alice", "/shop", "click 20");
            // 16 logs at $4 each; $1,250 − 64 leaves $1,186.
            assertTrue(play.text("click 10").contains("Purchased 16x Oak Log for $64.00"));
            assertEquals(new ItemStack(Material.OAK_LOG, 16), play.player("Alice").getInventory().getItem(0));
            assertEquals(1186.0, play.money("Alice"));
            // Slot 0 now holds 20 logs, so the sale below leaves 4.
            play.run("give OAK_LOG 4");
            // Right click sells at most the configured amount (16) at the sell price (1 each).
            assertTrue(play.text("click 10 right").contains("Sold 16x Oak Log for $16.00"));
            assertEquals(new ItemStack(Material.OAK_LOG, 4), play.player("Alice").getInventory().getItem(0));
            assertEquals(1202.0, play.money("Alice"));
            play.run("/shop ores");
            assertTrue(play.text("click 19").contains("do not have enough money"));
            assertTrue(play.text("click 19 right").contains("do not have enough items"));
            // Neither refusal moved money or items, so slot 1 stays empty.
            assertEquals(1202.0, play.money("Alice"));
            assertNull(play.player("Alice").getInventory().getItem(1));
        }
    }
}
