// Stand-in for io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event handing out a registrar (e.g. Commands). */
public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}
