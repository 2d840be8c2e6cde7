/* Stand-in for the Paper API: an inventory view holding the exact inventories it was opened with. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class StandInInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;

    public StandInInventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public HumanEntity getPlayer() { return player; }

    public String getTitle() { return title; }
}
