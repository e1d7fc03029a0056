// Stand-in for org.bukkit.event.HandlerList, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** The handlers registered for one event class, kept in priority order. */
public class HandlerList {

    /** One registered handler: the listener it came from, its priority and what it runs. */
    public record Handler(Listener listener, EventPriority priority, boolean ignoreCancelled,
                          Plugin plugin, Executor executor) {

        /** Runs the handler unless the event is cancelled and the handler ignores cancelled events. */
        public void call(Event event) throws Exception {
            if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                return;
            }
            executor.execute(listener, event);
        }
    }

    /** What a handler runs. */
    @FunctionalInterface
    public interface Executor {
        void execute(Listener listener, Event event) throws Exception;
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
    }

    /**
     * A handler registered twice is kept and run twice here; Bukkit throws IllegalStateException
     * instead.
     */
    public synchronized void register(Handler handler) {
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.add(handler);
        // Stable sort: handlers of one priority keep their registration order.
        sorted.sort(Comparator.comparingInt(h -> h.priority().getSlot()));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public List<Handler> handlers() {
        return handlers;
    }
}
