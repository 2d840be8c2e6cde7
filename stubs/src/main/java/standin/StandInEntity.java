/* Stand-in for the Paper server: what the stand-in's non-player entities share (no AI, no physics). */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StandInDataContainer;

public abstract class StandInEntity implements Entity {
    private static long next;
    private final StandInServer server;
    /**
     * Ids count up under a fixed high half, unlike Paper's random UUIDs.
     */
    private final UUID id = new UUID(0x5374616e64496eL, ++next);
    private final StandInDataContainer data = new StandInDataContainer();
    private Location location;
    private String customName;
    private boolean dead, nameVisible, glowing, persistent = true, visibleByDefault = true;

    StandInEntity(StandInServer server, StandInWorld world, Location location) {
        this.server = server;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    abstract String kind();

    @Override public UUID getUniqueId() { return id; }
    @Override public StandInWorld getWorld() { return (StandInWorld) location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean isDead() { return dead; }

    @Override public void remove() {
        dead = true;
        getWorld().entities().remove(this);
    }

    @Override public void setCustomName(String name) { customName = name; }
    public String getCustomName() { return customName; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public boolean isCustomNameVisible() { return nameVisible; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isGlowing() { return glowing; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isPersistent() { return persistent; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public boolean teleport(Location to) {
        if (dead || !(to.getWorld() instanceof StandInWorld world)) return false;
        getWorld().entities().remove(this);
        location = to.clone();
        world.entities().add(this);
        return true;
    }

    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) { return teleport(to); }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override public EntityScheduler getScheduler() { return server.entityScheduler(() -> !dead); }
    @Override public String getName() { return customName != null ? StandInText.plain(customName) : kind(); }
    @Override public void sendMessage(String message) {}
    /**
     * Always false here; on Paper, permissions that default to true for non-ops still answer true.
     */
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isOp() { return false; }

    @Override public String toString() {
        return kind() + " at " + getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }
}
