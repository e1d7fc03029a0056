// Stand-in for org.bukkit.FluidCollisionMode, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
