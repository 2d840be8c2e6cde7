/* Stand-in for the Paper API: what a ray trace hit. */
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition; this.hitBlock = hitBlock; this.hitBlockFace = hitBlockFace;
    }

    /**
     * Returns the stored vector itself; Bukkit returns a copy.
     */
    public Vector getHitPosition() { return hitPosition; }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
