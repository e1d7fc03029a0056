// Stand-in for org.bukkit.event.entity.EntityCombustByBlockEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Set on fire by a block (lava, fire, campfire); fired through EntityCombustEvent's handler list. */
public class EntityCombustByBlockEvent extends EntityCombustEvent {
    private final Block combuster;

    public EntityCombustByBlockEvent(final Block combuster, final Entity combustee, final float duration) {
        super(combustee, duration);
        this.combuster = combuster;
    }

    /** The block that set the fire; may be null. */
    public Block getCombuster() {
        return combuster;
    }
}
