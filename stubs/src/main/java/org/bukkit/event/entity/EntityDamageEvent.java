/* Stand-in for the Paper API: an entity is about to take damage. */
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageSource source;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageSource source, double damage) {
        super(damagee);
        this.source = source;
        this.damage = damage;
    }

    public DamageSource getDamageSource() { return source; }

    /**
     * Always the amount given to the constructor; this stub has no setter, while Paper lets
     * handlers change damage with setDamage.
     */
    public double getDamage() { return damage; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
