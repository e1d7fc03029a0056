// Stand-in for org.bukkit.plugin.EventExecutor, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Runs one registered handler; may be given subclasses of the registered event class. */
@FunctionalInterface
public interface EventExecutor {
    /**
     * Bukkit's execute declares throws EventException; this one declares no checked exception.
     */
    void execute(Listener listener, Event event);
}
