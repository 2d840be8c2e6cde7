/*
 * Casts the results of reflective InventoryView calls and compares inventories.
 */
package com.cyrito.compat;

import org.bukkit.inventory.Inventory;

/** Reflective access to InventoryView methods. */
public final class Views {
    private Views() {}

    public static Inventory top(Object view) {
        return (Inventory) BukkitCompat.call(view, "getTopInventory");
    }

    public static String title(Object view) {
        return (String) BukkitCompat.call(view, "getTitle");
    }

    public static boolean same(Inventory left,
                               Inventory right) {
        // Equal when both are the same reference, including both null, or when equals agrees; a
        // null left side never reaches equals.
        return left == right || left != null && left.equals(right);
    }
}
