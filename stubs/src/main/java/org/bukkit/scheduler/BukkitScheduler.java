// Stand-in for org.bukkit.scheduler.BukkitScheduler, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** The classic main-thread scheduler. */
public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
