/* Stand-in for the Paper API: a living entity with potion effects and line of sight. */
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Damageable, ProjectileSource {
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Block getTargetBlock(Set<Material> transparent, int maxDistance);
    Block getTargetBlockExact(int maxDistance);
    RayTraceResult rayTraceBlocks(double maxDistance);
}
