/* Stand-in for the Paper API: one block position in a world (equal by world and coordinates). */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    BoundingBox getBoundingBox();
    BlockState getState();
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
}
