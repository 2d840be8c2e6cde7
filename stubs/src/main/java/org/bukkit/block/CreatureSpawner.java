/* Stand-in for the Paper API: the state of a mob spawner block. */
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    void setSpawnedType(EntityType type);
    void setDelay(int delay);
    void setMinSpawnDelay(int delay);
    void setMaxSpawnDelay(int delay);
    void setSpawnCount(int count);
    void setRequiredPlayerRange(int range);
}
