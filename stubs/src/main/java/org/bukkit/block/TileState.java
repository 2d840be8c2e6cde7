/* Stand-in for the Paper API: the state of a block entity, which carries persistent data. */
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
