/* Stand-in for the Paper API: a player clicks a block or the air. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/*
 * Cancelled means the clicked block is not used (DENY), so a click on air starts out cancelled;
 * setCancelled(true) denies both block and item use, setCancelled(false) lifts a denial to DEFAULT.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useBlock;
    private Result useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        useBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clickedBlock; }

    public EquipmentSlot getHand() { return hand; }

    public Result useInteractedBlock() { return useBlock; }

    public void setUseInteractedBlock(Result result) { useBlock = result; }

    public Result useItemInHand() { return useItem; }

    public boolean isCancelled() { return useBlock == Result.DENY; }

    public void setCancelled(boolean cancel) {
        if (cancel) {
            useBlock = useItem = Result.DENY;
        } else {
            if (useBlock == Result.DENY) useBlock = Result.DEFAULT;
            if (useItem == Result.DENY) useItem = Result.DEFAULT;
        }
    }
}
