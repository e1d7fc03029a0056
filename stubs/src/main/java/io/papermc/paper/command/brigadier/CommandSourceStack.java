// Stand-in for io.papermc.paper.command.brigadier.CommandSourceStack, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who runs a command, as whom, and where. */
public interface CommandSourceStack {
    Location getLocation();

    CommandSender getSender();

    /** The entity the command runs as (the player for a player's command); null for the console. */
    Entity getExecutor();
}
