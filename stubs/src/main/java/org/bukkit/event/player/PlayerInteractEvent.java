// Stand-in for org.bukkit.event.player.PlayerInteractEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicks a block or the air. Two results: using the clicked block and using the item in
 * hand. The event counts as cancelled while the block use is denied, which is how a click on air
 * arrives; cancelling denies both.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace clickedFace;
    private final EquipmentSlot hand;
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public PlayerInteractEvent(final Player who, final Action action, final ItemStack item, final Block clickedBlock,
                               final BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent(final Player who, final Action action, final ItemStack item, final Block clickedBlock,
                               final BlockFace clickedFace, final EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.clickedFace = clickedFace;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    /** The item used, or null for an empty hand. */
    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public BlockFace getBlockFace() {
        return clickedFace;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Event.Result useInteractedBlock() {
        return useClickedBlock;
    }

    public void setUseInteractedBlock(final Event.Result result) {
        this.useClickedBlock = result;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(final Event.Result result) {
        this.useItemInHand = result;
    }

    @Override
    public boolean isCancelled() {
        return useClickedBlock == Event.Result.DENY;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        useClickedBlock = cancel ? Event.Result.DENY
            : useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock;
        useItemInHand = cancel ? Event.Result.DENY
            : useItemInHand == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
