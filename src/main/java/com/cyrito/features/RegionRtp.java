/*
 * Runs random teleports for one player or a matched pair, from queue matching through a chunk
 * search and a still-standing countdown to the teleport, sending back anyone who arrived if the
 * group transfer fails. solo and join lead to start, which registers one shared Trip under every
 * member's id. validate re-checks each player on that player's scheduler and resumes on the global
 * one; attempt loads a random chunk, picks columns and claims a chunk ticket; arrive teleports;
 * finish clears the trip and releases the ticket. tick must run periodically to expire queue
 * entries and trips and to retry matching.
 */
package com.cyrito.features;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.Materials;
import com.cyrito.internal.jvmdg.xyz.wagyourtail.jvmdg.j21.stub.java_base.J_U_List;
import com.cyrito.platform.TaskHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

final class RegionRtp {
    private final CyritoPlugin plugin;
    private final RtpManager dimensions;
    private final RtpQueue queue = new RtpQueue();
    /**
     * Every member id maps to the same Trip object, so a pair holds two entries here.
     */
    private final Map<UUID, Trip> trips = new ConcurrentHashMap<>();
    /**
     * Reference counts per chunk key; the plugin chunk ticket is added when a key is first claimed
     * and removed when its count would reach zero.
     */
    private final Map<String, Integer> tickets = new ConcurrentHashMap<>();
    /**
     * Ids this class is teleporting right now, so moved and externalTeleport ignore the movement
     * these teleports cause.
     */
    private final Set<UUID> transferring = ConcurrentHashMap.newKeySet();
    /**
     * Chunk loads in flight, counted against capacity alongside active trips; raised before each
     * chunk request and lowered in its callback or when scheduling throws.
     */
    private int loads;

    private static final class Trip {
        final List<UUID> ids;
        final World world;
        final Map<UUID, Location> origins = new ConcurrentHashMap<>();
        final Map<UUID, Location> countdownOrigins = new ConcurrentHashMap<>();
        final Map<UUID, Location> targets = new HashMap<>();
        final Set<UUID> arrived = new HashSet<>();
        /**
         * Initial 60 second deadline for the search; it is replaced when the countdown starts.
         */
        long expires = System.currentTimeMillis() + 60_000;
        /**
         * countdown spans target found to arrival; transit makes cancel defer finishing until
         * teleports settle; finished makes finish run once.
         */
        boolean countdown, transit, cancelled, finished;
        String reason = "RTP cancelled.";
        /**
         * Anchor of the chunk whose ticket this trip holds, nulled on release so finish frees it
         * at most once.
         */
        Location ticket;
        TaskHandle task = TaskHandle.NONE;
        Trip(List<UUID> ids, World world) { this.ids = ids; this.world = world; }
    }

    /**
     * Ground blocks rejected even when solid.
     */
    private static final Set<Material> HAZARDS = Materials.presentSet("MAGMA_BLOCK", "MAGMA", "CACTUS", "CAMPFIRE",
            "SOUL_CAMPFIRE", "POWDER_SNOW", "POINTED_DRIPSTONE");

    RegionRtp(CyritoPlugin plugin, RtpManager dimensions) { this.plugin = plugin; this.dimensions = dimensions; }
    /**
     * Clamps the setting to 1..16, so 40 gives 16 and 0 gives 1.
     */
    private int capacity() {
        return Math.max(1, Math.min(16, plugin.getConfig().getInt("travel.max-concurrent-searches", 8)));
    }
    /**
     * distinct collapses a pair's two entries; one pair plus one solo trip is three entries but
     * two active trips.
     */
    private long active() { return trips.values().stream().distinct().count(); }
    /**
     * Only checks the cooldown, clamped to 1..86400 seconds and turned into milliseconds (15 gives
     * 15000); it is marked only after a full arrival.
     */
    private boolean ready(Player p) {
        if (!p.hasPermission("cyrito.use") || !plugin.travel().available(p)) return false;
        long duration = Math.max(1, Math.min(86400, plugin.getConfig().getLong("travel.rtp-cooldown-seconds", 15))) * 1000L;
        if (!plugin.economy().cooldownReady(p.getUniqueId(), "rtp", duration)) {
            plugin.msg(p, "&cRTP is on cooldown.");
            return false;
        }
        return true;
    }
    /**
     * Blocks a second request while the player is queued or in a trip.
     */
    private boolean occupied(Player p) {
        if (queue.get(p.getUniqueId()) == null && !trips.containsKey(p.getUniqueId())) return false;
        plugin.msg(p, "&eYou already have an RTP request. /rtp leave to cancel it.");
        return true;
    }

    /**
     * Refuses when either active trips or chunk loads are at capacity, then cancels any other
     * warmup before starting.
     */
    void solo(Player p, String dimension) {
        if (!ready(p) || occupied(p)) return;
        World world = dimensions.world(dimension);
        if (world == null) { plugin.msg(p, "&cThat RTP dimension is disabled or unavailable."); return; }
        if (active() >= capacity() || loads >= capacity()) { plugin.msg(p, "&cRTP searches are busy. Try again shortly."); return; }
        plugin.travel().cancelWarmup(p);
        start(List.of(p.getUniqueId()), world);
    }

    /**
     * Timeout is clamped to 5..3600 seconds and the queue size to 2..2000; match runs at once so a
     * waiting partner pairs immediately.
     */
    void join(Player p, String dimension) {
        if (!plugin.getConfig().getBoolean("travel.queue.enabled", true)) { plugin.msg(p, "&cRTP queues are disabled."); return; }
        if (!p.hasPermission("cyrito.rtp.queue")) { plugin.msg(p, "&cNo permission for RTP queues."); return; }
        if (!ready(p) || occupied(p)) return;
        if (dimensions.world(dimension) == null) { plugin.msg(p, "&cThat RTP dimension is disabled or unavailable."); return; }
        long timeout = Math.max(5, Math.min(3600,
                plugin.getConfig().getInt("travel.queue.timeout-seconds", 120))) * 1000L;
        if (!queue.add(p.getUniqueId(), dimension, System.currentTimeMillis() + timeout,
                Math.max(2, Math.min(2000, plugin.getConfig().getInt("travel.queue.max-players", 200))))) {
            plugin.msg(p, "&cThe RTP queue is full.");
            return;
        }
        plugin.travel().cancelWarmup(p);
        plugin.msg(p, "&aJoined the " + dimension + " RTP queue. &7Waiting for a partner; /rtp leave to cancel.");
        match();
    }

    String status(Player p) {
        RtpQueue.Entry waiting = queue.get(p.getUniqueId());
        if (waiting != null) return "Waiting for a partner in " + waiting.dimension() + ". /rtp leave to cancel.";
        Trip trip = trips.get(p.getUniqueId());
        return trip == null ? "You are not waiting for RTP."
                : trip.countdown ? "RTP countdown: stay still. /rtp leave to cancel."
                : "Finding a safe destination. /rtp leave to cancel.";
    }

    /**
     * Trips are copied into a set because cancel removes map entries during the loop; the set also
     * holds a pair once, and cancelling through the first id ends the whole trip.
     */
    void tick() {
        for (RtpQueue.Entry entry : queue.expire(System.currentTimeMillis()))
            message(entry.player(), "&7RTP queue timed out. Join again when ready.");
        for (Trip trip : new HashSet<>(trips.values())) if (trip.expires <= System.currentTimeMillis())
            cancel(J_U_List.getFirst(trip.ids), "RTP request timed out.");
        match();
    }

    /**
     * Keeps pairing per dimension until capacity is used or the queue has no pair; a pair whose
     * world or queues became unavailable is told so and dropped, not requeued.
     */
    private void match() {
        for (String dimension : RtpManager.DIMENSIONS) while (active() < capacity() && loads < capacity()) {
            List<RtpQueue.Entry> pair = queue.pair(dimension);
            if (pair.isEmpty()) break;
            World world = dimensions.world(dimension);
            List<UUID> ids = pair.stream().map(RtpQueue.Entry::player).toList();
            if (world == null || !plugin.getConfig().getBoolean("travel.queue.enabled", true)) {
                ids.forEach(id -> message(id, "&cRTP dimension or queues unavailable."));
                continue;
            }
            ids.forEach(id -> message(id, "&aPartner found! Finding a safe location together."));
            start(ids, world);
        }
    }

    /**
     * Ids are registered before validation so current recognises the trip; validation then leads
     * into the first search attempt.
     */
    private void start(List<UUID> ids, World world) {
        Trip trip = new Trip(ids, world);
        ids.forEach(id -> { trips.put(id, trip); message(id, "&7Finding a safe wilderness location..."); });
        validate(trip, () -> attempt(trip, 0));
    }
    /**
     * A trip stays live only while every member still maps to this exact object.
     */
    private boolean current(Trip trip) {
        return !trip.finished && !trip.cancelled && trip.ids.stream().allMatch(id -> trips.get(id) == trip);
    }
    /**
     * A missing player cancels at once and returns without scheduling checks. Outside the
     * countdown each check records the player's position; during it, the position must stay in the
     * same world within 0.01 blocks (squared distance .0001).
     */
    private void validate(Trip trip, Runnable next) {
        List<CompletableFuture<Boolean>> checks = new ArrayList<>();
        for (UUID id : trip.ids) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) { cancel(id, "RTP cancelled: a player disconnected."); return; }
            checks.add(plugin.platform().onPlayer(p, () -> {
                if (!current(trip) || !ready(p)
                        || (trip.ids.size() > 1 && !p.hasPermission("cyrito.rtp.queue")))
                    trip.cancelled = true;
                else if (trip.countdown) {
                    Location before = trip.countdownOrigins.get(id), now = p.getLocation();
                    if (before == null || !before.getWorld().equals(now.getWorld()) || before.distanceSquared(now) > .0001)
                        plugin.platform().global(() -> cancel(id, "RTP cancelled: a player moved or teleported during the countdown."));
                } else trip.countdownOrigins.put(id, p.getLocation());
            }));
        }
        // Back on the global scheduler, a failed or non-true check future cancels the trip, and a
        // trip no longer current is finished here instead of continuing.
        CompletableFuture.allOf(checks.toArray(CompletableFuture[]::new)).whenComplete((v, error) ->
            plugin.platform().global(() -> {
            if (error != null || checks.stream().anyMatch(f -> !Boolean.TRUE.equals(f.getNow(false))))
                trip.cancelled = true;
            if (!current(trip)) { finish(trip, "RTP cancelled: a player became unavailable."); return; }
            next.run();
        }));
    }
    /**
     * Each call tries one random chunk; failures retry up to 32 times or until the trip deadline.
     */
    private void attempt(Trip trip, int attempt) {
        if (!current(trip)) return;
        if (attempt >= 32 || trip.expires <= System.currentTimeMillis()) {
            finish(trip, "No safe RTP location found. Try again.");
            return;
        }
        // Config is clamped to 128..100000, then capped at half the border minus 32; a 1000 wide
        // border gives 468, and a 64 wide one gives 0, which fails below.
        double radius = Math.min(Math.max(128, Math.min(100000,
                plugin.getConfig().getInt("travel.rtp-radius", 5000))), trip.world.getWorldBorder().getSize() / 2D - 32D);
        if (radius < 16) { finish(trip, "World border is too small for RTP."); return; }
        Location center = trip.world.getWorldBorder().getCenter();
        // snap to block 3 of a chunk so the partner column (+8) stays in the same chunk
        int x = (((int) Math.floor(center.getX() + ThreadLocalRandom.current().nextDouble() * 2D * radius - radius))
                >> 4) * 16 + 3;
        int z = (((int) Math.floor(center.getZ() + ThreadLocalRandom.current().nextDouble() * 2D * radius - radius))
                >> 4) * 16 + 3;
        // Y is 0 because the anchor only keys the ticket and selects the region scheduler.
        Location anchor = new Location(trip.world, x, 0, z);
        loads++;
        try {
            plugin.platform().chunk(trip.world, x >> 4, z >> 4).whenComplete((chunk, error) ->
                plugin.platform().global(() -> {
                // The load slot is freed before the liveness check so abandoned trips do not hold
                // capacity.
                loads--;
                if (!current(trip)) return;
                if (error != null) { finish(trip, "RTP chunk loading failed."); return; }
                plugin.platform().region(anchor, () -> {
                    if (!current(trip)) return;
                    // Solo trips reuse the first column; pairs need both columns safe and within 6
                    // blocks of height, otherwise the next attempt is scheduled globally.
                    Location a = safeColumn(trip.world, x, z);
                    Location b = trip.ids.size() == 2 ? safeColumn(trip.world, x + 8, z) : a;
                    if (a == null || b == null || Math.abs(a.getY() - b.getY()) > 6) {
                        plugin.platform().global(() -> attempt(trip, attempt + 1));
                        return;
                    }
                    String key = ticketKey(anchor);
                    if (!tickets.containsKey(key)) // first claim on this chunk adds the plugin ticket
                        BukkitCompat.ticket(trip.world, x >> 4, z >> 4, plugin, true);
                    tickets.merge(key, 1, Integer::sum);
                    trip.ticket = anchor;
                    trip.targets.put(J_U_List.getFirst(trip.ids), a);
                    if (trip.ids.size() == 2) trip.targets.put(trip.ids.get(1), b);
                    // This second validation still runs outside the countdown, so it refreshes
                    // each countdown origin right before the countdown begins.
                    validate(trip, () -> {
                        // Warmup is clamped to 0..60 seconds; the deadline gets 30 seconds of
                        // slack, and the delay is at least one tick, so 0 seconds still waits 1
                        // tick.
                        int seconds = Math.max(0, Math.min(60,
                                plugin.getConfig().getInt("travel.warmup-seconds", 3)));
                        trip.countdown = true;
                        trip.expires = System.currentTimeMillis() + seconds * 1000L + 30_000L;
                        trip.ids.forEach(id -> message(id,
                                "&7RTP in " + seconds + " seconds. Stay still; moving cancels the whole match."));
                        trip.task = plugin.platform().globalLater(() -> arrive(trip), Math.max(1, seconds * 20L));
                    });
                });
            }));
        } catch (RuntimeException scheduleError) {
            loads--;
            finish(trip, "RTP chunk loading failed.");
        }
    }
    /**
     * In the nether the scan starts three below the logical ceiling (minimum 0, logical 128 gives
     * 125) and walks down to the first safe spot; elsewhere only the highest block is tested and
     * any failure returns null after one step.
     */
    private Location safeColumn(World world, int x, int z) {
        int top = world.getEnvironment() == World.Environment.NETHER
                ? Math.min(world.getMaxHeight() - 3,
                        BukkitCompat.minHeight(world) + BukkitCompat.logicalHeight(world) - 3)
                : Math.min(world.getMaxHeight() - 3, BukkitCompat.highest(world, x, z));
        for (int y = top; y > BukkitCompat.minHeight(world); y--) {
            // y is the ground block, so the player stands one above it at the block centre.
            Location at = new Location(world, x + .5, y + 1, z + .5);
            if (safe(at)) return at;
            if (world.getEnvironment() != World.Environment.NETHER) return null;
        }
        return null;
    }
    private boolean safe(Location at) {
        World world = at.getWorld();
        if (!BukkitCompat.inside(world.getWorldBorder(), at)) return false;
        Location spawn = world.getSpawnLocation();
        // Rejects spots within 64 blocks of spawn horizontally, since 64 squared is 4096.
        if (Math.pow(at.getX() - spawn.getX(), 2) + Math.pow(at.getZ() - spawn.getZ(), 2) < 4096) return false;
        Block feet = at.getBlock();
        Block ground = feet.getRelative(0, -1, 0);
        // Needs solid, non-hazard, full-height ground with air at feet and head.
        return ground.getType().isSolid() && !HAZARDS.contains(ground.getType())
                && BukkitCompat.fullHeight(ground)
                && BukkitCompat.air(feet.getType())
                && BukkitCompat.air(feet.getRelative(0, 1, 0).getType());
    }
    /**
     * Validation here enforces the stand-still rule, then targets are rechecked on the destination
     * region because blocks may have changed during the countdown.
     */
    private void arrive(Trip trip) {
        if (!current(trip)) return;
        validate(trip, () -> plugin.platform().region(trip.ticket, () -> {
            if (!current(trip)) return;
            if (trip.targets.values().stream().anyMatch(at -> !safe(at))) {
                finish(trip, "RTP cancelled: destination became unsafe.");
                return;
            }
            // From here cancel only flags the trip; the completion below decides between rollback
            // and finish.
            trip.transit = true;
            trip.countdown = false;
            List<CompletableFuture<Boolean>> transfers = new ArrayList<>();
            for (UUID id : trip.ids) {
                Player p = Bukkit.getPlayer(id);
                CompletableFuture<Boolean> result = new CompletableFuture<>();
                transfers.add(result);
                // Each transfer future completes false for an offline, no longer ready or stale
                // player, a failed teleport or a task that never ran.
                if (p == null) { result.complete(false); continue; }
                plugin.platform().onPlayer(p, () -> {
                    if (!current(trip) || !ready(p)) { result.complete(false); return; }
                    // The origin is stored before teleporting so rollback can return the player.
                    trip.origins.put(id, p.getLocation());
                    transferring.add(id);
                    try {
                        plugin.platform().teleport(p, trip.targets.get(id)).whenComplete((ok, err) ->
                                plugin.platform().global(() -> {
                            transferring.remove(id);
                            if (Boolean.TRUE.equals(ok)) trip.arrived.add(id);
                            result.complete(err == null && Boolean.TRUE.equals(ok));
                        }));
                    } catch (RuntimeException schedulingError) {
                        transferring.remove(id);
                        result.complete(false);
                    }
                }).whenComplete((ran, err) -> { if (err != null || !Boolean.TRUE.equals(ran)) result.complete(false); });
            }
            CompletableFuture.allOf(transfers.toArray(CompletableFuture[]::new)).whenComplete((v, error) ->
                plugin.platform().global(() -> {
                trip.transit = false;
                // Any cancellation during transit or any failed transfer sends back whoever
                // arrived; the cooldown is charged only when all transfers succeeded.
                if (trip.cancelled || error != null
                        || !transfers.stream().allMatch(f -> Boolean.TRUE.equals(f.getNow(false)))) {
                    rollback(trip);
                    return;
                }
                trip.ids.forEach(id -> plugin.economy().markCooldown(id, "rtp"));
                finish(trip, trip.ids.size() == 2 ? "RTP complete. Your partner is nearby." : "RTP complete.");
            }));
        }));
    }
    /**
     * Only players who actually arrived are returned; offline players or missing origins are
     * logged instead. The trip finishes immediately without waiting for the return teleports.
     */
    private void rollback(Trip trip) {
        for (UUID id : trip.arrived) {
            Player p = Bukkit.getPlayer(id);
            Location origin = trip.origins.get(id);
            if (p == null || origin == null) {
                plugin.getLogger().warning("RTP return requires staff review for " + id + " to " + origin);
                continue;
            }
            plugin.platform().onPlayer(p, () -> {
                transferring.add(id);
                try {
                    plugin.platform().teleport(p, origin).whenComplete((ok, error) -> plugin.platform().global(() -> {
                        transferring.remove(id);
                        if (error != null || !Boolean.TRUE.equals(ok)) {
                            message(id, "&cYour return was blocked. Contact staff.");
                            plugin.getLogger().warning("RTP return blocked for " + id + " to " + origin);
                        }
                    }));
                } catch (RuntimeException schedulingError) {
                    transferring.remove(id);
                    plugin.getLogger()
                            .warning("RTP return failed for " + id + " to " + origin + ": "
                                    + schedulingError.getMessage());
                }
            }).whenComplete((ran, error) -> { if (error != null || !Boolean.TRUE.equals(ran)) plugin.platform().global(() -> { transferring.remove(id); plugin.getLogger().warning("RTP return requires staff review for " + id + " to " + origin); }); });
        }
        finish(trip, "RTP cancelled. No cooldown was charged.");
    }
    /**
     * Movement cancels only during the countdown and never for teleports this class started.
     */
    void moved(Player p) {
        Trip t = trips.get(p.getUniqueId());
        if (t != null && t.countdown && !transferring.contains(p.getUniqueId()))
            plugin.platform().global(() -> cancel(p.getUniqueId(), "RTP cancelled: a player moved during the countdown."));
    }
    /**
     * Any teleport not started here cancels the player's trip or queue entry, whatever the phase.
     */
    void externalTeleport(Player p) {
        if (!transferring.contains(p.getUniqueId())) cancel(p.getUniqueId(), "RTP cancelled because a player teleported.");
    }
    /**
     * Returns true when a trip or queue entry was found; in transit the trip is only flagged, and
     * the transfer completion then rolls back.
     */
    boolean cancel(UUID id, String reason) {
        Trip trip = trips.get(id);
        if (trip != null) { trip.cancelled = true; trip.reason = reason; if (!trip.transit) finish(trip, reason); return true; }
        if (queue.remove(id) != null) { message(id, "&7" + reason); return true; }
        return false;
    }
    /**
     * Chunk coordinates come from the integer block coordinates shifted by 4, so x = -29 gives
     * chunk -2.
     */
    private String ticketKey(Location at) {
        return at.getWorld().getUID() + ":" + ((int) at.getX() >> 4) + ":" + ((int) at.getZ() >> 4);
    }
    /**
     * Cancels any pending arrival task; remove(id, trip) clears only entries still pointing to
     * this trip, leaving a newer trip for the same player intact.
     */
    private void finish(Trip trip, String reason) {
        if (trip.finished) return;
        trip.finished = true;
        trip.task.cancel();
        trip.ids.forEach(id -> { trips.remove(id, trip); message(id, "&7" + reason); });
        if (trip.ticket != null) {
            Location anchor = trip.ticket;
            trip.ticket = null;
            // The count is decremented on the chunk's region scheduler, and the plugin ticket is
            // removed only when this was the last claim.
            plugin.platform().region(anchor, () -> {
                String key = ticketKey(anchor);
                int count = tickets.getOrDefault(key, 0);
                if (count > 1) tickets.put(key, count - 1);
                else {
                    tickets.remove(key);
                    BukkitCompat.ticket(anchor.getWorld(), anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4, plugin,
                            false);
                }
            });
        }
    }
    /**
     * Offline players are silently skipped.
     */
    private void message(UUID id, String message) { Player p = Bukkit.getPlayer(id); if (p != null) plugin.msg(p, message); }
    /**
     * Drops all in-memory trips, queue entries, ticket counts and transfer markers.
     */
    void shutdown() { trips.clear(); queue.clear(); tickets.clear(); transferring.clear(); }
}
