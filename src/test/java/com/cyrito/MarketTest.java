/*
 * Covers the auction house from listing to sale: the listing tax, an inventory-space check, the
 * price tracker, Quick Buy, and returns of cancelled or expired listings. Money and item slots are
 * checked after each step. One test edits market.yml on disk to force an expiry, then reloads the
 * stores.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MarketTest {
    @Test
    void listingIsBoughtAndThePriceTrackerShowsTheSale() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            // Listing refuses when nothing is held.
            assertTrue(play.text("/ah list 5").contains("Hold the item"));
            play.run("give DIAMOND 10");
            assertTrue(play.text("/ah list abc").contains("Enter a finite price"));
            assertTrue(play.text("/ah list 100").contains("Listed 10x DIAMOND for $100.00"));
            // Listing removes the whole held stack from slot 0.
            assertNull(play.player("Alice").getInventory().getItem(0));
            assertEquals(1247.5, play.money("Alice")); // 2.5% listing tax
            // The legacy auction chest opens so that click 0 hits Alice's own listing, which she
            // cannot buy.
            play.run("/smp legacy auction");
            assertTrue(play.text("click 0").contains("cannot buy your own listing"));
            play.run("as Bob", "/ah", "press 1");
            Inventory bob = play.player("Bob").getInventory();
            for (int i = 1; i < 36; i++) bob.setItem(i, new ItemStack(Material.DIRT, 64));
            // Only the room left on a similar stack counts: 4 free on 60 diamonds cannot take 10.
            bob.setItem(0, new ItemStack(Material.DIAMOND, 60));
            // 60 + 10 = 70 is more than a stack of 64, and every other slot holds dirt. The
            // purchase is refused and Bob keeps his 1250.
            assertTrue(play.text("press 1").contains("Make inventory space first"));
            assertEquals(1250.0, play.money("Bob"));
            // 54 + 10 is exactly 64, so the 10 diamonds fit on the existing stack.
            bob.setItem(0, new ItemStack(Material.DIAMOND, 54));
            play.run("/ah", "press 1");
            assertTrue(play.text("press 1").contains("for $100.00"));
            assertEquals(new ItemStack(Material.DIAMOND, 64), bob.getItem(0));
            // Bob pays 1250 - 100 = 1150. Alice gets the full 100 on top of 1247.5, making 1347.5,
            // so the sale itself is not taxed.
            assertEquals(1150.0, play.money("Bob"));
            assertEquals(1347.5, play.money("Alice"));
            assertTrue(play.text("/prices").contains("DIAMOND \"DIAMOND\" | Sales: 1 | Average: $100.00"));

            play.run("as Alice", "give EMERALD 4", "/ah list 40");
            // Alice's own emerald listing is left out of her Quick Buy offers.
            assertTrue(play.text("/ah quick").contains("Alice dialog: Quick Buy\n  Cheapest live offers"), "no own offers");
            // 4 emeralds listed at $40 show as $10.00 per item. Carol buys all 4, going from 1250
            // to 1210.
            assertTrue(play.text("join Carol", "/ah quick", "press 1").contains("[1] emerald \u2022 $10.00/item"));
            play.run("press 1");
            assertEquals(4, Play.count(play.player("Carol").getInventory(), Material.EMERALD));
            assertEquals(1210.0, play.money("Carol"));
            // Damage dealt by Bob puts Carol in combat, which closes Quick Buy to her.
            assertTrue(play.text("damage Carol 1 by Bob", "/ah quick").contains("Quick Buy is unavailable during combat."));
        }
    }

    @Test
    void cancelledAndExpiredListingsGoBackToTheOwner() throws Exception {
        try (Play play = new Play()) {
            // Both listings go into market.yml: the emeralds through /market and the diamonds
            // through /ah.
            play.run("join Admin op", "join Alice", "join Bob", "as Alice", "give EMERALD 5", "/market list 50", "give DIAMOND 3", "/ah list 30");
            // The emerald listing is cancelled from Alice's own listings and returned.
            play.run("/market", "press 3", "press 1");
            assertTrue(play.text("press 1").contains("Listing returned"));
            assertEquals(new ItemStack(Material.EMERALD, 5), play.player("Alice").getInventory().getItem(0));
            // Expire the auction listing on disk, then reload the stores from the admin menu.
            YamlConfiguration market = play.data("market.yml");
            // Only the diamond listing is left after the emerald return, so the first key is that
            // listing.
            String id = market.getConfigurationSection("listings").getKeys(false).iterator().next();
            // An expiry of 1 millisecond after the epoch is long past, so the listing counts as
            // expired.
            market.set("listings." + id + ".expires", 1L);
            market.save(play.dataFolder().resolve("market.yml").toFile());
            play.run("as Admin", "/smp legacy", "click 53", "as Bob");
            // After the reload the expired listing is no longer shown to buyers, but its owner can
            // still reclaim it.
            assertTrue(play.text("/ah").contains("0 listings"));
            play.run("as Alice", "/ah", "press 2");
            assertTrue(play.text("press 1").contains("Cancel / Reclaim"));
            assertTrue(play.text("press 1").contains("Listing returned"));
            // The diamonds return to slot 1 because slot 0 already holds the returned emeralds.
            assertEquals(new ItemStack(Material.DIAMOND, 3), play.player("Alice").getInventory().getItem(1));
            assertTrue(play.data("market.yml").getConfigurationSection("listings").getKeys(false).isEmpty());
        }
    }
}
