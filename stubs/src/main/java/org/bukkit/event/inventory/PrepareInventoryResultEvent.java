// Stand-in for org.bukkit.event.inventory.PrepareInventoryResultEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A work block (anvil, grindstone, smithing table) works out its result; the firer shows {@link #getResult()}. */
public abstract class PrepareInventoryResultEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareInventoryResultEvent(final InventoryView inventory, final ItemStack result) {
        super(inventory);
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    /** null clears the result slot. */
    public void setResult(final ItemStack result) {
        this.result = result;
    }
}
