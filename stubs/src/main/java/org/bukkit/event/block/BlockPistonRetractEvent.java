/* Stand-in for the Paper API: a sticky piston pulls blocks back. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

public class BlockPistonRetractEvent extends BlockPistonEvent {
    public BlockPistonRetractEvent(Block piston, List<Block> blocks) { super(piston, blocks); }
}
