/* Stand-in for the Paper server: one block position in a stand-in world; its type and state live in the world. */
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public StandInWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.data(this).getMaterial(); }

    /** A new type replaces the block (and its tile entity); the same type leaves it as it is. */
    @Override public void setType(Material type) {
        if (getType() != type) world.set(this, StandInBlockData.of(type));
    }

    @Override public BlockData getBlockData() { return world.data(this).copy(); }

    public void setBlockData(BlockData data) { world.set(this, ((StandInBlockData) data).copy()); }

    /**
     * Heights are fixed for the listed materials, and every other solid type gets a full block; a
     * real server builds the box from the block's shape, which also makes some blocks narrower,
     * such as chests.
     */
    @Override public BoundingBox getBoundingBox() {
        Material type = getType();
        double height = !type.isSolid() ? 0 : switch (type) {
            case CHEST, TRAPPED_CHEST, ENDER_CHEST -> 0.875;
            case LIME_BED, RED_BED -> 0.5625;
            case CAMPFIRE, SOUL_CAMPFIRE, AMETHYST_CLUSTER -> 0.4375;
            case PLAYER_HEAD, CREEPER_HEAD -> 0.5;
            default -> 1;
        };
        return new BoundingBox(x, y, z, x + 1, y + height, z + 1);
    }

    @Override public BlockState getState() { return world.state(this); }
    @Override public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return getType() + " at " + world.getName() + " " + x + " " + y + " " + z; }
}
