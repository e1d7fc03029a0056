// Stand-in for org.bukkit.entity.Entity, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Anything in a world that is not a block. */
public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    /** Moves the entity; the stand-in completes at once with whether it moved. */
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);

    void setRotation(float yaw, float pitch);

    void setVelocity(Vector velocity);

    boolean isOnGround();

    boolean isInWater();

    float getFallDistance();

    void setFallDistance(float distance);

    int getFireTicks();

    void setFireTicks(int ticks);

    void setInvulnerable(boolean flag);

    /** A non-persistent entity is dropped when its chunk unloads. */
    void setPersistent(boolean persistent);

    PersistentDataContainer getPersistentDataContainer();

    /** The players that can see this entity (the stand-in: online players in the same world, not itself). */
    Set<Player> getTrackedBy();

    EntityScheduler getScheduler();

    /** Removes the entity from the world for good. */
    void remove();

    /** Alive and in a loaded chunk of its world. */
    boolean isValid();

    boolean isDead();
}
