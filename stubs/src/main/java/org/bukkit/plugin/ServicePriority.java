// Stand-in for org.bukkit.plugin.ServicePriority, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

/** Which provider of a service wins: the highest. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
