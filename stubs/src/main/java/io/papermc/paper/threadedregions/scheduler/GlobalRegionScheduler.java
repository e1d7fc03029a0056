// Stand-in for io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks of the global region (the main thread on Paper); run inside server ticks. */
public interface GlobalRegionScheduler {
    /** Runs on the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    /** {@code delayTicks} must be at least 1. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    /** Delay and period in ticks, each at least 1. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
