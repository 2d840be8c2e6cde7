/*
 * Stores mutes, warnings, notes, freeze and vanish flags in moderation.yml under "players.<uuid>",
 * and player reports under "reports.<millis>". command checks the staff permission and then
 * dispatches to a subcommand; each one edits data and saves at once. Mute expiries are also
 * mirrored into a concurrent map because onChat runs off the main thread and reads only that map.
 * onMove and onJoin read data directly. reload rebuilds the map from the file, so edits made by
 * hand show up only after it runs.
 */
package com.cyrito.moderation;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.Materials;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ModerationManager implements Listener {
    private static final String TITLE = "SMP | Staff";
    private final CyritoPlugin plugin;
    private final ItemKey actionKey;
    private final File file;
    private FileConfiguration data;
    /**
     * Maps a player UUID to the epoch millisecond at which the mute ends. It is written on the
     * main thread in mute and reload, and read by the async chat handler.
     */
    private final Map<UUID, Long> mutes = new ConcurrentHashMap<>();

    public ModerationManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new ItemKey(plugin, "mod_action");
        this.file = new File(plugin.getDataFolder(), "moderation.yml");
        reload();
    }

    public void reload() {
        data = SafeYaml.load(file);
        mutes.clear();
        ConfigurationSection players = data.getConfigurationSection("players");
        if (players != null) for (String id : players.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped. A player entry without muted-until reads
            // as 0, which is always in the past, so it mutes no one.
            try { mutes.put(UUID.fromString(id), players.getLong(id + ".muted-until")); } catch (IllegalArgumentException ignored) {}
        }
    }

    public void save() {
        try { SafeYaml.save(data, file); }
        catch (IOException ex) { plugin.getLogger().warning("Could not save moderation.yml: " + ex.getMessage()); }
    }

    public void command(Player player, String[] args) {
        if (!player.hasPermission("cyrito.staff")) { plugin.msg(player, "&cNo permission."); return; }
        if (args.length == 0) { open(player); return; }
        // Subcommands match in any case; an unknown one opens the menu. "chat" joins everything
        // after the subcommand, and staffChat drops a blank result.
        switch (args[0].toLowerCase()) {
            case "mute" -> mute(player, args);
            case "warn" -> warn(player, args);
            case "freeze" -> toggle(player, args, "frozen");
            case "vanish" -> vanish(player);
            case "note" -> note(player, args);
            case "chat" -> staffChat(player, join(args, 1));
            default -> open(player);
        }
    }

    public void report(Player player, String[] args) {
        if (args.length < 2) { plugin.msg(player, "&eUsage: /report <player> <reason>"); return; }
        // The report key is the current millisecond, so two reports in the same millisecond share
        // a key and the later one replaces the earlier.
        String id = String.valueOf(System.currentTimeMillis());
        data.set("reports." + id + ".reporter", player.getName());
        // The target is stored exactly as typed, not resolved to a UUID.
        data.set("reports." + id + ".target", args[0]);
        data.set("reports." + id + ".reason", join(args, 1));
        save();
        plugin.msg(player, "&aReport submitted.");
        staffBroadcast("&c[Report] &e" + player.getName() + " &7reported &e" + args[0] + "&7: &f" + join(args, 1));
    }

    public void open(Player player) {
        Inventory inv = plugin.inventory(27, TITLE, false);
        ItemStack glass = button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.<String>of(), "NONE");
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
        inv.setItem(4, button(Materials.COMMAND_BLOCK, "&c&lStaff Tools", List.of("&7/mod mute, warn, freeze, vanish", "&7/report for player reports"), "NONE"));
        // The count is the number of report keys under "reports", or 0 when the section is absent.
        inv.setItem(11, button(Material.PAPER, "&eReports", List.of("&7Open moderation.yml for full report list.", "&7Reports: &e" + (data.getConfigurationSection("reports") == null ? 0 : data.getConfigurationSection("reports").getKeys(false).size())), "NONE"));
        inv.setItem(13, button(Material.ICE, "&bFreeze", List.of("&7Use &f/mod freeze <player>&7."), "NONE"));
        inv.setItem(15, button(Material.GLASS, "&fVanish", List.of("&7Use &f/mod vanish&7."), "NONE"));
        player.openInventory(inv);
    }

    private void mute(Player sender, String[] args) {
        if (args.length < 3) { plugin.msg(sender, "&eUsage: /mod mute <player> <minutes>"); return; }
        // Only the UUID of the looked-up player is stored, so the mute follows that UUID and not
        // the name.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        long minutes = parse(args[2]);
        // parse returns -1 for non-numbers, which this range check rejects. The cap of 5,256,000
        // minutes is 3,650 days. For 30 minutes, until is now plus 1,800,000 ms.
        if (minutes < 1 || minutes > 5_256_000) { plugin.msg(sender, "&cUse a mute length of 1-5256000 minutes."); return; }
        long until = System.currentTimeMillis() + minutes * 60_000L;
        data.set("players." + target.getUniqueId() + ".muted-until", until);
        // Updating the map as well as data lets onChat enforce the mute right away, without a
        // reload.
        mutes.put(target.getUniqueId(), until);
        save(); plugin.msg(sender, "&aMuted &e" + args[1] + "&a.");
    }

    private void warn(Player sender, String[] args) {
        if (args.length < 3) { plugin.msg(sender, "&eUsage: /mod warn <player> <reason>"); return; }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // Warnings pile up under millisecond keys. Only an online target sees the message; an
        // offline one just gets the record.
        data.set("players." + target.getUniqueId() + ".warnings." + System.currentTimeMillis(), join(args, 2));
        save();
        Player online = target.getPlayer();
        if (online != null) plugin.msg(online, "&cWarning: &f" + join(args, 2));
        plugin.msg(sender, "&aWarned &e" + args[1] + "&a.");
    }

    private void note(Player sender, String[] args) {
        if (args.length < 3) { plugin.msg(sender, "&eUsage: /mod note <player> <note>"); return; }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        data.set("players." + target.getUniqueId() + ".notes." + System.currentTimeMillis(), join(args, 2));
        save(); plugin.msg(sender, "&aAdded staff note.");
    }

    private void toggle(Player sender, String[] args, String key) {
        if (args.length < 2) { plugin.msg(sender, "&eUsage: /mod " + key + " <player>"); return; }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // A missing flag reads as false, so the first call turns it on. It is called only with
        // "frozen".
        boolean next = !data.getBoolean("players." + target.getUniqueId() + "." + key, false);
        data.set("players." + target.getUniqueId() + "." + key, next);
        save(); plugin.msg(sender, "&e" + key + " for " + args[1] + ": " + next);
    }

    private void vanish(Player player) {
        // Vanish always toggles the sender, never another player.
        boolean next = !data.getBoolean("players." + player.getUniqueId() + ".vanished", false);
        data.set("players." + player.getUniqueId() + ".vanished", next);
        save();
        // Visibility is changed through each viewer's own platform scheduler.
        for (Player online : Bukkit.getOnlinePlayers()) if (!online.hasPermission("cyrito.staff")) plugin.platform().playerNow(online, () -> BukkitCompat.visible(plugin, online, player, !next));
        plugin.msg(player, "&eVanish: " + (next ? "&aON" : "&cOFF"));
    }

    private void staffChat(Player player, String msg) {
        if (msg.isBlank()) return;
        staffBroadcast("&b[Staff] &e" + player.getName() + "&7: &f" + msg);
    }

    private void staffBroadcast(String msg) {
        for (Player online : Bukkit.getOnlinePlayers()) if (online.hasPermission("cyrito.staff")) plugin.msg(online, msg);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // A player who was never muted reads as 0. Expired entries stay in the map but fail the
        // time comparison.
        long muted = mutes.getOrDefault(event.getPlayer().getUniqueId(), 0L);
        if (muted > System.currentTimeMillis()) {
            event.setCancelled(true);
            // The reply is handed to the player's platform scheduler instead of being sent from
            // the async chat thread.
            plugin.platform().player(event.getPlayer(), () -> plugin.msg(event.getPlayer(), "&cYou are muted."));
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Only position vectors are compared, so a frozen player can still turn their head.
        // Resetting to the start location undoes the step.
        if (data.getBoolean("players." + event.getPlayer().getUniqueId() + ".frozen", false) && !event.getFrom().toVector().equals(event.getTo().toVector())) {
            event.setTo(event.getFrom());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Two directions are handled. A joining vanished player is hidden from non-staff viewers
        // through each viewer's scheduler. Already vanished players are hidden from a joining
        // non-staff player directly on the event thread.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (data.getBoolean("players." + event.getPlayer().getUniqueId() + ".vanished", false) && !online.hasPermission("cyrito.staff")) plugin.platform().playerNow(online, () -> BukkitCompat.visible(plugin, online, event.getPlayer(), false));
            if (data.getBoolean("players." + online.getUniqueId() + ".vanished", false) && !event.getPlayer().hasPermission("cyrito.staff")) BukkitCompat.visible(plugin, event.getPlayer(), online, false);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!OwnedInventory.buttonClick(event)) return;
        if (OwnedInventory.title(event.getView()).equals(TITLE)) event.setCancelled(true);
    }
    private ItemStack button(Material material, String name, List<String> lore, String action) { return plugin.button(material, name, lore, actionKey, action); }
    /**
     * Joins args from start to the end with spaces; a start equal to the length gives an empty
     * string.
     */
    private String join(String[] args, int start) { return String.join(" ", Arrays.copyOfRange(args, start, args.length)); }
    /**
     * Any parse failure returns -1, which callers read as invalid.
     */
    private long parse(String input) { try { return Long.parseLong(input); } catch (Exception ex) { return -1; } }
}
