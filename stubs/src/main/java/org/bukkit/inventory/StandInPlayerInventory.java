/* Stand-in for the Paper API: a player's inventory (0-8 hotbar, 9-35 main, 36-39 boots/legs/chest/helmet, 40 off hand). */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int OFF_HAND = 40;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity player) { super(player, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        heldSlot = slot;
    }

    // An empty hand reads as an AIR stack, never null.
    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    public ItemStack getItemInHand() { return getItemInMainHand(); }

    public void setItemInHand(ItemStack item) { setItemInMainHand(item); }

    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }
}
