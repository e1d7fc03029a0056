// Stand-in for org.bukkit.plugin.PluginManager, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Plug-ins and event dispatch. */
public interface PluginManager {
    /** Registers the listener's {@code @EventHandler} methods (public ones, inherited too, and its own). */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Runs the event's handlers in priority order; a handler's exception is logged, not thrown. */
    void callEvent(Event event);

    /** The plug-in with this name, enabled or not; null when none is loaded. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    /** Runs onDisable, cancels the plug-in's tasks and drops its handlers and services. */
    void disablePlugin(Plugin plugin);
}
