// Stand-in for org.bukkit.HeightMap, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

/** Which blocks count when finding the highest block of a column. */
public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE
}
