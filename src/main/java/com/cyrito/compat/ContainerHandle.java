/*
 * Pairs a container block's state snapshot with the inventory read from that snapshot when the
 * handle is made, so every accessor refers to the same snapshot. Changes to the state reach the
 * world only through update.
 */
package com.cyrito.compat;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Inventory access for a container block's state. */
public final class ContainerHandle {
    private final BlockState state;
    private final Inventory inventory;

    private ContainerHandle(BlockState state, Inventory inventory) {
        this.state = state;
        this.inventory = inventory;
    }

    /**
     * Returns null both for a null block and for a block whose state holds no inventory.
     */
    public static ContainerHandle of(Block block) {
        if (block == null) return null;
        BlockState state = block.getState();
        return state instanceof InventoryHolder holder ? new ContainerHandle(state, holder.getInventory()) : null;
    }

    public BlockState state() {
        return state;
    }

    public World getWorld() {
        return state.getWorld();
    }

    public Location getLocation() {
        return state.getLocation();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isLocked() {
        // False when the state's class has no isLocked method.
        return BukkitCompat.method(state.getClass(), "isLocked") && (boolean) BukkitCompat.call(state, "isLocked");
    }

    public boolean update(boolean force, boolean applyPhysics) {
        return state.update(force, applyPhysics);
    }

    public boolean singleShopContainer() {
        String name = state.getType().name();
        // Barrels, or chests whose inventory is a single 27-slot chest.
        if (name.equals("BARREL")) return true;
        // A double chest exposes 54 slots, so only single chests qualify.
        return (name.equals("CHEST") || name.equals("TRAPPED_CHEST")) && inventory.getSize() == 27;
    }
}
