// Stand-in for io.papermc.paper.threadedregions.scheduler.EntityScheduler, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks that follow an entity. When the entity is gone (not valid) by the time a task is due,
 * {@code retired} runs instead (if not null) and the task is dropped.
 */
public interface EntityScheduler {
    /** Null when the entity is already gone; then neither callback runs. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
