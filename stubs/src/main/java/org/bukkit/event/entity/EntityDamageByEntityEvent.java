/* Stand-in for the Paper API: an entity is damaged by another entity (a projectile counts as the damager). */
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageSource source, double damage) {
        super(damagee, source, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
