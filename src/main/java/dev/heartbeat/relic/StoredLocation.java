package dev.heartbeat.relic;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * A position saved by world name, so it outlives the world object and can be stored.
 *
 * @param world the world's name
 */
public record StoredLocation(String world, double x, double y, double z) {

    /** The location's world must be set. */
    public static StoredLocation of(Location location) {
        // A location with a null world fails here with a NullPointerException.
        return new StoredLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    /** The live location, or null when the world isn't loaded. */
    public Location toLocation(Server server) {
        World loaded = server.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z);
    }

    public int blockX() {
        // Floor rather than a cast, so x = -0.5 is block -1 where (int) would give 0.
        return (int) Math.floor(x);
    }

    public int blockY() {
        return (int) Math.floor(y);
    }

    public int blockZ() {
        return (int) Math.floor(z);
    }

    public int chunkX() {
        // The arithmetic shift floors too, so block -1 is chunk -1 and block 17 is chunk 1.
        return blockX() >> 4;
    }

    public int chunkZ() {
        return blockZ() >> 4;
    }

    /** Squared 3-D distance; positive infinity between different worlds. */
    public double distanceSquared(StoredLocation other) {
        // Worlds are compared by name, so two saved copies of one world match.
        if (!world.equals(other.world)) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
