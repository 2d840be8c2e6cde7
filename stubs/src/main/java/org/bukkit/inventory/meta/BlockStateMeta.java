/* Stand-in for the Paper API: item meta that carries a block state, such as a shulker box's contents. */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();

    void setBlockState(BlockState state);
}
