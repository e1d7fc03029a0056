// Stand-in for org.bukkit.event.entity.EntityCombustEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity catches fire for {@link #getDuration()} seconds. The ...By... subclasses share this handler list. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private float duration;
    private boolean cancelled;

    public EntityCombustEvent(final Entity combustee, final float duration) {
        super(combustee);
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(final float duration) {
        this.duration = duration;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
