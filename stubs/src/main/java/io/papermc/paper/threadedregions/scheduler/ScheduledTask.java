// Stand-in for io.papermc.paper.threadedregions.scheduler.ScheduledTask, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to a Folia-style scheduler. */
public interface ScheduledTask {
    Plugin getOwningPlugin();

    /** Stops future runs; a run in progress completes. */
    void cancel();

    boolean isCancelled();
}
