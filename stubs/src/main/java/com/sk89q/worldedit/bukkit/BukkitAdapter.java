// Stand-in for com.sk89q.worldedit.bukkit.BukkitAdapter, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

/** Converts Bukkit values to WorldEdit's. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static Location adapt(final org.bukkit.Location location) {
        // Keeps only the world's name and x/y/z; WorldEdit's adapt keeps the world itself, yaw and
        // pitch.
        return new Location(location.getWorld() == null ? null : location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ());
    }
}
