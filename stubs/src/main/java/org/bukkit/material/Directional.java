/* Stand-in for the Paper API: legacy data that faces a direction. */
package org.bukkit.material;

import org.bukkit.block.BlockFace;

public interface Directional {
    BlockFace getFacing();
}
