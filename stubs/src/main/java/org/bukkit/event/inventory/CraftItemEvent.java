// Stand-in for org.bukkit.event.inventory.CraftItemEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** A click that takes a crafting result; has its own handler list. */
public class CraftItemEvent extends InventoryClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;

    public CraftItemEvent(final Recipe recipe, final InventoryView what, final SlotType type, final int slot,
                          final ClickType click, final InventoryAction action) {
        this(recipe, what, type, slot, click, action, -1);
    }

    public CraftItemEvent(final Recipe recipe, final InventoryView what, final SlotType type, final int slot,
                          final ClickType click, final InventoryAction action, final int key) {
        super(what, type, slot, click, action, key);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
