// Stand-in for org.bukkit.event.inventory.PrepareItemCraftEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** The crafting grid changed; handlers may clear the result through {@link #getInventory()}. */
public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingInventory matrix;
    private final boolean repair;

    public PrepareItemCraftEvent(final CraftingInventory what, final InventoryView view, final boolean isRepair) {
        super(view);
        this.matrix = what;
        this.repair = isRepair;
    }

    @Override
    public CraftingInventory getInventory() {
        return matrix;
    }

    /** The recipe the grid matches, or null. */
    public Recipe getRecipe() {
        return matrix.getRecipe();
    }

    public boolean isRepair() {
        return repair;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
