/* Stand-in for the Paper API: a damage source; for a projectile the causing entity is its shooter. */
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public class StandInDamageSource implements DamageSource {
    private final Entity causingEntity;

    public StandInDamageSource(Entity causingEntity) { this.causingEntity = causingEntity; }

    public Entity getCausingEntity() { return causingEntity; }
}
