/*
 * Builds menu items: named stacks with coloured names and lore, and buttons that carry their
 * action string under a menu's item key.
 */
package com.cyrito.util;

import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemUtil {
    private ItemUtil() {}

    /** A one-item stack whose action is read back with ItemTags.getString(meta, key). */
    public static ItemStack button(Material material, String name, List<String> lore, ItemKey key, String action) {
        ItemStack item = named(material, 1, name, lore);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        ItemTags.setString(meta, key, action);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack named(Material material, int amount, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(Text.color(name));
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(Text.color(line));
        meta.setLore(lines);
        item.setItemMeta(meta);
        return item;
    }

    /** A null or unknown name gives the fallback. */
    public static Material material(String name, Material fallback) {
        Material material = Materials.match(name);
        return material != null ? material : fallback;
    }
}
