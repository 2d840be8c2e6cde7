/*
 * Makes a tagged diamond axe that, when a sneaking player right-clicks a container block with it,
 * sells every stack in that container's storage through the plugin market. item() writes a byte
 * tag under the sell_axe key, and use() recognises the tool only by that tag, so the display name
 * and lore play no part in detection.
 */
package com.cyrito.tools;

import com.cyrito.CyritoPlugin;
import com.cyrito.compat.BukkitCompat;
import com.cyrito.compat.ContainerHandle;
import com.cyrito.compat.ItemKey;
import com.cyrito.compat.ItemTags;
import com.cyrito.util.ItemUtil;
import com.cyrito.util.Text;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SellAxe implements Listener {
    private final CyritoPlugin plugin;
    /**
     * Tag key that use() checks; item() is the only code here that sets it.
     */
    private final ItemKey key;

    public SellAxe(CyritoPlugin plugin) {
        this.plugin = plugin;
        this.key = new ItemKey(plugin, "sell_axe");
    }

    public ItemStack item() {
        ItemStack item = ItemUtil.named(Material.DIAMOND_AXE, 1, "&dCrystal Sell Axe", List.of(
                "&7Shift-right-click a chest or barrel.",
                "&7Sells plain contents at the best available price."));
        ItemMeta meta = item.getItemMeta();
        ItemTags.setByte(meta, key, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void use(PlayerInteractEvent event) {
        // Only main-hand right clicks on a block while sneaking qualify, so a plain right click
        // still opens the container normally.
        if (BukkitCompat.offHand(event) || event.getAction() != Action.RIGHT_CLICK_BLOCK || !event.getPlayer().isSneaking()) return;
        ItemStack tool = event.getItem();
        if (tool == null || !tool.hasItemMeta() || !ItemTags.hasByte(tool.getItemMeta(), key)) return;
        ContainerHandle container = ContainerHandle.of(event.getClickedBlock());
        if (container == null || container.isLocked()) return;
        // Shop containers are refused before the block-use and permission checks, so the warning
        // appears even where those checks would have stopped the sale.
        if (plugin.chestShops().isShop(event.getClickedBlock())) {
            event.setCancelled(true);
            plugin.msg(event.getPlayer(), "&cManage this shop's stock through its inventory; the Sell Axe cannot sell shop stock.");
            return;
        }
        if (event.useInteractedBlock() == Event.Result.DENY) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("cyrito.use")) return;
        Inventory inventory = container.getInventory();
        ItemStack[] contents = BukkitCompat.storage(inventory);
        double earned = 0;
        // Each stack's proceeds from market().sell are summed, and the array is then written back
        // so whatever sell did to the stacks reaches the container in one step.
        for (ItemStack stack : contents) earned += plugin.market().sell(player, stack);
        BukkitCompat.storage(inventory, contents);
        // Cancelling after the sale keeps this click from also opening the container.
        event.setCancelled(true);
        plugin.msg(player, earned > 0 ? "&aContainer sale: " + Text.money(earned) : "&7No supported plain items to sell.");
    }
}
