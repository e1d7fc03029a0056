// Stand-in for io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** Handles one lifecycle event. */
@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {
    void run(E event);
}
