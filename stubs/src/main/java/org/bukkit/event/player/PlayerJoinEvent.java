// Stand-in for org.bukkit.event.player.PlayerJoinEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Final here; Paper lets listeners replace the join message.
     */
    private final Component joinMessage;

    public PlayerJoinEvent(final Player playerJoined, final Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    /** The message broadcast for the join; null for none. */
    public Component joinMessage() {
        return joinMessage;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
