// Stand-in for io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A kind of lifecycle event, e.g. {@link LifecycleEvents#COMMANDS}. */
public interface LifecycleEventType<E extends LifecycleEvent> {
    String name();
}
