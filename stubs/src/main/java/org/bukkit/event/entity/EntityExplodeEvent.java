/* Stand-in for the Paper API: an entity explodes; handlers may drop blocks from the list. */
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity entity, List<Block> blocks) {
        super(entity);
        this.blocks = new ArrayList<>(blocks);
    }

    // The live list: the server destroys whatever is left in it.
    public List<Block> blockList() { return blocks; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
