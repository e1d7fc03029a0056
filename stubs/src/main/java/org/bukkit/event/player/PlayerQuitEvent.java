// Stand-in for org.bukkit.event.player.PlayerQuitEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Final here; Paper lets listeners replace the quit message.
     */
    private final Component quitMessage;

    public PlayerQuitEvent(final Player who, final Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    /** The message broadcast for the quit; null for none. */
    public Component quitMessage() {
        return quitMessage;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
