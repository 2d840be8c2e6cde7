/* Stand-in for the Paper API: two chests joined into one 54-slot inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Sides are passed in here; Paper derives them from the inventory.
 */
public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;
    private final InventoryHolder left;
    private final InventoryHolder right;

    public DoubleChest(Inventory inventory, InventoryHolder left, InventoryHolder right) {
        this.inventory = inventory;
        this.left = left;
        this.right = right;
    }

    @Override public Inventory getInventory() { return inventory; }
    public InventoryHolder getLeftSide() { return left; }
    public InventoryHolder getRightSide() { return right; }
}
