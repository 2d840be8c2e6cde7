/* Stand-in for the Paper API: a click in an open view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack cursor;
    private final Inventory clicked;
    private final int slot;

    /*
     * Raw slots run through the top inventory, then the bottom one; below 0 is outside the window.
     * A player inventory at the bottom shows its main rows (9-35) first and its hotbar (0-8) last.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, ItemStack cursor) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.cursor = cursor;
        int top = view.getTopInventory().getSize();
        Inventory bottom = view.getBottomInventory();
        if (rawSlot >= 0 && rawSlot < top) {
            clicked = view.getTopInventory();
            slot = rawSlot;
        } else if (bottom instanceof PlayerInventory && rawSlot >= top && rawSlot < top + 36) {
            clicked = bottom;
            slot = rawSlot - top < 27 ? rawSlot - top + 9 : rawSlot - top - 27;
        } else if (bottom != null && !(bottom instanceof PlayerInventory) && rawSlot >= top && rawSlot < top + bottom.getSize()) {
            clicked = bottom;
            slot = rawSlot - top;
        } else {
            clicked = null;
            slot = -1;
        }
    }

    public int getRawSlot() { return rawSlot; }

    // The slot index inside the clicked inventory, or -1 outside the window.
    public int getSlot() { return slot; }

    public Inventory getClickedInventory() { return clicked; }

    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }

    public ItemStack getCursor() { return cursor; }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }
}
