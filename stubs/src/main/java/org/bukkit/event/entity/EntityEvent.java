// Stand-in for org.bukkit.event.entity.EntityEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about one entity; subclasses narrow {@link #getEntity()}. */
public abstract class EntityEvent extends Event {
    protected Entity entity;

    public EntityEvent(final Entity what) {
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }
}
