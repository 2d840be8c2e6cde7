/*
 * Maps an ItemKey onto a NamespacedKey and stores strings and bytes in the item meta's persistent
 * data container; ItemTags delegates here when that container exists.
 */
package com.cyrito.compat;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

final class ModernItemTags {
    /**
     * Builds a new NamespacedKey on every call from the key's namespace and key parts.
     */
    private static NamespacedKey key(ItemKey key) {
        return new NamespacedKey(key.namespace(), key.key());
    }

    static String getString(ItemMeta meta, ItemKey key) {
        return meta.getPersistentDataContainer().get(key(key), PersistentDataType.STRING);
    }

    static void setString(ItemMeta meta, ItemKey key, String value) {
        meta.getPersistentDataContainer().set(key(key), PersistentDataType.STRING, value);
    }

    static boolean hasByte(ItemMeta meta, ItemKey key) {
        return meta.getPersistentDataContainer().has(key(key), PersistentDataType.BYTE);
    }

    static void setByte(ItemMeta meta, ItemKey key, byte value) {
        meta.getPersistentDataContainer().set(key(key), PersistentDataType.BYTE, value);
    }
}
