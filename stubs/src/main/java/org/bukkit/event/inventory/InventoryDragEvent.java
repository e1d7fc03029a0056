// Stand-in for org.bukkit.event.inventory.InventoryDragEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags the cursor stack over several slots; {@link #getNewItems()} maps raw slot to new content. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> slots;

    /** {@code right} (one item per slot) is taken for the constructor's shape only. */
    public InventoryDragEvent(final InventoryView what, final ItemStack newCursor, final ItemStack oldCursor,
                              final boolean right, final Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.slots = slots;
    }

    /** The cursor after the drag. */
    public ItemStack getCursor() {
        return newCursor;
    }

    /** The cursor before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public Map<Integer, ItemStack> getNewItems() {
        return slots;
    }

    public Set<Integer> getRawSlots() {
        return slots.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
