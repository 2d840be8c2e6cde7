/* Stand-in for the Paper API: anything that can launch a projectile. */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
