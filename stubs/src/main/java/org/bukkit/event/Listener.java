// Stand-in for org.bukkit.event.Listener, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}
