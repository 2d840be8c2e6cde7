/*
 * Gates and performs player teleports: tracks combat tags, runs cancellable warmup delays, handles
 * player-to-player requests and forwards events to a random-teleport manager. Every teleport path
 * goes through warmup, which checks availability both before scheduling and again when the delay
 * fires, then hands the move to the platform layer and reports the result on the player's
 * scheduler. Damage, movement, death and logout cancel pending warmups, while a periodic global
 * timer prunes expired combat tags and requests and ticks the random-teleport manager. shutdown
 * cancels the scheduled warmups and clears the shared state.
 */
package com.cyrito.features;

import org.bukkit.event.Listener;

public final class TravelManager implements Listener {
    private final com.cyrito.CyritoPlugin plugin;
    /**
     * Player id to the epoch millisecond at which their combat tag ends; tagged treats a missing
     * or past value as untagged.
     */
    private final java.util.Map<java.util.UUID, Long> combat = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * At most one scheduled warmup per player; cancel removes and stops it, so a new warmup never
     * leaves an old task running.
     */
    private final java.util.Map<java.util.UUID, com.cyrito.platform.TaskHandle> warmups = new java.util.concurrent.ConcurrentHashMap<>();
    private final RtpManager rtp;
    /**
     * Keyed by recipient, then by sender, so each sender has at most one request per recipient and
     * a newer one overwrites it.
     */
    private final java.util.Map<java.util.UUID, java.util.Map<java.util.UUID, Request>> requests = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Per-sender epoch millisecond before which another request is refused.
     */
    private final java.util.Map<java.util.UUID, Long> requestCooldown = new java.util.concurrent.ConcurrentHashMap<>();

    public TravelManager(com.cyrito.CyritoPlugin plugin) {
        this.plugin = plugin;
        rtp = new RtpManager(plugin);
        // Periodic cleanup so the maps don't keep stale entries while nobody reads them; use-time
        // checks still compare expiry themselves.
        plugin.platform().globalTimer(() -> {
            long now = System.currentTimeMillis();
            combat.entrySet().removeIf(entry -> entry.getValue() <= now);
            rtp.tick();
            requests.values().forEach(map -> map.values().removeIf(request -> request.expires < now));
            // Recipient maps emptied by the pruning above are dropped.
            requests.values().removeIf(java.util.Map::isEmpty);
        }, 20L, 20L);
    }

    public boolean tagged(org.bukkit.entity.Player player) {
        return combat.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    public void clearCombat(org.bukkit.entity.Player player) {
        combat.remove(player.getUniqueId());
    }

    /**
     * Rounds the remaining time up to whole seconds: 1,001 ms left gives (1001 + 999) / 1000 = 2,
     * and a missing or past tag gives zero or less, which is clamped to 0.
     */
    public long seconds(org.bukkit.entity.Player player) {
        return Math.max(0L, (combat.getOrDefault(player.getUniqueId(), 0L) - System.currentTimeMillis() + 999L) / 1000L);
    }

    /**
     * Offline or dead players fail silently, while duel and combat refusals message the player, so
     * callers need not report those.
     */
    public boolean available(org.bukkit.entity.Player player) {
        if (!player.isOnline() || player.isDead()) return false;
        if (plugin.duels().inDuel(player)) {
            plugin.msg(player, "&cLeave the duel before teleporting.");
            return false;
        }
        if (tagged(player)) {
            plugin.msg(player, "&cTeleporting is blocked during combat for " + seconds(player) + " seconds.");
            return false;
        }
        return true;
    }

    public void teleport(org.bukkit.entity.Player player, org.bukkit.Location destination) {
        warmup(player, () -> destination, () -> {});
    }

    public void teleport(org.bukkit.entity.Player player, org.bukkit.Location destination, Runnable complete) {
        warmup(player, () -> destination, complete);
    }

    /**
     * The destination is a supplier resolved only when the delay fires, so a request can follow a
     * target to where they stand at that moment.
     */
    private void warmup(org.bukkit.entity.Player player, java.util.function.Supplier<org.bukkit.Location> destination, Runnable complete) {
        if (!available(player)) return;
        // A new warmup silently replaces any pending one and aborts a running random teleport.
        cancel(player, false);
        rtp.cancel(player.getUniqueId(), "RTP cancelled by another teleport request.");
        // Configured delay is clamped to 0–60 seconds and scheduled as delay × 20 with a floor of
        // 1, so 3 gives 60 and 0 gives 1.
        int delay = Math.max(0,
                Math.min(60, plugin.getConfig().getInt("travel.warmup-seconds", 3)));
        plugin.msg(player, "&7Teleporting in " + delay + " seconds. Stay still.");
        warmups.put(player.getUniqueId(),
                plugin.platform().playerLater(player, () -> {
                    // The task removes itself first so a later cancel doesn't target a task that
                    // already ran; availability is rechecked because the player may have died,
                    // been tagged or entered a duel during the delay.
                    warmups.remove(player.getUniqueId());
                    if (!available(player)) return;
                    org.bukkit.Location location = destination.get();
                    // A null from the supplier means the target became unusable; a location
                    // outside its world's border is refused as well.
                    if (location == null || location.getWorld() == null
                            || !com.cyrito.compat.BukkitCompat.inside(
                            location.getWorld().getWorldBorder(), location)) {
                        plugin.msg(player, "&cDestination is unavailable.");
                        return;
                    }
                    // The platform teleport finishes asynchronously; its result is handed back to
                    // the player's scheduler before messaging or running complete, and is dropped
                    // if the plugin was disabled meanwhile.
                    plugin.platform().teleport(player, location)
                            .thenAccept(success -> {
                                if (!plugin.isEnabled()) return;
                                plugin.platform().player(player, () -> {
                                    if (!player.isOnline()) return; // disconnected mid-flight
                                    if (success) {
                                        complete.run();
                                        plugin.msg(player, "&aTeleported.");
                                    } else {
                                        plugin.msg(player, "&cTeleport was cancelled.");
                                    }
                                });
                            });
                }, Math.max(1L, delay * 20L)));
    }

    public void request(org.bukkit.entity.Player from, org.bukkit.entity.Player to, boolean here) {
        if (to == null || to.equals(from) || !from.canSee(to) || !available(from)) {
            plugin.msg(from, "&cPlayer unavailable.");
            return;
        }
        // Refused when the recipient's teleport_requests setting is off or the recipient blocks
        // the sender.
        if (!plugin.economy().setting(to.getUniqueId(), "teleport_requests")
                || plugin.extensions().blocks(to.getUniqueId(), from.getUniqueId())) {
            plugin.msg(from, "&cThis player is not accepting teleport requests.");
            return;
        }
        long now = System.currentTimeMillis();
        // The 5-second cooldown starts only once a request is stored, so refused attempts never
        // start it.
        if (requestCooldown.getOrDefault(from.getUniqueId(), 0L) > now) {
            plugin.msg(from, "&cWait before requesting again.");
            return;
        }
        var pending = requests.computeIfAbsent(to.getUniqueId(), id -> new java.util.concurrent.ConcurrentHashMap<>());
        // Expired entries are purged before counting, so the cap of 10 counts only live requests;
        // a sender's own older entry still counts before being overwritten.
        pending.values().removeIf(request -> request.expires <= now);
        if (pending.size() >= 10) {
            plugin.msg(from, "&cThis player has too many requests.");
            return;
        }
        pending.put(from.getUniqueId(), new Request(from.getUniqueId(), here, now + 60_000L));
        // The timer may have dropped the map while it was still empty; this puts it back.
        requests.putIfAbsent(to.getUniqueId(), pending);
        requestCooldown.put(from.getUniqueId(), now + 5_000L);
        plugin.msg(from, "&aRequest sent; expires in 60 seconds.");
        plugin.msg(to, "&e" + from.getName()
                + (here ? " &7asks you to teleport to them." : " &7asks to teleport to you.")
                + " &f/tpaccept " + from.getName());
    }

    public void respond(org.bukkit.entity.Player to, String name, boolean accept) {
        var pending = requests.get(to.getUniqueId());
        if (pending == null) {
            plugin.msg(to, "&cNo pending requests.");
            return;
        }
        Request request;
        // A blank name picks the live request with the latest expiry, which is the most recently
        // sent because every request lasts the same 60 seconds.
        if (name.isBlank()) {
            request = pending.values().stream()
                    .filter(value -> value.expires > System.currentTimeMillis())
                    .max(java.util.Comparator.comparingLong(Request::expires)).orElse(null);
        } else {
            // A named sender must be online under that exact name, otherwise nothing matches.
            org.bukkit.entity.Player requester = org.bukkit.Bukkit.getPlayerExact(name);
            request = requester == null ? null : pending.get(requester.getUniqueId());
        }
        if (request == null || request.expires < System.currentTimeMillis()) {
            plugin.msg(to, "&cNo matching request.");
            return;
        }
        // The request is consumed before the accept check, so declining and an acceptance that
        // goes no further both remove it.
        pending.remove(request.from);
        org.bukkit.entity.Player from = org.bukkit.Bukkit.getPlayer(request.from);
        if (!accept) {
            plugin.msg(to, "&7Request declined.");
            return;
        }
        if (from == null || !available(to) || !to.canSee(from)) return;
        // With here the recipient travels to the sender; otherwise the sender travels to the
        // recipient.
        org.bukkit.entity.Player traveller = request.here ? to : from;
        org.bukkit.entity.Player destination = request.here ? from : to;
        // On Folia the destination's location is read inside a task for the destination player,
        // then the warmup starts inside a task for the traveller with that fixed snapshot, so
        // later movement by the target is not followed.
        if (plugin.platform().folia()) {
            plugin.platform().onPlayer(destination, () -> {
                if (!available(destination)) return;
                org.bukkit.Location snapshot = destination.getLocation();
                plugin.platform().player(traveller, () -> {
                    if (available(traveller)) warmup(traveller, () -> snapshot, () -> {});
                });
            });
            return;
        }
        if (!available(from)) return;
        // Otherwise the supplier reads the destination's location when the warmup fires and yields
        // null if they went offline, died or got tagged, which warmup reports as unavailable.
        warmup(traveller, () -> destination.isOnline() && !destination.isDead()
                && !tagged(destination) ? destination.getLocation() : null, () -> {});
    }

    public RtpManager rtp() { return rtp; }

    public void random(org.bukkit.entity.Player player) {
        rtp.solo(player, "overworld");
    }

    public void cancelWarmup(org.bukkit.entity.Player player) {
        cancel(player, false);
    }

    /**
     * MONITOR with ignoreCancelled means only damage that actually goes through cancels warmups
     * and tags players.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void damage(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getEntity() instanceof org.bukkit.entity.Player player) {
            cancel(player, true);
            rtp.cancel(player.getUniqueId(), "RTP cancelled because a player took damage.");
        }
        // Tagging needs player-on-player damage and excludes self-damage; both sides get the same
        // expiry, at least 1 second, 15 by default.
        if (!(event.getEntity() instanceof org.bukkit.entity.Player target)
                || !(com.cyrito.compat.BukkitCompat.attacker(event) instanceof org.bukkit.entity.Player attacker)
                || target.equals(attacker)) return;
        long expires = System.currentTimeMillis()
                + Math.max(1, plugin.getConfig().getInt("combat.tag-seconds", 15)) * 1000L;
        for (var player : java.util.List.of(target, attacker)) {
            // The alert fires only on a fresh tag and only if the player's combat_alerts setting
            // is on; repeated hits just extend the expiry.
            if (!tagged(player) && plugin.economy().setting(player.getUniqueId(), "combat_alerts"))
                plugin.msg(player, "&cCombat tagged. Teleports are temporarily blocked.");
            combat.put(player.getUniqueId(), expires);
            rtp.cancel(player.getUniqueId(), "RTP cancelled because a player entered combat.");
        }
    }

    @org.bukkit.event.EventHandler(ignoreCancelled = true)
    public void move(org.bukkit.event.player.PlayerMoveEvent event) {
        // Compares coordinates only, so turning the head without moving does not cancel a warmup.
        if (!event.getFrom().toVector().equals(event.getTo().toVector())) {
            cancel(event.getPlayer(), true);
            rtp.moved(event.getPlayer());
        }
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST,
            ignoreCancelled = true)
    public void teleportEvent(org.bukkit.event.player.PlayerTeleportEvent event) {
        // Blocks plugin-caused teleports of tagged or duelling players unless the duel system
        // expects this exact destination; HIGHEST runs before the MONITOR listener below, which
        // skips cancelled events.
        if (event.getCause() == org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN
                && !plugin.duels().expectedTeleport(event.getPlayer(), event.getTo())
                && (tagged(event.getPlayer()) || plugin.duels().inDuel(event.getPlayer())))
            event.setCancelled(true);
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR,
            ignoreCancelled = true)
    public void teleported(org.bukkit.event.player.PlayerTeleportEvent event) {
        // Every completed teleport is reported so the random-teleport manager can react to it.
        rtp.externalTeleport(event.getPlayer());
    }

    @org.bukkit.event.EventHandler
    public void death(org.bukkit.event.entity.PlayerDeathEvent event) {
        // Death clears the tag and cancels the warmup without the movement/damage message.
        combat.remove(event.getEntity().getUniqueId());
        cancel(event.getEntity(), false);
        rtp.cancel(event.getEntity().getUniqueId(), "RTP cancelled because a player died.");
    }

    @org.bukkit.event.EventHandler
    public void quit(org.bukkit.event.player.PlayerQuitEvent event) {
        org.bukkit.entity.Player player = event.getPlayer();
        java.util.UUID id = player.getUniqueId();
        // Kill combat-tagged players on logout before the tag is cleared.
        if (tagged(player) && plugin.getConfig().getBoolean("combat.kill-on-logout", false)
                && !player.isDead()) player.setHealth(0.0);
        combat.remove(id);
        cancel(player, false);
        rtp.cancel(id, "RTP cancelled because a player disconnected.");
        // Drops requests sent to this player, the player's cooldown, and below, requests this
        // player sent to others.
        requests.remove(id);
        requestCooldown.remove(id);
        requests.values().forEach(map -> map.remove(id));
    }

    /**
     * Removes and stops the player's pending warmup; notify messages only when one was actually
     * pending.
     */
    private void cancel(org.bukkit.entity.Player player, boolean notify) {
        var task = warmups.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
            if (notify) plugin.msg(player, "&cTeleport cancelled because you moved or took damage.");
        }
    }

    public void shutdown() {
        // Tasks are cancelled before the map is cleared, since clearing alone would leave them
        // scheduled.
        warmups.values().forEach(com.cyrito.platform.TaskHandle::cancel);
        warmups.clear();
        rtp.shutdown();
        requests.clear();
        combat.clear();
    }

    /**
     * expires is an epoch millisecond; here marks a request for the recipient to travel to the
     * sender.
     */
    private record Request(java.util.UUID from, boolean here, long expires) {}
}
