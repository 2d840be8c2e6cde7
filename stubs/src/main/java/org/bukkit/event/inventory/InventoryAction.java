/* Stand-in for the Paper API: what an inventory click would do to the items. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, DROP_ALL_SLOT, COLLECT_TO_CURSOR, UNKNOWN
}
