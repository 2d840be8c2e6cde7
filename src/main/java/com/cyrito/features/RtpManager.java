/*
 * Runs random teleports (RTP) for a single player, or for two players matched through a
 * per-dimension queue, and forwards every public call to RegionRtp when the platform reports
 * Folia. Each request becomes a Journey that is mapped from every participant's UUID. attempt
 * picks random columns inside the world border and loads their chunks asynchronously, then checks
 * safety back on the global scheduler. A safe result gets reference-counted chunk tickets and a
 * warmup task that calls arrive. tick must run periodically to expire queue entries and stale
 * journeys and to start matches, and finish is the single exit that undoes all of this.
 */
package com.cyrito.features;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Materials;
import com.cyrito.platform.TaskHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class RtpManager {
    public static final List<String> DIMENSIONS = List.of("overworld", "nether", "end");
    /**
     * Solid ground materials that safe still rejects; the set holds only what Materials.presentSet
     * returns for these names.
     */
    private static final Set<Material> HAZARDS = Materials.presentSet("MAGMA_BLOCK", "MAGMA", "CACTUS", "CAMPFIRE", "SOUL_CAMPFIRE", "POWDER_SNOW", "POINTED_DRIPSTONE");
    /**
     * Null unless the platform is Folia; each public entry point checks it first and delegates.
     */
    private final RegionRtp region;
    private final RtpQueue queue = new RtpQueue();
    /**
     * Both players of a pair map to the same Journey instance, so values() holds duplicates;
     * active, tick and shutdown collapse them with distinct or a HashSet.
     */
    private final Map<UUID, Journey> journeys = new HashMap<>();
    /**
     * Tickets held per chunk, counted so that shared chunks stay pinned: the ticket is added when
     * a key first appears and removed when a count of 1 is released. For example, two journeys on
     * one chunk give a count of 2, the first finish leaves 1, and the second removes the ticket.
     */
    private final Map<ChunkKey, Integer> tickets = new HashMap<>();
    /**
     * Pending chunk-load searches, incremented in attempt before loading and decremented on the
     * global scheduler when loading completes.
     */
    private int searchesInFlight;
    /**
     * True only while arrive teleports players or rolls them back, so moved and externalTeleport
     * ignore those teleports.
     */
    private boolean teleporting;
    public RtpManager(CyritoPlugin plugin) { this.plugin = plugin; this.region = plugin.platform().folia() ? new RegionRtp(plugin, this) : null; }
    /**
     * With no arguments, the alias opens the overworld queue and the plain command opens the
     * travel dialog; with a bare dimension, alias joins the queue instead of starting a solo
     * search.
     */
    public void command(Player p, String[] args, boolean alias) {
        if (args.length == 0) { if (alias) join(p, "overworld"); else plugin.dialogs().travel(p); return; }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        if (Set.of("leave", "cancel").contains(sub)) { if (!cancel(p.getUniqueId(), "RTP cancelled.")) plugin.msg(p, "&7You are not waiting for RTP."); }
        else if (sub.equals("status")) plugin.msg(p, greyed(status(p)));
        else if (sub.equals("queue") && args.length <= 2) join(p, args.length == 2 ? args[1].toLowerCase(java.util.Locale.ROOT) : "overworld");
        else if (DIMENSIONS.contains(sub) && args.length == 1) { if (alias) join(p, sub); else solo(p, sub); }
        else plugin.msg(p, "&e/rtp [overworld|nether|end] &7or &e/rtp queue [dimension] &7or &e/rtp leave");
    }
    /**
     * A journey without a warmup task is still searching; once a warmup task is set, it is
     * counting down.
     */
    public String status(Player p) { if (region != null) return region.status(p); RtpQueue.Entry e = queue.get(p.getUniqueId()); if (e != null) return waitingStatus(e.dimension(), queue.size(e.dimension())); Journey j = journeys.get(p.getUniqueId()); return j == null ? "You are not waiting for RTP." : j.warmup == null ? "Finding a safe destination. /rtp leave to cancel." : "RTP countdown: stay still. /rtp leave to cancel."; }
    /**
     * Returns null for an unknown or disabled dimension (enabled by default). A blank configured
     * name falls back to travel.rtp-world for the overworld, otherwise to the first loaded world
     * of the matching environment. A named world whose environment does not match is also
     * rejected.
     */
    public World world(String dim) { if (!DIMENSIONS.contains(dim) || !plugin.getConfig().getBoolean(enabledKey(dim), true)) return null; String name = plugin.getConfig().getString(worldKey(dim), ""); if (dim.equals("overworld") && name.isBlank()) name = plugin.getConfig().getString("travel.rtp-world", ""); World.Environment env = dim.equals("nether") ? World.Environment.NETHER : dim.equals("end") ? World.Environment.THE_END : World.Environment.NORMAL; World w = name.isBlank() ? Bukkit.getWorlds().stream().filter(world -> world.getEnvironment() == env).findFirst().orElse(null) : Bukkit.getWorld(name); return w != null && w.getEnvironment() == env ? w : null; }
    /**
     * The cooldown is clamped to 1..86400 seconds and converted to milliseconds, so the default 15
     * becomes 15000. It is only checked here and is charged in arrive.
     */
    private boolean ready(Player p) { if (!p.hasPermission("cyrito.use") || !plugin.travel().available(p)) return false; long cd = Math.max(1, Math.min(86400, plugin.getConfig().getLong("travel.rtp-cooldown-seconds", 15))) * 1000; if (!plugin.economy().cooldownReady(p.getUniqueId(), "rtp", cd)) { plugin.msg(p, "&cRTP is on cooldown."); return false; } return true; }
    /**
     * A player may hold one request, either queued or in a journey, but not both.
     */
    private boolean occupied(Player p) { if (queue.get(p.getUniqueId()) != null || journeys.containsKey(p.getUniqueId())) { plugin.msg(p, "&eYou already have an RTP request. /rtp leave to cancel it."); return true; } return false; }
    private World destination(Player p, String dim) { World w = world(dim); if (w == null) { plugin.msg(p, "&cThat RTP dimension is disabled or unavailable."); return null; } return w; }
    /**
     * Refused when the number of distinct journeys or pending searches has reached capacity.
     */
    public void solo(Player p, String dim) { if (region != null) { region.solo(p, dim); return; } if (!ready(p) || occupied(p)) return; World w = destination(p, dim); if (w == null) return; if (active() >= capacity() || searchesInFlight >= capacity()) { plugin.msg(p, "&cRTP searches are busy. Try again shortly."); return; } plugin.travel().cancelWarmup(p); start(List.of(p.getUniqueId()), w); }
    /**
     * The timeout is clamped to 5..3600 s (default 120 gives now + 120000 ms) and the queue size
     * to 2..2000. match runs right after a successful add, so an already waiting partner is paired
     * at once.
     */
    public void join(Player p, String dim) { if (region != null) { region.join(p, dim); return; } if (!plugin.getConfig().getBoolean("travel.queue.enabled", true)) { plugin.msg(p, "&cRTP queues are disabled."); return; } if (!p.hasPermission("cyrito.rtp.queue")) { plugin.msg(p, "&cNo permission for RTP queues."); return; } if (!ready(p) || occupied(p) || destination(p, dim) == null) return; long timeout = Math.max(5, Math.min(3600, plugin.getConfig().getInt("travel.queue.timeout-seconds", 120))) * 1000L; int max = Math.max(2, Math.min(2000, plugin.getConfig().getInt("travel.queue.max-players", 200))); if (!queue.add(p.getUniqueId(), dim, System.currentTimeMillis() + timeout, max)) { plugin.msg(p, "&cThe RTP queue is full."); return; } plugin.travel().cancelWarmup(p); plugin.msg(p, joinedMessage(dim)); match(); }
    /**
     * Clamped to 1..16, default 8.
     */
    private int capacity() { return Math.max(1, Math.min(16, plugin.getConfig().getInt("travel.max-concurrent-searches", 8))); }
    /**
     * Counts journeys rather than players, so a matched pair uses one slot.
     */
    private long active() { return journeys.values().stream().distinct().count(); }
    /**
     * The values are copied into a set because finish removes map entries during the loop; the set
     * also visits a pair's journey once.
     */
    public void tick() { if (region != null) { region.tick(); return; } long now = System.currentTimeMillis(); for (RtpQueue.Entry e : queue.expire(now)) message(e.player(), "&7RTP queue timed out. Join again when ready."); for (Journey j : new HashSet<>(journeys.values())) if (j.expires <= now || !valid(j)) finish(j, "RTP cancelled: a player or destination became unavailable."); match(); }
    /**
     * Expired entries are dropped first. Each dimension is then paired while capacity allows, and
     * each pair is rechecked: the world still resolves, queues are enabled, and both players are
     * online, ready (including cooldown) and hold queue permission. If any check fails, both
     * players are told and no journey starts.
     */
    private void match() { for (RtpQueue.Entry e : queue.expire(System.currentTimeMillis())) message(e.player(), "&7RTP queue timed out. Join again when ready."); for (String dim : DIMENSIONS) while (active() < capacity() && searchesInFlight < capacity()) { List<RtpQueue.Entry> pair = queue.pair(dim); if (pair.isEmpty()) break; World w = world(dim); List<UUID> ids = pair.stream().map(RtpQueue.Entry::player).toList(); if (w == null || !plugin.getConfig().getBoolean("travel.queue.enabled", true) || ids.stream().anyMatch(id -> Bukkit.getPlayer(id) == null || !ready(Bukkit.getPlayer(id)) || !Bukkit.getPlayer(id).hasPermission("cyrito.rtp.queue"))) ids.forEach(id -> message(id, "&cRTP match cancelled: a player or dimension became unavailable.")); else { ids.forEach(id -> message(id, "&aPartner found! Finding a safe location together.")); start(ids, w); } } }
    /**
     * Every id is mapped before attempt, because valid requires journeys.get(id) to be this
     * journey.
     */
    private void start(List<UUID> ids, World world) { Journey j = new Journey(ids, world); ids.forEach(id -> { journeys.put(id, j); message(id, "&7Finding a safe wilderness location..."); }); attempt(j, 0); }
    /**
     * The identity check fails once finish has unmapped a player or the player belongs to another
     * journey; queue permission matters only for pairs.
     */
    private boolean valid(Journey j) { return j.players.stream().allMatch(id -> { Player p = Bukkit.getPlayer(id); return journeys.get(id) == j && p != null && p.isOnline() && !p.isDead() && p.hasPermission("cyrito.use") && !plugin.travel().tagged(p) && !plugin.duels().inDuel(p) && (j.players.size() == 1 || p.hasPermission("cyrito.rtp.queue")); }); }
    /**
     * Tries n = 0..31 before the journey deadline. The radius is the config clamped to
     * 128..100000, then capped at half the border minus 16; a 2000 border gives 984. The second
     * column is 8 blocks east. Unsafe columns, or floors more than 6 apart, retry with n + 1.
     * Success pins chunks and extends expires by warmup + 5 s so tick waits for arrive.
     */
    private void attempt(Journey j, int n) { if (!valid(j)) { finish(j, "RTP cancelled: a player became unavailable."); return; } if (n >= 32 || j.expires <= System.currentTimeMillis()) { finish(j, "No safe RTP location found. Try again."); return; } World w = j.world; double border = w.getWorldBorder().getSize() / 2 - 16, radius = Math.min(Math.max(128, Math.min(100000, plugin.getConfig().getInt("travel.rtp-radius", 5000))), border); if (radius < 16) { finish(j, "World border is too small for RTP."); return; } Location center = w.getWorldBorder().getCenter(); int x = (int) Math.floor(center.getX() + ThreadLocalRandom.current().nextDouble() * radius * 2 - radius), z = (int) Math.floor(center.getZ() + ThreadLocalRandom.current().nextDouble() * radius * 2 - radius), x2 = x + (j.players.size() == 2 ? 8 : 0); searchesInFlight++; CompletableFuture.allOf(loadChunk(w, x >> 4, z >> 4), loadChunk(w, x2 >> 4, z >> 4)).whenComplete((v, error) -> { if (!plugin.isEnabled()) return; plugin.platform().global(() -> { searchesInFlight--; if (!valid(j)) return; if (error != null) { finish(j, "RTP chunk loading failed. Try again."); return; } Location first = safeColumn(w, x, z), second = j.players.size() == 2 ? safeColumn(w, x2, z) : first; if (first == null || second == null || Math.abs(first.getY() - second.getY()) > 6) { attempt(j, n + 1); return; } j.destinations = j.players.size() == 2 ? List.of(first, second) : List.of(first); Set<ChunkKey> chunks = new HashSet<>(); j.destinations.forEach(loc -> chunks.add(new ChunkKey(w, loc.getBlockX() >> 4, loc.getBlockZ() >> 4))); j.chunks = chunks; chunks.forEach(c -> { if (!tickets.containsKey(c)) BukkitCompat.ticket(c.world(), c.x(), c.z(), plugin, true); tickets.merge(c, 1, Integer::sum); }); int seconds = Math.max(0, Math.min(60, plugin.getConfig().getInt("travel.warmup-seconds", 3))); j.expires = System.currentTimeMillis() + seconds * 1000L + 5000; j.players.forEach(id -> message(id, warmupMessage(seconds))); j.warmup = plugin.platform().globalLater(() -> arrive(j), Math.max(1, seconds * 20L)); }); }); }
    /**
     * Turns a synchronous exception into a failed future, so the completion handler still runs,
     * decrements searchesInFlight and finishes the journey.
     */
    private CompletableFuture<Chunk> loadChunk(World w, int x, int z) { try { return plugin.platform().chunk(w, x, z); } catch (RuntimeException e) { return CompletableFuture.failedFuture(e); } }
    /**
     * In the Nether the scan runs down from below the logical ceiling until it finds a safe spot.
     * Elsewhere only the position above the highest block is tested, and the first failure returns
     * null. The feet go at y + 1, centred at .5.
     */
    private Location safeColumn(World w, int x, int z) { int top = w.getEnvironment() == World.Environment.NETHER ? Math.min(w.getMaxHeight() - 3, BukkitCompat.minHeight(w) + BukkitCompat.logicalHeight(w) - 3) : Math.min(w.getMaxHeight() - 3, BukkitCompat.highest(w, x, z)); for (int y = top; y > BukkitCompat.minHeight(w); y--) { Location loc = new Location(w, x + .5, y + 1, z + .5); if (safe(loc)) return loc; if (w.getEnvironment() != World.Environment.NETHER) return null; } return null; }
    /**
     * Rejects points within 64 blocks of spawn (4096 is 64 squared). The ground must be solid,
     * non-hazard and full height, with air at both feet and head.
     */
    private boolean safe(Location l) { World w = l.getWorld(); if (!BukkitCompat.inside(w.getWorldBorder(), l)) return false; Location spawn = w.getSpawnLocation(); if (Math.pow(l.getX() - spawn.getX(), 2) + Math.pow(l.getZ() - spawn.getZ(), 2) < 4096) return false; Block feet = l.getBlock(), ground = feet.getRelative(0, -1, 0); return ground.getType().isSolid() && !HAZARDS.contains(ground.getType()) && BukkitCompat.fullHeight(ground) && BukkitCompat.air(feet.getType()) && BukkitCompat.air(feet.getRelative(0, 1, 0).getType()); }
    /**
     * Rechecks that destinations are loaded and safe. Players are teleported in order, stopping at
     * the first refusal. The cooldown is charged only if everyone moved; otherwise those already
     * moved are sent back to their saved origins, and refused returns are logged.
     */
    private void arrive(Journey j) { if (!valid(j) || j.destinations.stream().anyMatch(l -> !l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4) || !safe(l))) { finish(j, "RTP cancelled: a player or destination became unsafe."); return; } List<Player> players = j.players.stream().map(Bukkit::getPlayer).toList(); List<Location> origins = players.stream().map(Player::getLocation).toList(); int moved = 0; teleporting = true; try { for (int i = 0; i < players.size(); i++) if (players.get(i).teleport(j.destinations.get(i), PlayerTeleportEvent.TeleportCause.PLUGIN)) moved++; else break; if (moved == players.size()) { players.forEach(p -> plugin.economy().markCooldown(p.getUniqueId(), "rtp")); finish(j, players.size() == 2 ? "RTP complete. Your partner is nearby." : "RTP complete."); } else { for (int i = 0; i < moved; i++) if (!players.get(i).teleport(origins.get(i), PlayerTeleportEvent.TeleportCause.PLUGIN)) { plugin.getLogger().warning(rollbackBlockedMessage(String.valueOf(players.get(i).getUniqueId()), String.valueOf(origins.get(i)))); plugin.msg(players.get(i), "&cA protection plugin blocked your return. Contact staff for help returning."); } finish(j, "RTP cancelled by server protection. No cooldown was charged."); } } finally { teleporting = false; } }
    /**
     * Movement cancels only during the countdown; cancel finishes the whole journey, so a partner
     * is cancelled too.
     */
    public void moved(Player p) { if (region != null) { region.moved(p); return; } Journey j = journeys.get(p.getUniqueId()); if (!teleporting && j != null && j.warmup != null) cancel(p.getUniqueId(), "RTP cancelled: a player moved during the countdown."); }
    public void externalTeleport(Player p) { if (region != null) { region.externalTeleport(p); return; } if (!teleporting) cancel(p.getUniqueId(), "RTP cancelled because a player teleported."); }
    /**
     * Returns true if a journey or a queue entry was removed.
     */
    public boolean cancel(UUID id, String reason) { if (region != null) return region.cancel(id, reason); Journey j = journeys.get(id); if (j != null) { finish(j, reason); return true; } if (queue.remove(id) != null) { message(id, greyed(reason)); return true; } return false; }
    /**
     * Safe to call twice: chunks is emptied so tickets are released once, and remove(id, j) only
     * unmaps and messages players still bound to this journey.
     */
    private void finish(Journey j, String reason) { if (j.warmup != null) { j.warmup.cancel(); } for (ChunkKey c : j.chunks) { Integer count = tickets.get(c); if (count == null || count <= 1) { if (tickets.remove(c) != null) BukkitCompat.ticket(c.world(), c.x(), c.z(), plugin, false); } else tickets.put(c, count - 1); } j.chunks = Set.of(); j.players.forEach(id -> { if (journeys.remove(id, j)) message(id, greyed(reason)); }); }
    private void message(UUID id, String msg) { Player p = Bukkit.getPlayer(id); if (p != null) plugin.msg(p, msg); }
    /**
     * Finishes each distinct journey before clearing the queue.
     */
    public void shutdown() { if (region != null) { region.shutdown(); return; } new HashSet<>(journeys.values()).forEach(j -> finish(j, "RTP cancelled because the server is stopping.")); queue.clear(); }
    private static String greyed(String value) { return "&7" + value; }
    private static String waitingStatus(String dimension, long size) { return "Waiting for a partner in " + dimension + " (" + size + " queued). /rtp leave to cancel."; }
    private static String enabledKey(String dimension) { return "travel.dimensions." + dimension + ".enabled"; }
    private static String worldKey(String dimension) { return "travel.dimensions." + dimension + ".world"; }
    private static String joinedMessage(String dimension) { return "&aJoined the " + dimension + " RTP queue. &7Waiting for a partner; /rtp leave to cancel."; }
    private static String rollbackBlockedMessage(String id, String origin) { return "Another plugin blocked RTP rollback for " + id + " to " + origin; }
    private static String warmupMessage(int seconds) { return "&7RTP in " + seconds + " seconds. Stay still; moving cancels the whole match."; }
    private final CyritoPlugin plugin;
    /**
     * expires starts at 60 s for the search. destinations is index-aligned with players, and
     * chunks stays empty until destinations are chosen. warmup stays null until the countdown is
     * scheduled.
     */
    private static final class Journey { final List<UUID> players; final World world; long expires; List<Location> destinations; Set<ChunkKey> chunks = Set.of(); TaskHandle warmup; Journey(List<UUID> players, World world) { expires = System.currentTimeMillis() + 60000; this.players = players; this.world = world; } }
    /**
     * Record equality on world, x and z makes it a usable key in the tickets map.
     */
    private record ChunkKey(World world, int x, int z) {}
}
