/* Stand-in for the Paper API: an entity with health. */
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getMaxHealth();
    void setHealth(double health);
}
