/*
 * Keeps running sale statistics per material in prices.yml and shows them in a 54-slot read-only
 * menu. Each call to record bumps the sale count, adds the price to a running total, stores the
 * last price and amount, and writes the file at once. open reads the same "items" section back and
 * derives each average as total divided by sales. onClick cancels clicks in that menu, so its
 * buttons cannot be taken.
 */
package com.cyrito.market;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.Materials;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PriceTracker implements Listener {
    private static final String TITLE = "SMP | Prices";
    private final CyritoPlugin plugin;
    private final ItemKey actionKey;
    private final File file;
    private FileConfiguration data;

    public PriceTracker(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new ItemKey(plugin, "price_action");
        this.file = new File(plugin.getDataFolder(), "prices.yml");
        reload();
    }

    public void reload() { data = SafeYaml.load(file); }

    public void save() {
        try { SafeYaml.save(data, file); }
        catch (IOException ex) { plugin.getLogger().warning("Could not save prices.yml: " + ex.getMessage()); }
    }

    /**
     * The total adds the price as given and ignores amount. Two sales at 100 and 50 leave sales 2
     * and total 150, which open shows as an average of 75.
     */
    public void record(Material material, double price, int amount) {
        String key = material.name();
        int sales = data.getInt("items." + key + ".sales", 0) + 1;
        double total = data.getDouble("items." + key + ".total", 0.0) + price;
        data.set("items." + key + ".sales", sales);
        data.set("items." + key + ".total", total);
        data.set("items." + key + ".last", price);
        data.set("items." + key + ".last-amount", amount);
        save();
    }

    public void open(Player player) {
        Inventory inv = plugin.inventory(54, TITLE, false);
        ItemStack glass = plugin.button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.<String>of(), actionKey, "NONE");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
        inv.setItem(4, plugin.button(Material.GOLD_INGOT, "&6&lPrice Tracker", List.of("&7Average sale prices from auctions and markets."), actionKey, "NONE"));
        ConfigurationSection items = data.getConfigurationSection("items");
        // Entries fill slots 10 to 44 in a row, wrapping across rows and keeping the bottom row
        // clear. That caps the menu at 35 materials in section key order; the rest are not shown.
        int slot = 10;
        if (items != null) for (String key : items.getKeys(false)) {
            if (slot >= 45) break;
            // A key that names no known material still gets a row, drawn with a stone icon.
            Material material = ItemUtil.material(key, Material.STONE);
            int sales = data.getInt("items." + key + ".sales", 0);
            // The sales <= 0 guard keeps a hand-edited entry from dividing by zero.
            double avg = sales <= 0 ? 0 : data.getDouble("items." + key + ".total", 0.0) / sales;
            inv.setItem(slot++, plugin.button(material, "&f" + key, List.of("&7Sales: &e" + sales, "&7Average: &a" + Text.money(avg), "&7Last: &a" + Text.money(data.getDouble("items." + key + ".last", 0.0))), actionKey, "NONE"));
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only clicks that buttonClick accepts reach the title check, and only this menu's title
        // is cancelled.
        if (!OwnedInventory.buttonClick(event)) return;
        if (OwnedInventory.title(event.getView()).equals(TITLE)) event.setCancelled(true);
    }
}
