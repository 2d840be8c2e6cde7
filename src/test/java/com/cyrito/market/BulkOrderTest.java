/*
 * Tests which stacks a bulk order accepts. With no template it takes only plain stacks of its
 * material, and with a template only items similar to that template. It also checks that item()
 * gives a single unit and leaves the template's amount alone.
 */
package com.cyrito.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class BulkOrderTest {
    static BulkOrder order(ItemStack template) {
        // Every test order is for DIAMOND_SWORD and differs only in the template; the other
        // constructor values stay fixed.
        return new BulkOrder("o", UUID.randomUUID(), "Bob", Material.DIAMOND_SWORD, 5, 0, 1, 0, 0, 0, template);
    }

    /**
     * Gives 3 swords with a display name, so they carry item meta that a plain stack lacks.
     */
    static ItemStack named(String name) {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD, 3);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void plainOrdersTakePlainItemsOfTheMaterialOnly() {
        BulkOrder plain = order(null);
        assertFalse(plain.matches(null));
        assertFalse(plain.matches(new ItemStack(Material.AIR)));
        // The stack amount does not count: 2 swords still match.
        assertTrue(plain.matches(new ItemStack(Material.DIAMOND_SWORD, 2)));
        assertFalse(plain.matches(new ItemStack(Material.DIAMOND)));
        // A display name alone is enough to stop a stack counting as plain.
        assertFalse(plain.matches(named("Edge")));
        assertEquals(new ItemStack(Material.DIAMOND_SWORD), plain.item());
    }

    @Test
    void exactOrdersTakeSimilarItemsOnly() {
        ItemStack template = named("Edge");
        BulkOrder exact = order(template);
        assertFalse(exact.matches(null));
        assertTrue(exact.matches(named("Edge")));
        assertFalse(exact.matches(named("Other")));
        assertFalse(exact.matches(new ItemStack(Material.DIAMOND_SWORD)));
        ItemStack one = named("Edge");
        one.setAmount(1);
        // item() is a single named sword, while the template passed in still holds 3, as the next
        // line checks.
        assertEquals(one, exact.item());
        assertEquals(3, template.getAmount());
    }
}
