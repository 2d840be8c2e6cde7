/*
 * Stand-in for the Paper server: a snapshot of a block. Container and spawner snapshots copy their
 * tile entity's persistent data and fields; update writes them back while the block is still of
 * the snapshot's type (or, when forced, makes it so). A container's inventory is the tile's live one.
 */
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.TileState;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.material.MaterialData;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StandInDataContainer;

public class StandInBlockState implements BlockState {
    final StandInBlock block;
    private final Material type;

    StandInBlockState(StandInBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override public StandInBlock getBlock() { return block; }
    @Override public StandInWorld getWorld() { return block.getWorld(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public Material getType() { return type; }
    @Override public MaterialData getData() { return new MaterialData(type); }

    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        StandInWorld.Tile tile = block.getWorld().tile(block);
        if (tile != null) apply(tile);
        return true;
    }

    void apply(StandInWorld.Tile tile) {}

    @Override public String toString() { return getClass().getSimpleName() + "{" + block + "}"; }

    /** A tile entity's snapshot: persistent data copied at the time of getState. */
    public abstract static class Tiled extends StandInBlockState implements TileState {
        final StandInWorld.Tile tile;
        final StandInDataContainer data;

        Tiled(StandInBlock block, StandInWorld.Tile tile) {
            super(block, tile.type);
            this.tile = tile;
            this.data = tile.data.copy();
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
        @Override void apply(StandInWorld.Tile target) { target.data = data.copy(); }
    }

    /** Chest, barrel, dispenser and shulker box states; a chest joined to its neighbour answers the double inventory. */
    public static final class Container extends Tiled implements InventoryHolder {
        Container(StandInBlock block, StandInWorld.Tile tile) {
            super(block, tile);
        }

        @Override public Inventory getInventory() { return tile.pair != null ? tile.pair : tile.inventory; }

        /** The inventory of this block alone, even when it is half of a double chest. */
        public Inventory getBlockInventory() { return tile.inventory; }
    }

    public static final class Spawner extends Tiled implements CreatureSpawner {
        private EntityType spawned;
        private int delay, minDelay, maxDelay, count, range;

        Spawner(StandInBlock block, StandInWorld.Tile tile) {
            super(block, tile);
            spawned = tile.spawned;
            delay = tile.delay;
            minDelay = tile.minDelay;
            maxDelay = tile.maxDelay;
            count = tile.count;
            range = tile.range;
        }

        @Override public void setSpawnedType(EntityType type) { spawned = type; }
        @Override public void setDelay(int delay) { this.delay = delay; }
        @Override public void setMinSpawnDelay(int delay) {
            if (delay > maxDelay) throw new IllegalArgumentException("Minimum spawn delay " + delay + " is above the maximum " + maxDelay);
            minDelay = delay;
        }

        @Override public void setMaxSpawnDelay(int delay) {
            if (delay <= 0 || delay < minDelay) throw new IllegalArgumentException("Maximum spawn delay " + delay + " is not positive or below the minimum " + minDelay);
            maxDelay = delay;
        }

        @Override public void setSpawnCount(int count) { this.count = count; }
        @Override public void setRequiredPlayerRange(int range) { this.range = range; }
        public EntityType getSpawnedType() { return spawned; }
        public int getDelay() { return delay; }
        public int getMinSpawnDelay() { return minDelay; }
        public int getMaxSpawnDelay() { return maxDelay; }
        public int getSpawnCount() { return count; }
        public int getRequiredPlayerRange() { return range; }

        @Override void apply(StandInWorld.Tile target) {
            super.apply(target);
            target.spawned = spawned;
            target.delay = delay;
            target.minDelay = minDelay;
            target.maxDelay = maxDelay;
            target.count = count;
            target.range = range;
        }
    }
}
