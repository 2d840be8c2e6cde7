/*
 * Tests buy orders that hold the buyer's money in escrow. Sellers deliver into an order, and the
 * buyer claims the items along with a refund of any unused escrow. Each step is checked with exact
 * balances starting from 1250, and market.yml is read to confirm that finished orders are removed.
 * The last test shows new orders buying cheaper listings, and new listings filling better-paying
 * orders.
 */
package com.cyrito;

import static com.cyrito.SellTest.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class OrdersTest {
    @Test
    void orderHoldsEscrowTakesDeliveriesAndClaimRefundsTheRest() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Bob");
            // A zero quantity, an unknown material and a non-numeric price are refused. So is 100
            // x 100 = 10000, which Bob cannot afford.
            String text = play.text("/orders create STONE 0 1", "/orders create FOO 1 1", "/orders create STONE 1 x", "/orders create STONE 100 100");
            assertTrue(text.contains("Invalid material or quantity") && text.contains("Enter a finite price") && text.contains("Check your balance"), text);
            assertEquals(1250.0, play.money("Bob"));
            // 10 diamonds at 20 each put 200 in escrow: 1250 - 200 = 1050.
            assertTrue(play.text("/orders create DIAMOND 10 20").contains("Order created"));
            assertEquals(1050.0, play.money("Bob"));
            play.run("as Alice", "give DIAMOND 4");
            // The named "Keepsake" diamond in slot 1 is not delivered, so only plain matching
            // items count.
            play.player("Alice").getInventory().setItem(1, named(Material.DIAMOND, 1, "Keepsake"));
            play.run("/orders", "press 1");
            // 4 x 20 = 80 goes to Alice, bringing her to 1330.
            assertTrue(play.text("press 1").contains("Delivered 4x Diamond for $80.00"));
            assertNull(play.player("Alice").getInventory().getItem(0));
            assertEquals(named(Material.DIAMOND, 1, "Keepsake"), play.player("Alice").getInventory().getItem(1));
            assertEquals(1330.0, play.money("Alice"));
            play.run("/orders", "press 1");
            // Only the named diamond is left, and it does not match the order.
            assertTrue(play.text("press 1").contains("do not have matching items"));
            play.run("as Bob", "/orders", "press 4", "press 1");
            // Bob claims the 4 delivered items and gets back the 6 unfilled x 20 = 120, bringing
            // him to 1050 + 120 = 1170.
            assertTrue(play.text("press 1").contains("Claimed 4 items. Refund: $120.00"));
            assertEquals(new ItemStack(Material.DIAMOND, 4), play.player("Bob").getInventory().getItem(0));
            assertEquals(1170.0, play.money("Bob"));
            // A fully claimed order is removed from the orders section.
            assertTrue(play.data("market.yml").getConfigurationSection("orders").getKeys(false).isEmpty());
        }
    }

    @Test
    void removingAnOrderRefundsTheRestAndKeepsTheDeliveries() throws Exception {
        try (Play play = new Play()) {
            // Alice escrows 10 x 5 = 50 for gold, and Bob delivers 4. Removing the order then
            // refunds the 6 unfilled x 5 = 30, so Alice has 1250 - 50 + 30 = 1230.
            play.run("join Admin op", "join Alice", "join Bob", "as Alice", "/orders create GOLD_INGOT 10 5", "as Bob", "give GOLD_INGOT 4",
                    "/orders", "press 1", "press 1");
            String id = play.data("market.yml").getConfigurationSection("orders").getKeys(false).iterator().next();
            play.run("as Admin", "/orders remove " + id);
            assertEquals(1230.0, play.money("Alice"));
            // The delivered gold stays claimable, and the refund is 0 because the admin removal
            // already returned the escrow.
            assertTrue(play.text("as Alice", "/orders", "press 3", "press 1", "press 1").contains("Claimed 4 items. Refund: $0.00"));
            assertEquals(4, Play.count(play.player("Alice").getInventory(), Material.GOLD_INGOT));
            assertEquals(1230.0, play.money("Alice"));
        }
    }

    @Test
    void claimGivesWhatFitsAndKeepsTheRest() throws Exception {
        try (Play play = new Play()) {
            // Bob escrows 70 x 1, leaving 1180, and Alice delivers all 70 diamonds.
            play.run("join Alice", "join Bob", "as Bob", "/orders create DIAMOND 70 1", "as Alice", "give DIAMOND 70", "/orders", "press 1", "press 1");
            Inventory bob = play.player("Bob").getInventory();
            // Only slot 0 stays free, so the first claim gives one stack of 64 and keeps 6.
            for (int i = 1; i < 36; i++) bob.setItem(i, new ItemStack(Material.DIRT, 64));
            // A filled order leaves the public list, so "My Orders / Claims" is the third button.
            play.run("as Bob", "/orders", "press 3", "press 1");
            assertTrue(play.text("press 1").contains("Claimed 64 items. Refund: $0.00. Remaining items: 6"));
            play.run("/orders", "press 3", "press 1");
            // With no free slot, the remaining 6 are refused and stay in the order.
            assertTrue(play.text("press 1").contains("Make inventory space first"));
            bob.setItem(1, null);
            play.run("/orders", "press 3", "press 1");
            assertTrue(play.text("press 1").contains("Claimed 6 items"));
            // After slot 1 is cleared, the last 6 diamonds go there.
            assertEquals(new ItemStack(Material.DIAMOND, 6), bob.getItem(1));
            assertEquals(1180.0, play.money("Bob"));
        }
    }

    @Test
    void newOrdersBuyCheaperListingsAndNewListingsFillBetterOrders() throws Exception {
        try (Play play = new Play()) {
            // Alice lists 10 diamonds for 100, which is 10 each. Bob's order for 4 at 9 is below
            // that price, so it only escrows 36, leaving 1250 - 36 = 1214, and the listing stays
            // whole.
            play.run("join Alice", "join Bob", "as Alice", "give DIAMOND 10", "/ah list 100", "as Bob", "/orders create DIAMOND 4 9");
            assertEquals(1214.0, play.money("Bob"));
            assertTrue(play.text("/ah").contains("10x diamond"));
            // 4 of the 10 listed at 10 each: the lister gets 40, the buyer 8 of the 48 escrow back.
            play.run("/orders create DIAMOND 4 12");
            // Alice had 1247.5 after the listing tax and gains the 40 for the 4 diamonds sold.
            assertEquals(1247.5 + 40, play.money("Alice"));
            assertEquals(1214.0 - 40, play.money("Bob"));
            assertTrue(play.text("/ah").contains("6x diamond \u2022 $60.00"));
            // Bob orders 5 emeralds at 30 each. Alice's 8 emeralds listed at 80 (10 each) first
            // fill that better-paying order.
            play.run("/orders create EMERALD 5 30", "as Alice", "give EMERALD 8");
            String text = play.text("/market list 80");
            assertTrue(text.contains("Matched 5 items to higher-paying orders for $150.00") && text.contains("Listed 3x EMERALD for $30.00"), text);
            // 5 x 30 = 150 goes to the order, and the other 3 stay listed at their share of 80,
            // which is $30.00. The 2 deducted is the 2.5% tax on the full 80.
            assertEquals(1287.5 - 2 + 150, play.money("Alice"));
            assertTrue(play.text("/market").contains("3x emerald \u2022 $30.00"));
        }
    }
}
