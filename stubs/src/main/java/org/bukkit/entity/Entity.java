/* Stand-in for the Paper API: any entity in a world. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Declares only a subset of Paper's Entity methods: identity, location, removal, display flags,
 * teleports and the per-entity scheduler.
 */
public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    boolean isDead();
    void remove();
    void setCustomNameVisible(boolean visible);
    void setGlowing(boolean glowing);
    void setPersistent(boolean persistent);
    void setVisibleByDefault(boolean visible);
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    EntityScheduler getScheduler();
}
