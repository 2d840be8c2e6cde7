/*
 * One stored buy order, rebuilt from market.yml. A template makes the order exact: only items
 * similar to it qualify. Without one, only plain items of the material do.
 */
package com.cyrito.market;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public record BulkOrder(String id, UUID owner, String ownerName, Material material, int requested, int delivered,
                        double priceEach, long createdAt, long expiresAt, long claimUntil, ItemStack template) {
    public int remaining() {
        return requested - delivered;
    }

    public boolean exact() {
        return template != null;
    }

    /** The stack a buyer receives, one item of it. */
    public ItemStack item() {
        if (exact()) {
            ItemStack item = template.clone();
            item.setAmount(1);
            return item;
        }
        return new ItemStack(material, 1);
    }

    public boolean matches(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        return exact() ? template.isSimilar(item) : item.getType() == material && !item.hasItemMeta();
    }
}
