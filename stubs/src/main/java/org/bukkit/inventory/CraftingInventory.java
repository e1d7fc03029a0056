// Stand-in for org.bukkit.inventory.CraftingInventory, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

/** A crafting grid: slot 0 is the result, the matrix follows. */
public interface CraftingInventory extends Inventory {
    /** The grid slots, null where empty. */
    ItemStack[] getMatrix();

    ItemStack getResult();

    void setResult(ItemStack result);

    /** The recipe the grid matches, or null. */
    Recipe getRecipe();
}
