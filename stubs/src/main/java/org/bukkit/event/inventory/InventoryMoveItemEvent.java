// Stand-in for org.bukkit.event.inventory.InventoryMoveItemEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A hopper, dropper or the like moves a stack from one inventory to another. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;
    private final boolean sourceInitiated;
    private boolean cancelled;

    /**
     * A null item stack is accepted here, unlike Bukkit, which rejects it in the constructor.
     */
    public InventoryMoveItemEvent(final Inventory sourceInventory, final ItemStack itemStack,
                                  final Inventory destinationInventory, final boolean didSourceInitiate) {
        this.source = sourceInventory;
        this.item = itemStack;
        this.destination = destinationInventory;
        this.sourceInitiated = didSourceInitiate;
    }

    public Inventory getSource() {
        return source;
    }

    /**
     * This returns the stored stack itself, unlike Bukkit, which returns a copy.
     */
    public ItemStack getItem() {
        return item;
    }

    public Inventory getDestination() {
        return destination;
    }

    public Inventory getInitiator() {
        return sourceInitiated ? source : destination;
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
