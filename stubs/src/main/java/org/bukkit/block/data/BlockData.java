/* Stand-in for the Paper API: a block type with its properties (implementations with a facing expose public getFacing). */
package org.bukkit.block.data;

public interface BlockData {
}
