/*
 * Stores string values against a container block. When TileState is available the values live on
 * the block itself through ModernBlockTags; otherwise they go into legacy-container-owners.yml,
 * keyed by the block's world UID and coordinates. The YAML file is loaded once in the constructor
 * and kept in memory. Every write saves it straight away and undoes the in-memory change if the
 * save fails. In modern mode, get moves a block's YAML entries onto the block the first time that
 * block is read, then removes them from the file.
 */
package com.cyrito.compat;

import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class BlockTags {
    private final File file;

    private final YamlConfiguration legacy;

    /**
     * Decided once when the class loads, so every instance uses the same storage mode.
     */
    private static final boolean MODERN = ItemTags.available("org.bukkit.block.TileState");

    public BlockTags(Plugin plugin) {
        this.file = new File(plugin.getDataFolder(), "legacy-container-owners.yml");
        this.legacy = SafeYaml.load(this.file);
    }

    private String path(Block block) {
        // With the dot as path separator, world UID u and a block at 10, 64, -3 give u.10_64_-3,
        // so each world is a section and each block a subsection. joinPath then appends the key,
        // e.g. u.10_64_-3.owner.
        return pathKey(block.getWorld().getUID().toString(), block.getX(), block.getY(), block.getZ());
    }

    public String get(ContainerHandle container, ItemKey key) {
        if (!MODERN) return legacy.getString(joinPath(path(container.state().getBlock()), key.key()));
        String value = ModernBlockTags.get(container.state(), key);
        if (value != null) return value;
        String path = path(container.state().getBlock());
        ConfigurationSection old = legacy.getConfigurationSection(path);
        // No value on the block and no YAML section means nothing was ever stored for this block.
        if (old == null) return null;
        // Move the legacy YAML entries onto the block itself, then drop them from the file.
        for (String oldKey : old.getKeys(false)) {
            if (!old.isString(oldKey)) continue;
            // Every string entry is copied, not only the requested key, and all of them take the
            // namespace of the requested key. Non-string entries are skipped and are lost when the
            // section is forgotten.
            ModernBlockTags.set(container.state(), new ItemKey(key.namespace(), oldKey), old.getString(oldKey));
        }
        // If the state cannot be written back, the method throws before forget runs. The YAML
        // entries then stay in place, and migration is tried again on the next get.
        if (!container.update(false, false)) throw new IllegalStateException("Legacy shop container changed during migration");
        value = ModernBlockTags.get(container.state(), key);
        forget(container.state().getBlock());
        return value;
    }

    public void set(ContainerHandle container, ItemKey key, String value) {
        if (MODERN) {
            ModernBlockTags.set(container.state(), key, value);
            return;
        }
        String path = joinPath(path(container.state().getBlock()), key.key());
        // Only key.key() forms the YAML path, so the namespace is not stored in legacy mode.
        var previous = legacy.get(path);
        legacy.set(path, value);
        try {
            SafeYaml.save(legacy, file);
        } catch (IOException exception) {
            legacy.set(path, previous);
            throw new IllegalStateException("Could not save legacy chest ownership", exception);
        }
    }

    /**
     * forget also runs during migration in modern mode, so it checks the YAML whatever MODERN is.
     * It does nothing when the block has no entry; otherwise it removes the block's whole section,
     * not just one key.
     */
    public void forget(Block block) {
        if (!legacy.contains(path(block))) return;
        String path = path(block);
        var previous = legacy.get(path);
        legacy.set(path, null);
        try {
            SafeYaml.save(legacy, file);
        } catch (IOException exception) {
            legacy.set(path, previous);
            throw new IllegalStateException("Could not remove legacy chest ownership", exception);
        }
    }

    private static String pathKey(String worldId, int x, int y, int z) {
        return worldId + "." + x + "_" + y + "_" + z;
    }

    private static String joinPath(String base, String key) {
        return base + "." + key;
    }
}
