/*
 * Friends, friend chat, block lists, sell history and the player-settings catalogue, reached from
 * the commands as the plugin's extensions. /friend, /fc and /block are handled here and every other
 * command name is left to SmpCommand. Friend and block lists and each player's recent sales live
 * in features.yml as lists of strings under friends.<uuid>, blocked.<uuid> and sales.<uuid>;
 * friend requests only live in memory and end when either player leaves. refresh re-applies the
 * settings with a live effect (night vision, and public chat through a chat listener), and
 * refreshAll reloads every manager's store from disk after the configs were reloaded.
 */
package com.cyrito.features;

import com.cyrito.CyritoPlugin;
import com.cyrito.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ServerFeatures implements Listener {
    /** Every player-setting key the plugin knows; dialogs.yml may list only these. */
    public static final Set<String> SETTINGS = Set.of("menu_sounds", "public_profile", "night_vision",
            "teleport_requests", "combat_alerts", "scoreboard", "scoreboard_balance", "scoreboard_coordinates",
            "bounty_alerts", "duel_requests", "market_alerts", "public_chat", "private_messages", "payments",
            "coordinate_spoof", "mob_spawn_hints");
    /** Number of sale lines kept per player; older lines are dropped first. */
    private static final int HISTORY = 10;

    private final CyritoPlugin plugin;
    private final File file;
    private FileConfiguration data;
    /** Recipient to the senders of their pending friend requests, oldest first. */
    private final Map<UUID, Set<UUID>> requests = new HashMap<>();
    /**
     * Online players whose public_chat setting is off. refresh keeps it in step, so the async chat
     * handler never reads the economy data.
     */
    private final Set<UUID> chatOff = ConcurrentHashMap.newKeySet();

    public ServerFeatures(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "features.yml");
        this.data = SafeYaml.load(file);
        // Players already online when the plugin is enabled get no join event.
        for (Player player : Bukkit.getOnlinePlayers()) refresh(player.getUniqueId());
    }

    /** Returns false for any name but friend, fc and block, so SmpCommand runs instead. */
    public boolean command(CommandSender sender, String name, String[] args) {
        if (!name.equals("friend") && !name.equals("fc") && !name.equals("block")) return false;
        if (!(sender instanceof Player player)) { plugin.msg(sender, "&cOnly players can use this command."); return true; }
        if (name.equals("friend")) friend(player, args);
        else if (name.equals("fc")) friendChat(player, String.join(" ", args).trim());
        else block(player, args);
        return true;
    }

    /** /friend: no arguments open the friends menu; add and accept take an online player's name. */
    public void friend(Player player, String[] args) {
        if (args.length == 0) { plugin.dialogs().friends(player); return; }
        boolean add = args[0].equalsIgnoreCase("add");
        if (args.length < 2 || !add && !args[0].equalsIgnoreCase("accept")) {
            plugin.msg(player, "&eUsage: /friend <add|accept> <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        // Hidden players are treated as absent when adding, as teleport requests do.
        if (target == null || add && !player.canSee(target)) { plugin.msg(player, "&cPlayer not found."); return; }
        UUID self = player.getUniqueId(), other = target.getUniqueId();
        if (add) {
            if (self.equals(other)) { plugin.msg(player, "&cYou cannot add yourself."); return; }
            if (friends(self).contains(other)) { plugin.msg(player, "&eYou are already friends with &f" + target.getName() + "&e."); return; }
            if (blocks(self, other) || blocks(other, self)) { plugin.msg(player, "&cYou cannot send that player a friend request."); return; }
            if (!requests.computeIfAbsent(other, id -> new LinkedHashSet<>()).add(self)) { plugin.msg(player, "&eYou already sent &f" + target.getName() + "&e a friend request."); return; }
            plugin.msg(player, "&aFriend request sent to &e" + target.getName() + "&a.");
            plugin.msg(target, "&e" + player.getName() + " &7sent you a friend request. Accept with &a/friend accept " + player.getName() + "&7.");
            return;
        }
        Set<UUID> pending = requests.get(self);
        if (pending == null || !pending.remove(other)) { plugin.msg(player, "&cNo friend request from &e" + target.getName() + "&c."); return; }
        if (pending.isEmpty()) requests.remove(self);
        edit("friends." + self, other, true);
        edit("friends." + other, self, true);
        save();
        plugin.msg(player, "&aYou are now friends with &e" + target.getName() + "&a.");
        plugin.msg(target, "&aYou are now friends with &e" + player.getName() + "&a.");
    }

    /** Offline friends included, in the order they were added. */
    public Collection<UUID> friends(UUID uuid) {
        List<UUID> out = new ArrayList<>();
        for (String raw : data.getStringList("friends." + uuid)) {
            try { out.add(UUID.fromString(raw)); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    public void removeFriend(Player player, UUID friend) {
        boolean removed = edit("friends." + player.getUniqueId(), friend, false);
        removed |= edit("friends." + friend, player.getUniqueId(), false);
        if (!removed) return;
        save();
        plugin.msg(player, "&cRemoved &e" + plugin.economy().playerName(friend) + "&c from your friends.");
    }

    /** Pending requests to this player from senders who are still online. */
    public Collection<Player> friendRequests(Player player) {
        return requests.getOrDefault(player.getUniqueId(), Collections.emptySet()).stream()
                .map(Bukkit::getPlayer).filter(Objects::nonNull).toList();
    }

    /** True when owner has other on their block list. */
    public boolean blocks(UUID owner, UUID other) {
        return data.getStringList("blocked." + owner).contains(other.toString());
    }

    /** Keeps the player's latest HISTORY sale lines, e.g. "3x DIAMOND = $30.00"; saved with the next save. */
    public void recordSale(Player player, String line) {
        List<String> lines = new ArrayList<>(data.getStringList("sales." + player.getUniqueId()));
        lines.add(line);
        while (lines.size() > HISTORY) lines.remove(0);
        data.set("sales." + player.getUniqueId(), lines);
    }

    /** Newest sale first. */
    public void history(Player player) {
        List<String> lines = new ArrayList<>(data.getStringList("sales." + player.getUniqueId()));
        if (lines.isEmpty()) { plugin.msg(player, "&eYou have no recent sales."); return; }
        Collections.reverse(lines);
        plugin.dialogs().notice(player, "Sell History", String.join("\n", lines));
    }

    /** Re-applies the settings that act on an online player: public chat and night vision. */
    public void refresh(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || plugin.economy().setting(uuid, "public_chat")) chatOff.remove(uuid);
        else chatOff.add(uuid);
        if (player != null) plugin.platform().playerNow(player, () -> plugin.menus().applyNightVision(player));
    }

    /**
     * The last step of reloadAll: each manager's store is read again from disk, so hand edits show
     * and unsaved changes are dropped, then every online player is refreshed.
     */
    public void refreshAll() {
        data = SafeYaml.load(file);
        plugin.daily().reload();
        plugin.economy().reload();
        plugin.market().reload();
        plugin.spawners().reload();
        plugin.duels().reload();
        plugin.social().reload();
        plugin.kits().reload();
        plugin.moderation().reload();
        plugin.prices().reload();
        plugin.creator().reload();
        for (Player player : Bukkit.getOnlinePlayers()) refresh(player.getUniqueId());
    }

    /** Friend and block lists are saved as they change, sale lines here and on those saves. */
    public void shutdown() {
        save();
        requests.clear();
    }

    /**
     * Runs after the other chat handlers and skips what they cancelled, so '!' team chat and
     * creator prompts still work with public chat off.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!chatOff.contains(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
        plugin.platform().player(event.getPlayer(), () -> plugin.msg(event.getPlayer(), "&cPublic chat is off in your settings."));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { refresh(event.getPlayer().getUniqueId()); }

    /** Requests to and from the leaving player end. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        chatOff.remove(id);
        requests.remove(id);
        requests.values().forEach(senders -> senders.remove(id));
        requests.values().removeIf(Set::isEmpty);
    }

    private void friendChat(Player player, String message) {
        if (message.isEmpty()) { plugin.msg(player, "&eUsage: /fc <message>"); return; }
        String line = "&d[Friends] &e" + player.getName() + "&7: &f" + message;
        plugin.msg(player, line);
        for (UUID id : friends(player.getUniqueId())) {
            Player friend = Bukkit.getPlayer(id);
            if (friend != null) plugin.msg(friend, line);
        }
    }

    /** /block <player>: a second use takes the player off the list again. */
    private void block(Player player, String[] args) {
        if (args.length == 0) { plugin.msg(player, "&eUsage: /block <player>"); return; }
        OfflinePlayer target = plugin.economy().knownPlayer(args[0]);
        if (target == null) { plugin.msg(player, "&cPlayer not found."); return; }
        UUID self = player.getUniqueId(), other = target.getUniqueId();
        if (self.equals(other)) { plugin.msg(player, "&cYou cannot block yourself."); return; }
        String name = plugin.economy().playerName(other);
        if (edit("blocked." + self, other, true)) {
            // A pending friend request from the blocked player is dropped too.
            Set<UUID> pending = requests.get(self);
            if (pending != null) pending.remove(other);
            plugin.msg(player, "&cBlocked &e" + name + "&c.");
        } else {
            edit("blocked." + self, other, false);
            plugin.msg(player, "&aUnblocked &e" + name + "&a.");
        }
        save();
    }

    /** Adds or removes one UUID in the list at path; returns whether the list changed. */
    private boolean edit(String path, UUID id, boolean add) {
        List<String> ids = new ArrayList<>(data.getStringList(path));
        boolean changed = add ? !ids.contains(id.toString()) && ids.add(id.toString()) : ids.remove(id.toString());
        data.set(path, ids.isEmpty() ? null : ids);
        return changed;
    }

    private void save() {
        try { SafeYaml.save(data, file); }
        catch (IOException ex) { plugin.getLogger().warning("Could not save features.yml: " + ex.getMessage()); }
    }
}
