// Stand-in for org.bukkit.event.player.PlayerInteractAtEntityEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

/** A player right-clicks a point on an entity; has its own handler list. */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Vector position;

    public PlayerInteractAtEntityEvent(final Player who, final Entity clickedEntity, final Vector position) {
        this(who, clickedEntity, position, EquipmentSlot.HAND);
    }

    public PlayerInteractAtEntityEvent(final Player who, final Entity clickedEntity, final Vector position,
                                       final EquipmentSlot hand) {
        super(who, clickedEntity, hand);
        this.position = position;
    }

    /** Where on the entity the click landed, relative to the entity's position. */
    public Vector getClickedPosition() {
        return position;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
