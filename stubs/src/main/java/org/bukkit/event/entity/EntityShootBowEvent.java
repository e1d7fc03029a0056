// Stand-in for org.bukkit.event.entity.EntityShootBowEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A living entity shoots a bow or crossbow. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack bow;
    /**
     * Final and never reset here; Bukkit also has setProjectile, which lets a handler swap the
     * launched entity.
     */
    private final Entity projectile;
    private boolean cancelled;

    /** The consumable, hand, force and consume flag are taken for the constructor's shape only. */
    public EntityShootBowEvent(final LivingEntity shooter, final ItemStack bow, final ItemStack consumable,
                               final Entity projectile, final EquipmentSlot hand, final float force,
                               final boolean consumeItem) {
        super(shooter);
        this.bow = bow;
        this.projectile = projectile;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public ItemStack getBow() {
        return bow;
    }

    public Entity getProjectile() {
        return projectile;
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
