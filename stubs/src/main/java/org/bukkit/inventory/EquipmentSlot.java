/* Stand-in for the Paper API: the hand or slot an action used. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
