// Stand-in for org.bukkit.OfflinePlayer, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import org.bukkit.entity.Player;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();
}
