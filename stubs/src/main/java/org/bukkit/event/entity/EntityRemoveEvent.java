// Stand-in for org.bukkit.event.entity.EntityRemoveEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/** An entity leaves the world, for good or by unloading; not cancellable. */
public class EntityRemoveEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Cause cause;

    public EntityRemoveEvent(final Entity what, final Cause cause) {
        super(what);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Cause {
        DEATH, DESPAWN, DROP, ENTER_BLOCK, EXPLODE, HIT, MERGE, OUT_OF_WORLD, PICKUP, PLAYER_QUIT, PLUGIN,
        TRANSFORMATION, UNLOAD, DISCARD, CHANGED_DIMENSION
    }
}
