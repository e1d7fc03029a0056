// Stand-in for com.sk89q.worldedit.util.Location, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldedit.util;

/** A position in a world (by name), as WorldGuard queries take it. */
public final class Location {

    private final String world;
    private final double x;
    private final double y;
    private final double z;

    public Location(final String world, final double x, final double y, final double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorldName() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
