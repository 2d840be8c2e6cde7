/*
 * Stores and reads one string per key in a block state's persistent data container.
 */
package com.cyrito.compat;

import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class ModernBlockTags {
    /**
     * The state must be a TileState; any other state fails the cast with ClassCastException.
     */
    static String get(BlockState state, ItemKey key) {
        return ((TileState) state).getPersistentDataContainer()
                .get(new NamespacedKey(key.namespace(), key.key()), PersistentDataType.STRING);
    }

    static void set(BlockState state, ItemKey key, String value) {
        PersistentDataContainer data = ((TileState) state).getPersistentDataContainer();
        NamespacedKey name = new NamespacedKey(key.namespace(), key.key());
        // A null value removes the key instead of storing it.
        if (value == null) data.remove(name);
        else data.set(name, PersistentDataType.STRING, value);
    }
}
