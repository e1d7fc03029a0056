// Stand-in for io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event kinds. */
public final class LifecycleEvents {

    /** Fired after plug-ins are enabled; its registrar registers Brigadier commands. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = () -> "commands";

    private LifecycleEvents() {
    }
}
