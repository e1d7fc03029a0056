// Stand-in for org.bukkit.event.player.PlayerResourcePackStatusEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** The client reports how it got on with the resource pack {@link #getID()}. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(final Player who, final UUID packId, final Status status) {
        super(who);
        this.id = packId;
        this.status = status;
    }

    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
    }
}
