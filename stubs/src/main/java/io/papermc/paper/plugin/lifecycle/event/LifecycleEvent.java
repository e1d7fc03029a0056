// Stand-in for io.papermc.paper.plugin.lifecycle.event.LifecycleEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.lifecycle.event;

/** An event of the server's life, fired to handlers registered with a {@link LifecycleEventManager}. */
public interface LifecycleEvent {
}
