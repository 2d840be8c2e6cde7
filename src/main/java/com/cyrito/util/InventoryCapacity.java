/*
 * Checks whether items fit in a player's main storage without changing it, and adds items in
 * stacks no larger than the item's max stack size. fitsBatch runs a full simulation on cloned
 * contents, fits only totals the free space for one item, and give calls addItem once per stack
 * without checking capacity itself.
 */
package com.cyrito.util;

import com.cyrito.compat.BukkitCompat;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class InventoryCapacity {
    public static boolean fitsBatch(Player player, List<ItemStack> items) {
        return fitsBatch(BukkitCompat.storage(player.getInventory()), items);
    }

    /**
     * Simulates placing every part of every item in one list on a copy of the
     * given contents, without touching the real inventory.
     */
    public static boolean fitsBatch(ItemStack[] contents, List<ItemStack> items) {
        // Deep copies let later items in the batch see the space that earlier items used up, while
        // the real contents stay unchanged.
        ItemStack[] simulated = new ItemStack[contents.length];
        for (int i = 0; i < simulated.length; i++) {
            simulated[i] = contents[i] == null ? null : contents[i].clone();
        }
        for (ItemStack item : items) {
            if (item == null || BukkitCompat.air(item.getType()) || item.getAmount() <= 0) continue;
            int remaining = item.getAmount();
            for (ItemStack slot : simulated) {
                if (slot == null || !slot.isSimilar(item)) continue;
                // Clamped at zero so a slot already above the max stack size adds nothing; with
                // max 64 and a slot at 60, 10 remaining becomes 4 accepted and 6 left.
                int space = Math.max(0, item.getMaxStackSize() - slot.getAmount());
                int accepted = Math.min(remaining, space);
                slot.setAmount(slot.getAmount() + accepted);
                remaining -= accepted;
            }
            // Null or air slots take new stacks of up to one max stack each, until nothing
            // remains.
            for (int i = 0; remaining > 0 && i < simulated.length; i++) {
                if (simulated[i] != null && !BukkitCompat.air(simulated[i].getType())) continue;
                int accepted = Math.min(remaining, item.getMaxStackSize());
                simulated[i] = item.clone();
                simulated[i].setAmount(accepted);
                remaining -= accepted;
            }
            // One item that cannot be placed in full fails the whole batch.
            if (remaining > 0) return false;
        }
        return true;
    }

    /**
     * Returns true when the main storage can accept the whole amount as full or
     * partial stacks.
     */
    public static boolean fits(Player player, ItemStack item, int amount) {
        // A long keeps the sum from overflowing across many slots.
        long space = 0;
        for (ItemStack slot : BukkitCompat.storage(player.getInventory())) {
            if (slot == null || BukkitCompat.air(slot.getType())) {
                space += item.getMaxStackSize();
            } else if (slot.isSimilar(item)) {
                space += Math.max(0, item.getMaxStackSize() - slot.getAmount());
            }
        }
        // A negative amount is rejected, and zero always fits.
        return amount >= 0 && space >= amount;
    }

    public static void give(Player player, ItemStack template, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            // With 130 requested and a max of 64, this adds stacks of 64, 64 and 2.
            int stack = Math.min(remaining, template.getMaxStackSize());
            ItemStack copy = template.clone();
            copy.setAmount(stack);
            player.getInventory().addItem(copy);
            remaining -= stack;
        }
    }
}
