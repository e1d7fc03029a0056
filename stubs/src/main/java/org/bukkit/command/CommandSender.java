// Stand-in for org.bukkit.command.CommandSender, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Who runs a command: the console, a player or another entity; an Adventure audience. */
public interface CommandSender extends Audience {
    String getName();

    /** The name as a component (an entity's custom name when it has one). */
    Component name();

    boolean hasPermission(String permission);

    boolean isOp();

    void setOp(boolean value);
}
