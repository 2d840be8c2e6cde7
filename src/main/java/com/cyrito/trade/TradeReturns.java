/*
 * Persists items that could not be handed back after a cancelled trade, one YAML entry per item
 * under the owner's UUID with a random id, a state and the item. enqueue writes an entry and tries
 * delivery at once if the owner is online. claim delivers every pending entry that fits. Each
 * delivery saves a "delivering" state before adding the item, then deletes the entry and saves
 * again. A stop between the two saves therefore leaves the entry non-pending and it is never
 * delivered twice.
 */
package com.cyrito.trade;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class TradeReturns {
    private final CyritoPlugin plugin;
    private final File file;
    private final YamlConfiguration data;

    TradeReturns(CyritoPlugin plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "trade-returns.yml");
        data = SafeYaml.load(file);
    }

    private void save() {
        try {
            SafeYaml.save(data, file);
        } catch (IOException e) {
            // Save failures are rethrown unchecked so enqueue and claim callers see them.
            throw new IllegalStateException("Cannot save trade returns", e);
        }
    }

    void enqueue(UUID id, ItemStack item) {
        if (item == null || BukkitCompat.air(item.getType())) {
            return;
        }
        // A random id per item keeps several returns for one owner from overwriting each other.
        String key = joinKey(String.valueOf(id), String.valueOf(UUID.randomUUID()));
        data.set(stateKey(key), "pending");
        data.set(itemKey(key), item.clone());
        save();
        Player p = Bukkit.getPlayer(id);
        if (p != null) {
            plugin.platform().player(p, () -> claim(p));
        }
    }

    void claim(Player p) {
        ConfigurationSection s = data.getConfigurationSection(p.getUniqueId().toString());
        if (s == null) {
            return;
        }
        // Keys are copied because delivered entries are removed inside the loop.
        for (String id : new ArrayList<>(s.getKeys(false))) {
            String key = joinKey(String.valueOf(p.getUniqueId()), id);
            // Entries in any other state, such as "delivering", are skipped.
            if (!"pending".equals(data.getString(stateKey(key)))) {
                continue;
            }
            ItemStack item = data.getItemStack(itemKey(key));
            // A missing or non-fitting item stays pending, and the player is told to make space
            // and retry.
            if (item == null || !InventoryCapacity.fits(p, item, item.getAmount())) {
                plugin.msg(p, "&eMake inventory space and use /trade claim for returned items.");
                continue;
            }
            data.set(stateKey(key), "delivering");
            save();
            p.getInventory().addItem(item.clone());
            data.set(key, null);
            save();
        }
    }

    private static String joinKey(String ownerUuid, String returnId) {
        return ownerUuid + "." + returnId;
    }

    private static String stateKey(String key) {
        return key + ".state";
    }

    private static String itemKey(String key) {
        return key + ".item";
    }
}
