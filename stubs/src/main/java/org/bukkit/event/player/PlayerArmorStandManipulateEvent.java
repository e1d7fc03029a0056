// Stand-in for org.bukkit.event.player.PlayerArmorStandManipulateEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player swaps an item with an armour stand's {@link #getSlot()}; has its own handler list. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack playerItem;
    private final ItemStack armorStandItem;
    private final EquipmentSlot slot;

    public PlayerArmorStandManipulateEvent(final Player who, final ArmorStand clickedEntity, final ItemStack playerItem,
                                           final ItemStack armorStandItem, final EquipmentSlot slot,
                                           final EquipmentSlot hand) {
        super(who, clickedEntity, hand);
        this.playerItem = playerItem;
        this.armorStandItem = armorStandItem;
        this.slot = slot;
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clickedEntity;
    }

    /** What the player gives to the stand. */
    public ItemStack getPlayerItem() {
        return playerItem;
    }

    /** What the stand gives to the player. */
    public ItemStack getArmorStandItem() {
        return armorStandItem;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
