/* Stand-in for the Paper API: a snapshot of a block that is written back with update. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.material.MaterialData;

public interface BlockState {
    Block getBlock();
    World getWorld();
    Location getLocation();
    Material getType();
    MaterialData getData();
    boolean update(boolean force, boolean applyPhysics);
}
