/* Stand-in for the Paper API: a player drags items across slots of a view. */
package org.bukkit.event.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;

    // newItems: the stack each touched raw slot would hold after the drag.
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = new LinkedHashMap<>(newItems);
    }

    public Map<Integer, ItemStack> getNewItems() { return newItems; }

    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
