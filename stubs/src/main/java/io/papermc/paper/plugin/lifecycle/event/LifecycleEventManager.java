// Stand-in for io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Where an owner (a plug-in) registers handlers for lifecycle events. */
public interface LifecycleEventManager<O> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> eventType,
                                                         LifecycleEventHandler<? super E> handler);
}
