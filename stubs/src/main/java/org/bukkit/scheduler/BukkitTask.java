// Stand-in for org.bukkit.scheduler.BukkitTask, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task of the Bukkit scheduler. */
public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
