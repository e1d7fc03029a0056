// Stand-in for org.bukkit.WorldBorder, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

/** A square border around a centre. */
public interface WorldBorder {
    Location getCenter();

    void setCenter(Location location);

    /** The side length of the square. */
    double getSize();

    void setSize(double size);

    void setWarningDistance(int distance);

    /** Whether the location's x/z lie inside the square (and, for a world's border, in its world). */
    boolean isInside(Location location);
}
