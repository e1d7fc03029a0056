// Stand-in for org.bukkit.event.Cancellable, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
