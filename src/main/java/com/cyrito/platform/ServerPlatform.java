/*
 * Runs the plug-in's work on the thread the server expects. What the server offers is probed once
 * in the constructor: on Folia each player, region and the global state have their own scheduler,
 * elsewhere everything runs on the main thread through the Bukkit scheduler. Chunk loads,
 * teleports and blank sidebar numbers use the newer API where the server has it and fall back
 * where it does not. Commands and shutdown run under one re-entrant plug-in-wide lock.
 */
package com.cyrito.platform;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.DialogCapabilities;
import com.cyrito.compat.ItemTags;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;

public final class ServerPlatform {
    private final CyritoPlugin plugin;
    private final ReentrantLock lock = new ReentrantLock();
    private final boolean folia;
    private final boolean nativeDialogs;
    private final boolean modernCommands;
    private final String name;

    /** Only probes the runtime: no config or data file exists yet when this runs. */
    public ServerPlatform(CyritoPlugin plugin) {
        this.plugin = plugin;
        folia = ItemTags.available("io.papermc.paper.threadedregions.RegionizedServer");
        nativeDialogs = DialogCapabilities.available();
        modernCommands = ItemTags.available("io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents")
                && ItemTags.available("io.papermc.paper.command.brigadier.BasicCommand");
        name = folia ? "Folia" : ItemTags.available("io.papermc.paper.ServerBuildInfo") ? "Paper" : Bukkit.getName();
    }

    public boolean folia() { return folia; }
    public boolean nativeDialogs() { return nativeDialogs; }
    public boolean modernCommands() { return modernCommands; }
    public String name() { return name; }

    public void register(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    public void locked(Runnable action) {
        lock.lock();
        try { action.run(); } finally { lock.unlock(); }
    }

    public <T> T locked(Supplier<T> action) {
        lock.lock();
        try { return action.get(); } finally { lock.unlock(); }
    }

    /** Always deferred, even on the main thread. A Folia task for a player who has left is dropped. */
    public void player(Player player, Runnable task) {
        if (folia) player.getScheduler().execute(plugin, task, null, 1L);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs at once when this thread owns the player, otherwise as player does. */
    public void playerNow(Player player, Runnable task) {
        if (owns(player)) task.run();
        else player(player, task);
    }

    public TaskHandle playerLater(Player player, Runnable task, long delayTicks) {
        if (!folia) return handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        return handle(player.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, delayTicks));
    }

    /** The task receives the handle of its own timer, so it can cancel itself. */
    public void playerTimer(Player player, Consumer<TaskHandle> task, long delayTicks, long periodTicks) {
        if (folia) {
            player.getScheduler().runAtFixedRate(plugin, scheduled -> task.accept(handle(scheduled)), null, delayTicks, periodTicks);
            return;
        }
        BukkitTask[] timer = new BukkitTask[1];
        timer[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> task.accept(handle(timer[0])), delayTicks, periodTicks);
    }

    /**
     * Completes with true once the task has run, false if it never runs because the player is
     * gone, and exceptionally if the task throws.
     */
    public CompletableFuture<Boolean> onPlayer(Player player, Runnable task) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable run = () -> {
            if (!player.isOnline()) { result.complete(false); return; }
            try { task.run(); result.complete(true); }
            catch (RuntimeException ex) { result.completeExceptionally(ex); }
        };
        if (!folia) Bukkit.getScheduler().runTask(plugin, run);
        else if (!player.getScheduler().execute(plugin, run, () -> result.complete(false), 1L)) result.complete(false);
        return result;
    }

    /** Visits each online player once, on Folia through that player's own scheduler. */
    public void eachPlayer(Consumer<Player> action) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (folia) player(player, () -> action.accept(player));
            else action.accept(player);
        }
    }

    public void global(Runnable task) {
        if (folia) Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    public TaskHandle globalLater(Runnable task, long delayTicks) {
        if (!folia) return handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        return handle(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), delayTicks));
    }

    public void globalTimer(Runnable task, long delayTicks, long periodTicks) {
        if (folia) Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(), delayTicks, periodTicks);
        else Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    public void region(Location location, Runnable task) {
        if (folia) Bukkit.getRegionScheduler().execute(plugin, location, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** May throw synchronously; callers turn that into a failed load. */
    public CompletableFuture<Chunk> chunk(World world, int chunkX, int chunkZ) {
        if (BukkitCompat.method(World.class, "getChunkAtAsync", int.class, int.class))
            return world.getChunkAtAsync(chunkX, chunkZ);
        return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
    }

    /** Completes with whether the teleport happened; the cause is always PLUGIN. */
    public CompletableFuture<Boolean> teleport(Player player, Location destination) {
        if (BukkitCompat.method(Entity.class, "teleportAsync", Location.class, TeleportCause.class))
            return player.teleportAsync(destination, TeleportCause.PLUGIN);
        return CompletableFuture.completedFuture(player.teleport(destination, TeleportCause.PLUGIN));
    }

    public boolean owns(Entity entity) {
        return folia ? Bukkit.isOwnedByCurrentRegion(entity) : Bukkit.isPrimaryThread();
    }

    public boolean owns(Location location) {
        return folia ? Bukkit.isOwnedByCurrentRegion(location) : Bukkit.isPrimaryThread();
    }

    /** Hides the sidebar's score numbers where the server can. */
    public void blankScores(Objective objective) {
        if (ItemTags.available("io.papermc.paper.scoreboard.numbers.NumberFormat"))
            objective.numberFormat(NumberFormat.blank());
    }

    private static TaskHandle handle(BukkitTask task) {
        return task::cancel;
    }

    private static TaskHandle handle(ScheduledTask task) {
        return task == null ? TaskHandle.NONE : task::cancel;
    }
}
