// Stand-in for org.bukkit.event.player.PlayerEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about one player. */
public abstract class PlayerEvent extends Event {
    protected Player player;

    public PlayerEvent(final Player who) {
        this.player = who;
    }

    public PlayerEvent(final Player who, final boolean async) {
        super(async);
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
