/*
 * Checks kit claims, cooldowns, admin-saved kits and premium perks by scripting commands and chest
 * clicks, then counting items in the inventory. Cooldowns are read both from the messages and from
 * kits.yml or players.yml. The last test fills the inventory to show that a refused claim writes
 * no cooldown and can be retried.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class KitsTest {
    @Test
    void kitsAreClaimedOnceACooldownAndAdminsSaveAndDeleteThem() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice op", "join Bob", "as Bob");
            // A right-click on slot 10 opens a preview of the starter kit and gives nothing, which
            // the zero sword count confirms.
            assertTrue(play.text("/kit", "click 10 right").contains("opened Your SMP | Kits Preview starter"));
            assertEquals(0, Play.count(play.player("Bob").getInventory(), Material.IRON_SWORD));
            // A plain click on the same slot claims the starter kit.
            play.run("/kit", "click 10");
            // The remaining time is floored, so a check in the claim's own millisecond still reads 1440.
            assertTrue(play.text("/kit Starter").matches("(?s).*Kit cooldown: 14(39|40) minutes\\..*"));
            assertEquals(1, Play.count(play.player("Bob").getInventory(), Material.IRON_SWORD));
            assertEquals(32, Play.count(play.player("Bob").getInventory(), Material.COOKED_BEEF));
            // The name "My_Kit!" is stored as "my_kit": lowercased, with the '!' dropped.
            assertTrue(play.text("as Alice", "give DIAMOND 5", "/kitadmin save My_Kit!").contains("Saved kit my_kit from your inventory."));
            String bob = play.text("as Bob", "/kit my_kit", "/kitadmin delete my_kit");
            // Bob is not op, so he can claim the saved kit but cannot delete it.
            assertTrue(bob.contains("Claimed kit my_kit.") && bob.contains("No permission."), bob);
            assertEquals(5, Play.count(play.player("Bob").getInventory(), Material.DIAMOND));
            assertTrue(play.text("as Alice", "/kitadmin delete my_kit", "/kit my_kit").contains("Kit not found."));
            // Bob's starter claim record under claims.<uuid> is still in kits.yml after my_kit was
            // deleted.
            assertTrue(play.data("kits.yml").contains("claims." + play.player("Bob").getUniqueId() + ".starter"));
        }
    }

    @Test
    void premiumPerksNeedPremiumAndHaveCooldowns() throws Exception {
        try (Play play = new Play()) {
            // An op is not premium until granted: cyrito.premium defaults to false.
            play.run("join Bob op", "give DIAMOND_SWORD");
            StandInPlayer bob = play.player("Bob");
            String denied = play.text("/premiumkit", "/repair", "/feed", "/workbench");
            // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
            // is the number of matches. Four matches means all four perks refused Bob.
            assertEquals(4, denied.split("This perk requires premium.", -1).length - 1, denied);
            // The console grants Bob premium, and the perks that were just refused now work.
            play.run("console smp premium Bob 1");
            // Slot 34 of the /premium chest claims the premium kit.
            assertTrue(play.text("/premium", "click 34").contains("Claimed the premium kit."));
            assertEquals(4, Play.count(play.player("Bob").getInventory(), Material.GOLDEN_APPLE));
            assertTrue(play.text("/premiumkit").contains("/premiumkit is on cooldown for 1440 minutes."));
            // A durability of 100 makes the held sword damaged. /repair sets it back to 0, and the
            // second /repair then meets the 30-minute cooldown.
            bob.getInventory().getItem(0).setDurability((short) 100);
            play.run("hold 0", "/repair");
            assertEquals(0, bob.getInventory().getItem(0).getDurability());
            bob.getInventory().getItem(0).setDurability((short) 100);
            assertTrue(play.text("/repair").contains("/repair is on cooldown for 30 minutes."));
            // Food level 3 is raised to the full 20 by /feed.
            bob.setFoodLevel(3);
            play.run("/feed");
            assertEquals(20, bob.getFoodLevel());
            assertTrue(play.text("/workbench").contains("Bob opened Crafting"));
            // A vault closed while its row count is lowered keeps what lies past the shown rows.
            play.server.plugin().getConfig().set("settings.premium-vault-rows", 6);
            play.run("close", "/premium", "click 32");
            // Slot 40 is in the fifth row (40 / 9 = 4, counting from 0). That lies past the 27
            // slots of a 3-row vault, so the 5 diamonds must come back when 6 rows are shown
            // again.
            bob.getOpenInventory().getTopInventory().setItem(40, new ItemStack(Material.DIAMOND, 5));
            play.server.plugin().getConfig().set("settings.premium-vault-rows", 3);
            play.run("close", "/premium", "click 32", "close");
            play.server.plugin().getConfig().set("settings.premium-vault-rows", 6);
            play.run("/premium", "click 32");
            assertEquals(5, Play.count(bob.getOpenInventory().getTopInventory(), Material.DIAMOND));
        }
    }

    @Test
    void refusedClaimsStartNoCooldown() throws Exception {
        try (Play play = new Play()) {
            play.run("join Bob", "console smp premium Bob 1");
            PlayerInventory inv = play.player("Bob").getInventory();
            // Slots 0 to 35 are the whole main inventory, and full stacks of stone leave no free
            // space.
            for (int i = 0; i < 36; i++) inv.setItem(i, new ItemStack(Material.STONE, 64));
            String full = play.text("/kit starter", "/premiumkit", "/repair");
            // Both kit claims fail with the same message. /repair fails for a different reason,
            // because the held stone is not damaged.
            assertEquals(2, full.split("Make room for the whole kit first.", -1).length - 1, full);
            assertTrue(full.contains("Hold a damaged item to repair."), full);
            // No cooldowns section was written, so failed claims cost nothing.
            assertFalse(play.data("players.yml").contains("players." + play.player("Bob").getUniqueId() + ".cooldowns"));
            // Emptying the 9 hotbar slots makes room for both kits, and both are then claimed.
            for (int i = 0; i < 9; i++) inv.setItem(i, null);
            String again = play.text("/kit starter", "/premiumkit");
            assertTrue(again.contains("Claimed kit starter.") && again.contains("Claimed the premium kit."), again);
        }
    }
}
