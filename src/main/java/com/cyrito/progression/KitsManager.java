/*
 * Runs cooldown-based item kits stored in kits.yml: an admin snapshots their own inventory into a
 * named kit, and players claim it by command or from a 54-slot menu. The one YAML object holds kit
 * definitions under "kits" and per-player claim times under "claims", keyed by UUID, and every
 * change to it is followed by save(). Menu buttons carry a "KIT:<id>" tag under actionKey, which
 * onClick reads to send left clicks to claim and right clicks to preview.
 */
package com.cyrito.progression;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.InventoryCapacity;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class KitsManager implements Listener {
  private static final String TITLE = "SMP | Kits";
  private final CyritoPlugin plugin;
  private final ItemKey actionKey;
  private final File file;
  private FileConfiguration data;

  public KitsManager(CyritoPlugin plugin) {
    this.plugin = plugin;
    this.actionKey = new ItemKey(plugin, "kit_action");
    this.file = new File(plugin.getDataFolder(), "kits.yml");
    // reload must come first because seedDefaults reads data, which is unset until loaded.
    reload();
    seedDefaults();
  }

  public void reload() {
    data = SafeYaml.load(file);
  }

  public void save() {
    try {
      SafeYaml.save(data, file);
    } catch (IOException ex) {
      plugin.getLogger().warning("Could not save kits.yml: " + ex.getMessage());
    }
  }

  private void seedDefaults() {
    // Runs at every construction, so a deleted starter kit is written again the next time this
    // class is built.
    if (data.contains("kits.starter")) return;
    data.set("kits.starter.display", "&aStarter Kit");
    data.set("kits.starter.cooldown-hours", 24);
    data.set("kits.starter.icon", "IRON_SWORD");
    data.set(
        "kits.starter.items",
        List.of(
            new ItemStack(Material.IRON_SWORD),
            new ItemStack(Material.COOKED_BEEF, 32),
            new ItemStack(Materials.OAK_LOG, 64)));
    save();
  }

  public void open(Player player) {
    Inventory inv = plugin.inventory(54, TITLE, false);
    fill(inv);
    inv.setItem(
        4,
        button(
            Material.CHEST,
            "&a&lKits",
            List.of("&7Preview and claim cooldown kits.", "&7Admins: /kitadmin save <id>"),
            "NONE"));
    ConfigurationSection kits = data.getConfigurationSection("kits");
    // Kit buttons take slots 10 upward and stop before 45, so at most 35 kits appear; any others
    // can still be claimed by command.
    int slot = 10;
    if (kits != null)
      for (String id : kits.getKeys(false)) {
        if (slot >= 45) break;
        long remaining = remaining(player, id);
        // Integer division floors the minutes, so 59 seconds left shows "Cooldown: 0 minutes"
        // while the kit is still locked.
        inv.setItem(
            slot++,
            button(
                icon(id),
                data.getString("kits." + id + ".display", "&a" + title(id)),
                List.of(
                    remaining <= 0
                        ? "&aReady to claim"
                        : "&cCooldown: " + remaining / 60_000 + " minutes",
                    "&7Left click: claim",
                    "&7Right click: preview"),
                "KIT:" + id));
      }
    player.openInventory(inv);
  }

  public void command(Player player, String[] args) {
    if (args.length == 0) {
      open(player);
      return;
    }
    claim(player, args[0]);
  }

  public void admin(Player player, String[] args) {
    if (!player.hasPermission("cyrito.admin")) {
      plugin.msg(player, "&cNo permission.");
      return;
    }
    if (args.length < 2) {
      plugin.msg(player, "&eUsage: /kitadmin <save|delete> <id>");
      return;
    }
    // Cleaning runs before the length check, so "My Kit!" becomes "mykit", and an id made only of
    // stripped characters is rejected as blank.
    String id = clean(args[1]);
    if (id.isBlank() || id.length() > 32) {
      plugin.msg(player, "&cUse a kit ID of 1-32 letters, numbers, underscores or hyphens.");
      return;
    }
    if (args[0].equalsIgnoreCase("save")) {
      // Saving over an existing id resets its display name and cooldown to these values.
      data.set("kits." + id + ".display", "&a" + title(id) + " Kit");
      data.set("kits." + id + ".cooldown-hours", 24);
      data.set(
          "kits." + id + ".icon",
          BukkitCompat.air(BukkitCompat.hand(player.getInventory()).getType())
              ? "CHEST"
              : BukkitCompat.hand(player.getInventory()).getType().name());
      // Empty and air slots are dropped and the rest cloned, so the kit keeps its items but not
      // their slot positions.
      data.set(
          "kits." + id + ".items",
          Arrays.stream(BukkitCompat.storage(player.getInventory()))
              .filter(item -> item != null && !BukkitCompat.air(item.getType()))
              .map(ItemStack::clone)
              .toList());
      save();
      plugin.msg(player, "&aSaved kit &e" + id + "&a from your inventory.");
    } else if (args[0].equalsIgnoreCase("delete")) {
      // Only the kit definition is removed; players' claim times under "claims" stay in the file.
      data.set("kits." + id, null);
      save();
      plugin.msg(player, "&cDeleted kit &e" + id + "&c.");
    }
  }

  private void claim(Player player, String id) {
    id = clean(id);
    // The id is cleaned before the lookup, so "Starter" and "starter" name the same kit.
    if (id.isBlank() || !data.contains("kits." + id)) {
      plugin.msg(player, "&cKit not found.");
      return;
    }
    long remaining = remaining(player, id);
    if (remaining > 0) {
      plugin.msg(player, "&cKit cooldown: &e" + remaining / 60_000 + " minutes&c.");
      return;
    }
    // Entries that are not ItemStacks are skipped without a message.
    List<ItemStack> items =
        data.getList("kits." + id + ".items", List.of()).stream()
            .filter(ItemStack.class::isInstance)
            .map(ItemStack.class::cast)
            .toList();
    // Capacity is checked for the whole batch before anything is added, so a full inventory gets
    // no partial kit and no cooldown.
    if (!InventoryCapacity.fitsBatch(player, items)) {
      plugin.msg(player, "&cMake room for the whole kit first. Your cooldown has not started.");
      return;
    }
    for (ItemStack item : items) player.getInventory().addItem(item.clone());
    // The claim time is written only after every item has been given.
    data.set(
        "claims." + player.getUniqueId() + "." + id,
        System.currentTimeMillis());
    save();
    plugin.msg(player, "&aClaimed kit &e" + id + "&a.");
  }

  private void preview(Player player, String id) {
    Inventory inv = plugin.inventory(54, TITLE + " Preview " + id, false);
    List<?> items = data.getList("kits." + clean(id) + ".items", List.of());
    int slot = 0;
    for (Object raw : items)
      if (raw instanceof ItemStack item && slot < 54) inv.setItem(slot++, item.clone());
    player.openInventory(inv);
  }

  @EventHandler
  public void onClick(InventoryClickEvent event) {
    if (!OwnedInventory.buttonClick(
        event)) return;
    if (!(event.getWhoClicked() instanceof Player player)
        || !OwnedInventory.title(event.getView()).startsWith(TITLE)) return;
    // Preview windows share the title prefix, so this check must precede tag handling; every click
    // in them is cancelled and does nothing else.
    if (OwnedInventory.title(event.getView()).contains(" Preview ")) {
      event.setCancelled(true);
      return;
    }
    // Cancelled before the tag check so the filler glass and header, both tagged "NONE", cannot be
    // taken out of the menu.
    event.setCancelled(true);
    ItemStack item = event.getCurrentItem();
    if (item == null || !item.hasItemMeta()) return;
    String action = ItemTags.getString(item.getItemMeta(), actionKey);
    if (action == null || !action.startsWith("KIT:")) return;
    String id = action.substring(4);
    if (event.isRightClick()) preview(player, id);
    else claim(player, id);
  }

  /**
   * A kit never claimed reads 0 as its last time and so yields 0. Example: a 24-hour cooldown is
   * 86,400,000 ms; claimed one hour ago, 82,800,000 ms remain, shown as 1380 minutes. A negative
   * cooldown is clamped to 0.
   */
  private long remaining(Player player, String id) {
    long last =
        data.getLong(
            "claims." + player.getUniqueId() + "." + id,
            0L);
    long cooldown =
        Math.max(0L, data.getLong("kits." + id + ".cooldown-hours", 24L))
            * 3_600_000L;
    return Math.max(0L, last + cooldown - System.currentTimeMillis());
  }

  private Material icon(String id) {
    return ItemUtil.material(data.getString("kits." + id + ".icon"), Material.CHEST);
  }

  private void fill(Inventory inv) {
    ItemStack glass =
        button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.of(), "NONE");
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
  }

  private ItemStack button(Material material, String name, List<String> lore, String action) {
    return plugin.button(material, name, lore, actionKey, action);
  }

  /**
   * A null id maps to "starter"; otherwise the id is lowercased and every character outside a-z,
   * 0-9, underscore and hyphen is removed.
   */
  private String clean(String input) {
    return input == null
        ? "starter"
        : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
  }

  /**
   * Underscores become word breaks and each word is capitalised: "iron_sword" gives "Iron Sword",
   * while a hyphen does not split, so "a-b" gives "A-b".
   */
  private String title(String key) {
    String[] parts = clean(key).replace('_', ' ').split(" ");
    StringBuilder out = new StringBuilder();
    for (String p : parts)
      if (!p.isBlank())
        out.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
    return out.toString().trim();
  }
}
