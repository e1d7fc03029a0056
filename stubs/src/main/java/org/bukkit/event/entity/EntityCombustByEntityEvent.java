// Stand-in for org.bukkit.event.entity.EntityCombustByEntityEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Set on fire by an entity (lightning, a burning arrow); fired through EntityCombustEvent's handler list. */
public class EntityCombustByEntityEvent extends EntityCombustEvent {
    private final Entity combuster;

    public EntityCombustByEntityEvent(final Entity combuster, final Entity combustee, final float duration) {
        super(combustee, duration);
        this.combuster = combuster;
    }

    public Entity getCombuster() {
        return combuster;
    }
}
