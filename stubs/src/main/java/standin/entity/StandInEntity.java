// Stand-in server: the common part of every entity; not the real Paper server.
package standin.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;
import standin.StandInServer;
import standin.persistence.StandInDataContainer;
import standin.world.StandInChunk;
import standin.world.StandInWorld;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An entity at a location with the flags every entity has. No physics: velocity is only kept,
 * and the entity stays where it was put. Valid while not removed and its chunk is loaded.
 */
public abstract class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final StandInServer server;
    private final UUID uniqueId;
    private final int entityId = IDS.incrementAndGet();
    private final EntityType type;
    private final StandInDataContainer data = new StandInDataContainer();
    protected volatile StandInWorld world;
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile float fallDistance;
    private volatile int fireTicks;
    private volatile boolean invulnerable;
    private volatile boolean persistent = true;
    protected volatile boolean removed;
    private volatile int ticksLived;

    protected StandInEntity(final StandInServer server, final UUID uniqueId, final EntityType type, final Location at) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.type = type;
        this.world = (StandInWorld) at.getWorld();
        this.location = at.clone();
    }

    protected StandInEntity(final EntityType type, final Location at) {
        this(((StandInWorld) at.getWorld()).server(), UUID.randomUUID(), type, at);
    }

    /** Width and height of the entity's box, for ray traces. */
    public double width() {
        return switch (type) {
            case PLAYER, MANNEQUIN, ZOMBIE -> 0.6;
            case ITEM, SNOWBALL -> 0.25;
            case ARMOR_STAND, ARROW -> 0.5;
            case ALLAY -> 0.35;
            case ITEM_FRAME -> 0.75;
            case ENDER_DRAGON -> 16;
            case WITHER -> 0.9;
            case ELDER_GUARDIAN -> 2;
            case LIGHTNING_BOLT, ITEM_DISPLAY -> 0;
        };
    }

    public double height() {
        return switch (type) {
            case PLAYER, MANNEQUIN -> 1.8;
            case ZOMBIE -> 1.95;
            case ITEM, SNOWBALL -> 0.25;
            case ARMOR_STAND -> 1.975;
            case ARROW -> 0.5;
            case ALLAY -> 0.6;
            case ITEM_FRAME -> 0.75;
            case ENDER_DRAGON -> 8;
            case WITHER -> 3.5;
            case ELDER_GUARDIAN -> 2;
            case LIGHTNING_BOLT, ITEM_DISPLAY -> 0;
        };
    }

    /** One tick of upkeep, run by the world for entities in loaded chunks. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    /** Moves the entity without events, into another world when the location's differs. */
    protected void moveTo(final Location to) {
        final StandInWorld target = (StandInWorld) to.getWorld();
        if (target != world) {
            world.removeEntity(this);
            world = target;
            location = to.clone();
            target.addEntity(this);
        } else {
            location = to.clone();
            world.getChunkAt(to);
        }
    }

    /** Removes the entity for good and fires EntityRemoveEvent with the cause. */
    public void remove(final EntityRemoveEvent.Cause cause) {
        if (removed) return;
        removed = true;
        world.removeEntity(this);
        server.pluginManager().callEvent(new EntityRemoveEvent(this, cause));
    }

    /** Marks an entity that never entered the world (a cancelled spawn) as gone, without an event. */
    public void discard() {
        removed = true;
    }

    public StandInServer server() {
        return server;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    public StandInChunk getChunk() {
        return world.getChunkAt(location);
    }

    /** Moves the entity; players override this to fire PlayerTeleportEvent. */
    public boolean teleport(final Location location, final PlayerTeleportEvent.TeleportCause cause) {
        if (removed) return false;
        moveTo(location);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(final Location location, final PlayerTeleportEvent.TeleportCause cause) {
        // The future is already complete when it is returned, unlike Paper, where it may complete
        // later, after the target chunks have loaded.
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    @Override
    public void setRotation(final float yaw, final float pitch) {
        final Location at = location.clone();
        at.setYaw(yaw);
        at.setPitch(pitch);
        location = at;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(final Vector velocity) {
        this.velocity = velocity.clone();
    }

    /** Standing exactly on top of a solid block. */
    @Override
    public boolean isOnGround() {
        // This is worked out from position alone: it is true only when Y is a whole number and the
        // block below is solid, so Y 64.5 on top of a bottom slab reads false here. Paper instead
        // reports the ground flag set by the entity's last movement.
        final Location at = location;
        return at.getY() == Math.floor(at.getY())
                && world.dataAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getMaterial().isSolid();
    }

    @Override
    public boolean isInWater() {
        // Only the block at the feet counts, and only water or a bubble column, so a waterlogged
        // block reads as dry here, unlike Paper, which tests the fluid around the entity's box.
        final Material feet = world.dataAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()).getMaterial();
        return feet == Material.WATER || feet == Material.BUBBLE_COLUMN;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(final float distance) {
        fallDistance = distance;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(final int ticks) {
        fireTicks = ticks;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(final boolean flag) {
        invulnerable = flag;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Set<Player> getTrackedBy() {
        // Every player in the same world except this entity is listed, with no range limit, unlike
        // Paper, where only players within tracking range are listed.
        final Set<Player> viewers = new HashSet<>(world.getPlayers());
        viewers.remove(this);
        return viewers;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.schedulers().entity(this);
    }

    @Override
    public void remove() {
        remove(EntityRemoveEvent.Cause.PLUGIN);
    }

    @Override
    public boolean isValid() {
        return !removed && !isDead() && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    /** The type's name ("Armor Stand"). */
    @Override
    public String getName() {
        final StringBuilder name = new StringBuilder();
        for (final String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public Component name() {
        return Component.text(getName());
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Every node is denied, even one whose default is true, unlike Bukkit, where an entity's
        // permission check still answers from the permission defaults.
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(final boolean value) {
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Entity e && e.getUniqueId().equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "," + uniqueId + "}";
    }
}
