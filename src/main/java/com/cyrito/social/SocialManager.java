/*
 * Keeps player teams and player warps in one YAML document loaded from social.yml, and serves the
 * /team and /pwarp commands plus the chest menus they open. team() and pwarp() dispatch to private
 * actions that read and write paths under teams., players., invites. and warps. in the shared data
 * object, then call save() to write the whole document. The event listeners use the same data:
 * they cancel damage between teammates unless friendly fire is on, route '!' chat to teammates,
 * map tagged menu buttons back to actions, and write a team vault back when it closes. teamPlayers
 * mirrors the keys under players so the async chat handler can check membership.
 */
package com.cyrito.social;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.compat.Materials;
import com.cyrito.compat.Views;
import com.cyrito.gui.OwnedInventory;
import com.cyrito.util.SafeYaml;
import com.cyrito.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class SocialManager implements Listener {
    /**
     * Menu titles act as identifiers: onClick and onClose compare view titles against these, and
     * vault titles are TEAM_TITLE plus ' Vault ' plus the team name.
     */
    private static final String TEAM_TITLE = "SMP | Teams";
    private static final String WARP_TITLE = "SMP | Player Warps";

    private final CyritoPlugin plugin;
    /**
     * Item tag key under which button() stores each button's action string; onClick reads it back.
     */
    private final ItemKey actionKey;
    private final File file;
    /**
     * reload() replaces this object wholesale, and every accessor reads it, so changes between
     * saves exist only in memory.
     */
    private FileConfiguration data;
    /**
     * Maps a team name to the UUID of the one player viewing its vault. It is filled only on
     * Folia, and onClose clears an entry only when the closing player matches the stored viewer.
     */
    private final Map<String, UUID> vaultUsers = new ConcurrentHashMap<>();
    /**
     * Concurrent set of UUIDs that belong to a team. reload() rebuilds it, and create, join and
     * leave keep it in step, so onChat can read it from the async chat thread.
     */
    private final Set<UUID> teamPlayers = ConcurrentHashMap.newKeySet();

    public SocialManager(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new ItemKey(plugin, "social_action");
        file = new File(plugin.getDataFolder(), "social.yml");
        // reload() must run before any other method, since it assigns data and fills teamPlayers.
        reload();
    }

    /**
     * Reloading discards unsaved changes and rebuilds teamPlayers from the keys of the players
     * section; a key that is not a valid UUID is skipped rather than aborting the load.
     */
    public void reload() { data = SafeYaml.load(file); teamPlayers.clear(); ConfigurationSection players = data.getConfigurationSection("players"); if (players != null) for (String id : players.getKeys(false)) { try { teamPlayers.add(UUID.fromString(id)); } catch (IllegalArgumentException ignored) {} } }
    /**
     * A failure is only logged, so callers carry on as if the write succeeded.
     */
    public void save() { try { SafeYaml.save(data, file); } catch (IOException ex) { plugin.getLogger().warning("Could not save social.yml: " + ex.getMessage()); } }

    public void openTeams(Player player) {
        // Every slot starts as a gray pane tagged NONE, and specific slots are then overwritten;
        // clicks on panes reach onClick but match no action.
        Inventory inv = plugin.inventory(54, TEAM_TITLE, false); fill(inv);
        String team = teamOf(player.getUniqueId());
        inv.setItem(4, button(Materials.SHIELD, "&b&lTeams / Clans", List.of("&7Team: &f" + (team == null ? "None" : team), "&7Use &f/team create <name> &7to start."), "NONE"));
        if (team != null) {
            inv.setItem(20, button(Material.ENDER_CHEST, "&dTeam Vault", List.of("&7Shared team storage."), "TEAM:VAULT"));
            inv.setItem(21, button(Materials.RED_BED, "&cTeam Home", List.of("&7Left: teleport", "&7Set: /team sethome"), "TEAM:HOME"));
            // Buttons tagged NONE are informational; bank and friendly-fire values are read fresh
            // from data each time the menu opens.
            inv.setItem(22, button(Material.GOLD_INGOT, "&6Team Bank", List.of("&7Balance: &a" + Text.money(data.getDouble("teams." + team + ".bank", 0)), "&7/team bank deposit <amount>"), "NONE"));
            boolean ff = data.getBoolean("teams." + team + ".friendly-fire", false);
            inv.setItem(23, button(ff ? Material.LAVA_BUCKET : Material.WATER_BUCKET, "&eFriendly Fire", List.of("&7Current: " + (ff ? "&cOn" : "&aOff"), "&7Leader: /team friendlyfire"), "NONE"));
            inv.setItem(24, button(Materials.OAK_SIGN, "&fMembers", memberLore(team), "NONE"));
        } else inv.setItem(22, button(Materials.WRITABLE_BOOK, "&aCreate A Team", List.of("&7Use &f/team create <name>&7."), "NONE"));
        player.openInventory(inv);
    }

    public void openWarps(Player player) {
        Inventory inv = plugin.inventory(54, WARP_TITLE, false); fill(inv);
        inv.setItem(4, button(Material.ENDER_PEARL, "&b&lPlayer Warps", List.of("&7Create shops, farms, casinos and bases.", "&7Use &f/pwarp set <name>&7."), "NONE"));
        // The comparator compares b before a, so promoted warps come first; the sort is stable, so
        // warps of equal promotion keep the key order of the warps section.
        List<String> warps = warps(); warps.sort((a, b) -> Boolean.compare(data.getBoolean("warps." + b + ".promoted", false), data.getBoolean("warps." + a + ".promoted", false)));
        // Slots 10 to 44 hold warp buttons, so at most 35 warps are shown and later ones are
        // dropped once slot reaches 45.
        int slot = 10;
        // The action PWARP:<name> carries the section key, which onClick strips back off and
        // passes to teleportWarp.
        for (String warp : warps) { if (slot >= 45) break; boolean promoted = data.getBoolean("warps." + warp + ".promoted", false); inv.setItem(slot++, button(promoted ? Material.NETHER_STAR : Material.ENDER_PEARL, (promoted ? "&e★ " : "&f") + warp, List.of("&7Owner: &f" + data.getString("warps." + warp + ".owner-name", "Unknown"), "&7Visits: &e" + data.getInt("warps." + warp + ".visits", 0), "&aClick to teleport."), "PWARP:" + warp)); }
        player.openInventory(inv);
    }

    public void team(Player player, String[] args) {
        if (args.length == 0) { openTeams(player); return; }
        // Unknown subcommands fall back to the menu instead of an error; /team foo opens
        // openTeams.
        switch (args[0].toLowerCase()) {
            case "create" -> { if (args.length < 2) plugin.msg(player, "&eUsage: /team create <name>"); else createTeam(player, args[1]); }
            // A missing or offline player name becomes null, which invite() reports as an invalid
            // player.
            case "invite" -> invite(player, args.length >= 2 ? Bukkit.getPlayerExact(args[1]) : null);
            // A missing name is passed as an empty string, which cleans to empty and join()
            // rejects as not found.
            case "join" -> join(player, args.length >= 2 ? args[1] : "");
            case "leave" -> leave(player);
            case "chat", "c" -> teamChat(player, joinArgs(args, 1));
            case "sethome" -> setHome(player);
            case "home" -> home(player);
            case "vault" -> openVault(player);
            case "friendlyfire" -> toggleFriendlyFire(player);
            case "bank" -> bank(player, args);
            default -> openTeams(player);
        }
    }

    public void pwarp(Player player, String[] args) {
        if (args.length == 0) { openWarps(player); return; }
        switch (args[0].toLowerCase()) {
            case "set" -> { if (args.length < 2) plugin.msg(player, "&eUsage: /pwarp set <name>"); else setWarp(player, args[1]); }
            case "delete", "del" -> { if (args.length < 2) plugin.msg(player, "&eUsage: /pwarp delete <name>"); else deleteWarp(player, args[1]); }
            case "promote" -> { if (args.length < 2) plugin.msg(player, "&eUsage: /pwarp promote <name>"); else promoteWarp(player, args[1]); }
            // Any first argument that is not a subcommand is treated as a warp name, so a warp
            // named set, delete, del or promote cannot be reached with /pwarp <name>.
            default -> teleportWarp(player, args[0]);
        }
    }

    private void createTeam(Player player, String name) {
        // clean() lowercases the name and strips every character outside a-z, 0-9, underscore and
        // hyphen, so 'My Team!' becomes 'myteam'; the length check runs on the cleaned name.
        name = clean(name);
        if (name.isBlank() || name.length() > 32) { plugin.msg(player, "&cUse a team name of 1-32 letters, numbers, underscores or hyphens."); return; }
        if (teamOf(player.getUniqueId()) != null) { plugin.msg(player, "&cLeave your current team first."); return; }
        // Names are compared after cleaning, so 'Red' and 'red' collide.
        if (data.contains("teams." + name)) { plugin.msg(player, "&cThat team already exists."); return; }
        // Three records are written together: the leader, the member entry under the team, and the
        // reverse players.<uuid> entry that teamOf reads.
        data.set("teams." + name + ".leader", player.getUniqueId().toString());
        data.set("teams." + name + ".members." + player.getUniqueId(), player.getName());
        data.set("players." + player.getUniqueId(), name);
        teamPlayers.add(player.getUniqueId());
        save(); plugin.msg(player, "&aCreated team &e" + name + "&a.");
    }

    private void invite(Player player, Player target) {
        String team = teamOf(player.getUniqueId());
        if (team == null || target == null) { plugin.msg(player, "&cInvalid team or player."); return; }
        if (!leader(player, team)) { plugin.msg(player, "&cOnly the leader can invite."); return; }
        // Each target keeps only one pending invite, and a newer invite from any team overwrites
        // it.
        data.set("invites." + target.getUniqueId(), team); save();
        plugin.msg(player, "&aInvited &e" + target.getName() + "&a.");
        plugin.msg(target, "&e" + player.getName() + " &ainvited you to team &e" + team + "&a. Use &f/team join " + team + "&a.");
    }

    private void join(Player player, String team) {
        team = clean(team);
        if (teamOf(player.getUniqueId()) != null) { plugin.msg(player, "&cLeave your current team first."); return; }
        if (team.isBlank() || !data.contains("teams." + team)) { plugin.msg(player, "&cTeam not found."); return; }
        // The invite must name exactly this team, and it is consumed only when the join succeeds.
        if (!team.equals(data.getString("invites." + player.getUniqueId()))) { plugin.msg(player, "&cNo invite for that team."); return; }
        data.set("teams." + team + ".members." + player.getUniqueId(), player.getName());
        data.set("players." + player.getUniqueId(), team);
        teamPlayers.add(player.getUniqueId());
        data.set("invites." + player.getUniqueId(), null);
        save(); plugin.msg(player, "&aJoined team &e" + team + "&a.");
    }

    private void leave(Player player) {
        String team = teamOf(player.getUniqueId());
        if (team == null) { plugin.msg(player, "&cYou are not in a team."); return; }
        if (leader(player, team)) { plugin.msg(player, "&cLeader cannot leave. Delete/reassign is reserved for admin cleanup."); return; }
        // A departing member's open vault view is closed first, which fires onClose and writes the
        // vault contents back.
        if (OwnedInventory.title(player.getOpenInventory()).equals(TEAM_TITLE + " Vault " + team)) player.closeInventory();
        data.set("teams." + team + ".members." + player.getUniqueId(), null);
        data.set("players." + player.getUniqueId(), null);
        teamPlayers.remove(player.getUniqueId());
        save(); plugin.msg(player, "&cLeft team &e" + team + "&c.");
    }

    private void teamChat(Player player, String message) {
        String team = teamOf(player.getUniqueId());
        if (team == null || message.isBlank()) { plugin.msg(player, "&eUsage: /team chat <message>"); return; }
        // Membership comes from the team section, so offline members are skipped and the sender
        // also receives their own message.
        for (UUID uuid : members(team)) { Player online = Bukkit.getPlayer(uuid); if (online != null) plugin.msg(online, "&b[Team] &e" + player.getName() + "&7: &f" + message); }
    }

    /**
     * Any member, not only the leader, can overwrite the shared home.
     */
    private void setHome(Player player) { String team = teamOf(player.getUniqueId()); if (team == null) { plugin.msg(player, "&cYou are not in a team."); return; } writeLocation("teams." + team + ".home", player.getLocation()); save(); plugin.msg(player, "&aSet team home."); }
    /**
     * readLocation returns null both when no home is set and when its world is not loaded, and
     * both cases report no home.
     */
    private void home(Player player) { String team = teamOf(player.getUniqueId()); Location loc = team == null ? null : readLocation("teams." + team + ".home"); if (loc == null) { plugin.msg(player, "&cNo team home set."); return; } plugin.travel().teleport(player, loc); }

    private void openVault(Player player) {
        String team = teamOf(player.getUniqueId());
        if (team == null) { plugin.msg(player, "&cYou are not in a team."); return; }
        // On Folia a vault is locked to one viewer; elsewhere an already open vault is shared
        if (plugin.platform().folia()) {
            // The lock is keyed by team name and is taken in one step with this check, and again
            // after opening; a player reopening their own vault passes this check.
            UUID viewer = vaultUsers.putIfAbsent(team, player.getUniqueId());
            if (viewer != null && !viewer.equals(player.getUniqueId())) { plugin.msg(player, "&eA teammate is using this vault. Try again when they close it."); return; }
        } else for (Player online : Bukkit.getOnlinePlayers()) { InventoryView view = online.getOpenInventory(); if (Views.top(view).getHolder() instanceof OwnedInventory && OwnedInventory.title(view).equals(TEAM_TITLE + " Vault " + team)) { player.openInventory(Views.top(view)); return; } }
        Inventory inv = plugin.inventory(54, TEAM_TITLE + " Vault " + team, true);
        // Stored contents follow slot order as onClose wrote them. Entries that are not
        // ItemStacks, such as nulls for empty slots, leave their slot empty, and entries past the
        // inventory size are ignored.
        List<?> stored = data.getList("teams." + team + ".vault", List.of());
        for (int i = 0; i < Math.min(stored.size(), inv.getSize()); i++) if (stored.get(i) instanceof ItemStack item) inv.setItem(i, item);
        player.openInventory(inv); if (plugin.platform().folia()) vaultUsers.put(team, player.getUniqueId());
    }

    private void toggleFriendlyFire(Player player) {
        String team = teamOf(player.getUniqueId());
        if (team == null || !leader(player, team)) { plugin.msg(player, "&cOnly the leader can change friendly fire."); return; }
        // A missing setting counts as off, so the first toggle turns friendly fire on.
        boolean next = !data.getBoolean("teams." + team + ".friendly-fire", false);
        data.set("teams." + team + ".friendly-fire", next); save(); plugin.msg(player, "&eFriendly fire is now " + (next ? "&cON" : "&aOFF") + "&e.");
    }

    private void bank(Player player, String[] args) {
        String team = teamOf(player.getUniqueId());
        if (team == null || args.length < 3) { plugin.msg(player, "&eUsage: /team bank <deposit|withdraw> <amount>"); return; }
        // parse() returns -1 for unparsable text, which the positive check rejects; NaN and
        // infinities from parseDouble fail the finiteness check.
        double amount = parse(args[2]);
        if (!Double.isFinite(amount) || amount <= 0 || amount > 1_000_000_000_000D) { plugin.msg(player, "&cEnter a positive, finite amount up to 1 trillion."); return; }
        String path = "teams." + team + ".bank";
        // The player's money is withdrawn first, and the bank is credited only if that succeeds.
        if (args[1].equalsIgnoreCase("deposit")) { if (!plugin.economy().withdraw(player.getUniqueId(), amount)) { plugin.msg(player, "&cNot enough money."); return; } data.set(path, data.getDouble(path, 0) + amount); }
        else if (args[1].equalsIgnoreCase("withdraw")) { if (!leader(player, team)) { plugin.msg(player, "&cOnly the leader can withdraw."); return; } if (data.getDouble(path, 0) < amount) { plugin.msg(player, "&cTeam bank is too low."); return; } data.set(path, data.getDouble(path, 0) - amount); plugin.economy().deposit(player.getUniqueId(), amount); }
        save(); plugin.msg(player, "&aTeam bank: &e" + Text.money(data.getDouble(path, 0)) + "&a.");
    }

    private void setWarp(Player player, String name) {
        name = clean(name);
        if (name.isBlank() || name.length() > 32) { plugin.msg(player, "&cUse a warp name of 1-32 letters, numbers, underscores or hyphens."); return; }
        // Only the owner may overwrite an existing warp; setting it again moves it and refreshes
        // the owner name but keeps visits and promotion.
        if (data.contains("warps." + name) && !ownsWarp(player, name)) { plugin.msg(player, "&cYou do not own that warp."); return; }
        writeLocation("warps." + name + ".location", player.getLocation());
        data.set("warps." + name + ".owner", player.getUniqueId().toString());
        data.set("warps." + name + ".owner-name", player.getName());
        save(); plugin.msg(player, "&aSet player warp &e" + name + "&a.");
    }
    /**
     * Holders of cyrito.admin may delete any warp; clearing the whole warps.<name> section drops
     * location, owner, visits and promotion together.
     */
    private void deleteWarp(Player player, String name) { name = clean(name); if (!ownsWarp(player, name) && !player.hasPermission("cyrito.admin")) { plugin.msg(player, "&cYou do not own that warp."); return; } data.set("warps." + name, null); save(); plugin.msg(player, "&cDeleted player warp &e" + name + "&c."); }
    /**
     * Promotion is a one-time charge of player-warps.promote-cost from the main config, default
     * 2500. It is refused if the warp is already promoted, so the player is not charged twice.
     */
    private void promoteWarp(Player player, String name) { name = clean(name); if (!ownsWarp(player, name)) { plugin.msg(player, "&cYou do not own that warp."); return; } if (data.getBoolean("warps." + name + ".promoted", false)) { plugin.msg(player, "&eThat warp is already promoted."); return; } double cost = plugin.getConfig().getDouble("player-warps.promote-cost", 2500); if (!plugin.economy().withdraw(player.getUniqueId(), cost)) { plugin.msg(player, "&cPromotion costs &e" + Text.money(cost) + "&c."); return; } data.set("warps." + name + ".promoted", true); save(); plugin.msg(player, "&aPromoted warp &e" + name + "&a."); }
    /**
     * The visit is counted in the callback after the teleport, and only if the warp still exists
     * then, so writing visits cannot recreate a warp deleted in between.
     */
    private void teleportWarp(Player player, String name) { name = clean(name); Location loc = readLocation("warps." + name + ".location"); if (loc == null) { plugin.msg(player, "&cWarp not found."); return; } String key = "warps." + name; plugin.travel().teleport(player, loc, () -> { if (data.contains(key)) { data.set(key + ".visits", data.getInt(key + ".visits", 0) + 1); save(); } }); }

    /**
     * Hits between duel opponents are left alone. Otherwise, when both players share a team and
     * friendly fire is off, the hit is cancelled and only the attacker is told.
     */
    @EventHandler public void onDamage(EntityDamageByEntityEvent event) { if (!(event.getEntity() instanceof Player victim) || !(BukkitCompat.attacker(event) instanceof Player attacker)) return; if (plugin.duels().opponents(attacker, victim)) return; String a = teamOf(attacker.getUniqueId()), b = teamOf(victim.getUniqueId()); if (a != null && a.equals(b) && !data.getBoolean("teams." + a + ".friendly-fire", false)) { event.setCancelled(true); plugin.msg(attacker, "&cFriendly fire is disabled for your team."); } }
    // Messages starting with "!" from team members go to team chat instead of public chat
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true) public void onChat(AsyncPlayerChatEvent event) { String message = event.getMessage(); if (!message.startsWith("!")) return; if (!teamPlayers.contains(event.getPlayer().getUniqueId())) return; event.setCancelled(true); plugin.platform().player(event.getPlayer(), () -> teamChat(event.getPlayer(), message.substring(1))); }
    /**
     * Only button clicks in the two menu titles are handled, and they are always cancelled so
     * items cannot be taken; vault views have a longer title and pass through. PWARP: is six
     * characters, so substring(6) yields the warp name.
     */
    @EventHandler public void onClick(InventoryClickEvent event) { if (!OwnedInventory.buttonClick(event) || !(event.getWhoClicked() instanceof Player player)) return; String title = OwnedInventory.title(event.getView()); if (!title.equals(TEAM_TITLE) && !title.equals(WARP_TITLE)) return; event.setCancelled(true); ItemStack item = event.getCurrentItem(); if (item == null || !item.hasItemMeta()) return; String action = ItemTags.getString(item.getItemMeta(), actionKey); if (action == null) return; if (action.equals("TEAM:VAULT")) openVault(player); else if (action.equals("TEAM:HOME")) home(player); else if (action.startsWith("PWARP:")) teleportWarp(player, action.substring(6)); }
    /**
     * The team name is recovered from the text after the ' Vault ' prefix. The full contents, with
     * nulls for empty slots, replace the stored list on every close, and the Folia viewer lock is
     * released only if this player holds it.
     */
    @EventHandler public void onClose(InventoryCloseEvent event) { if (!(event.getInventory().getHolder() instanceof OwnedInventory)) return; String title = OwnedInventory.title(event.getView()); if (!title.startsWith(TEAM_TITLE + " Vault ")) return; String team = title.substring((TEAM_TITLE + " Vault ").length()); vaultUsers.remove(team, event.getPlayer().getUniqueId()); data.set("teams." + team + ".vault", java.util.Arrays.asList(event.getInventory().getContents())); save(); }

    /**
     * Returns null for players with no team; all membership lookups read the players section.
     */
    private String teamOf(UUID uuid) { return data.getString("players." + uuid); }
    /**
     * Leadership is a string comparison against the stored UUID, so a missing team or leader
     * yields false.
     */
    private boolean leader(Player player, String team) { return player.getUniqueId().toString().equals(data.getString("teams." + team + ".leader")); }
    private boolean ownsWarp(Player player, String warp) { return player.getUniqueId().toString().equals(data.getString("warps." + warp + ".owner")); }
    /**
     * Member keys that are not valid UUIDs are skipped.
     */
    private List<UUID> members(String team) { List<UUID> out = new ArrayList<>(); ConfigurationSection section = data.getConfigurationSection("teams." + team + ".members"); if (section != null) for (String key : section.getKeys(false)) try { out.add(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {} return out; }
    /**
     * Shows the stored member name, or the first eight characters of the UUID if none is stored.
     */
    private List<String> memberLore(String team) { List<String> lore = new ArrayList<>(); for (UUID uuid : members(team)) lore.add("&7- &f" + data.getString("teams." + team + ".members." + uuid, uuid.toString().substring(0, 8))); return lore; }
    /**
     * Returns a new mutable list so openWarps can sort it without touching the section.
     */
    private List<String> warps() { ConfigurationSection section = data.getConfigurationSection("warps"); return section == null ? new ArrayList<>() : new ArrayList<>(section.getKeys(false)); }
    /**
     * The world is stored by name, so a location resolves only while a world with that name is
     * loaded.
     */
    private void writeLocation(String path, Location loc) { data.set(path + ".world", loc.getWorld().getName()); data.set(path + ".x", loc.getX()); data.set(path + ".y", loc.getY()); data.set(path + ".z", loc.getZ()); data.set(path + ".yaw", loc.getYaw()); data.set(path + ".pitch", loc.getPitch()); }
    /**
     * Yaw and pitch are stored as doubles and narrowed back to float.
     */
    private Location readLocation(String path) { String world = data.getString(path + ".world"); if (world == null || Bukkit.getWorld(world) == null) return null; return new Location(Bukkit.getWorld(world), data.getDouble(path + ".x"), data.getDouble(path + ".y"), data.getDouble(path + ".z"), (float) data.getDouble(path + ".yaw"), (float) data.getDouble(path + ".pitch")); }
    private void fill(Inventory inv) { ItemStack glass = button(Materials.GRAY_STAINED_GLASS_PANE, " ", List.of(), "NONE"); for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass); }
    /**
     * Every button carries its action under actionKey; NONE matches no branch in onClick.
     */
    private ItemStack button(Material material, String name, List<String> lore, String action) { return plugin.button(material, name, lore, actionKey, action); }
    /**
     * Null becomes 'default'. Otherwise everything outside lowercase letters, digits, underscore
     * and hyphen is removed, so the result may be empty, which callers treat as invalid.
     */
    private String clean(String input) { return input == null ? "default" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", ""); }
    /**
     * With args chat hello there and start 1 this gives 'hello there'; a start equal to the length
     * gives an empty string.
     */
    private String joinArgs(String[] args, int start) { return String.join(" ", java.util.Arrays.copyOfRange(args, start, args.length)); }
    private double parse(String input) { try { return Double.parseDouble(input); } catch (Exception ex) { return -1; } }
}
