// Stand-in for org.bukkit.event.inventory.InventoryCreativeEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A creative-mode player puts {@link #getCursor()} into a slot; has its own handler list. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack item;

    public InventoryCreativeEvent(final InventoryView what, final SlotType type, final int slot, final ItemStack newItem) {
        super(what, type, slot, ClickType.CREATIVE, InventoryAction.PLACE_ALL);
        this.item = newItem;
    }

    @Override
    public ItemStack getCursor() {
        return item;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
