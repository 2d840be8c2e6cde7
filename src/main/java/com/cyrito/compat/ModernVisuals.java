/*
 * Places a glowing block-display preview in the empty block a player is aiming at, and only that
 * player can see it. previewLocation picks the spot by ray tracing, and preview spawns the entity
 * there. A caller passes the first method's non-null result to the second.
 */
package com.cyrito.compat;

import com.cyrito.CyritoPlugin;
import com.cyrito.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/** Display-entity preview effects. */
public final class ModernVisuals {
    private ModernVisuals() {}

    /**
     * Traces up to maxDistance blocks along the player's view and steps one block out through the
     * struck face, so the result is the space in front of the targeted block. It returns null when
     * nothing is hit or when that space is not air.
     */
    public static Location previewLocation(Player player, int maxDistance) {
        RayTraceResult hit = player.rayTraceBlocks(maxDistance);
        if (hit == null || hit.getHitBlock() == null) return null;
        BlockFace face = hit.getHitBlockFace();
        Block preview = face == null ? hit.getHitBlock() : hit.getHitBlock().getRelative(face);
        return preview.getType().isAir() ? preview.getLocation() : null;
    }

    public static Entity preview(CyritoPlugin plugin, Player owner, Location location,
                                 Material icon, String name) {
        // Every setting is applied in the spawn callback, before the entity enters the world. The
        // entity is non-persistent, hidden from everyone not shown it, and its name is set but hidden.
        BlockDisplay display = location.getWorld().spawn(location, BlockDisplay.class, spawned -> {
            spawned.setBlock(Bukkit.createBlockData(icon));
            spawned.setGlowing(true);
            spawned.setGlowColorOverride(Color.AQUA);
            spawned.setBillboard(Display.Billboard.FIXED);
            spawned.setViewRange(16.0f);
            spawned.setPersistent(false);
            spawned.setVisibleByDefault(false);
            spawned.setCustomName(Text.color("&bPreview: " + name + " Crate"));
            spawned.setCustomNameVisible(false);
        });
        // Only the owner sees the preview.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(owner)) {
                // Hiding is handed to plugin.platform().playerNow for each other online player
                // rather than called directly here.
                plugin.platform().playerNow(online, () -> online.hideEntity(plugin, display));
            }
        }
        owner.showEntity(plugin, display);
        return display;
    }
}
