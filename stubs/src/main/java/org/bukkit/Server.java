/* Stand-in for the Paper API: the running server, implemented by the stand-in server. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only a subset of Paper's Server methods: player and world lookup, commands,
 * inventories, block data, schedulers and region-ownership checks.
 */
public interface Server {
    String getName();
    String getMinecraftVersion();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    World getWorld(String name);
    World getWorld(UUID id);
    List<World> getWorlds();
    PluginManager getPluginManager();
    PluginCommand getPluginCommand(String name);
    CommandMap getCommandMap();
    ScoreboardManager getScoreboardManager();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    BlockData createBlockData(Material material);
    BukkitScheduler getScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    boolean isPrimaryThread();
    boolean isOwnedByCurrentRegion(Location location);
    boolean isOwnedByCurrentRegion(Entity entity);
}
