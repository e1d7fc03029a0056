// Stand-in server: a world border; not the real Paper server.
package standin.world;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/** A square border; a world's own one (world set) or a per-player one (world null). */
public final class StandInWorldBorder implements WorldBorder {
    /** Vanilla's default side length. */
    public static final double DEFAULT_SIZE = 5.9999968E7;

    private final World world;
    private double centerX;
    private double centerZ;
    private double size = DEFAULT_SIZE;
    private int warningDistance = 5;

    public StandInWorldBorder(final World world) {
        this.world = world;
    }

    @Override
    public synchronized Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public synchronized void setCenter(final Location location) {
        centerX = location.getX();
        centerZ = location.getZ();
    }

    @Override
    public synchronized double getSize() {
        return size;
    }

    @Override
    public synchronized void setSize(final double size) {
        // Out-of-range sizes are clamped to 1 through DEFAULT_SIZE in this stub, unlike Paper,
        // which throws.
        this.size = Math.max(1, Math.min(DEFAULT_SIZE, size));
    }

    public synchronized int getWarningDistance() {
        return warningDistance;
    }

    @Override
    public synchronized void setWarningDistance(final int distance) {
        warningDistance = distance;
    }

    @Override
    public synchronized boolean isInside(final Location location) {
        if (world != null && location.getWorld() != world) return false;
        final double half = size / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
