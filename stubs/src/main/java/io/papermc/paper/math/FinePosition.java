// Stand-in for io.papermc.paper.math.FinePosition, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.math;

import org.bukkit.Location;
import org.bukkit.World;

/** Exact coordinates; equal when the coordinates are. */
public interface FinePosition extends Position {
    double x();

    double y();

    double z();

    default Location toLocation(final World world) {
        return new Location(world, x(), y(), z());
    }

    /** The value type behind {@link Position#fine(double, double, double)}. */
    record Of(double x, double y, double z) implements FinePosition {
    }
}
