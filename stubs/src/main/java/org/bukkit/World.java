/* Stand-in for the Paper API: a loaded world. */
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Declares only a subset of Paper's World methods: heights, blocks, chunks, plug-in chunk tickets,
 * item drops and spawning.
 */
public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    int getLogicalHeight();
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    Block getBlockAt(int x, int y, int z);
    Location getSpawnLocation();
    WorldBorder getWorldBorder();
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    boolean isChunkLoaded(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    Item dropItemNaturally(Location location, ItemStack item);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    enum Environment { NORMAL, NETHER, THE_END }
}
