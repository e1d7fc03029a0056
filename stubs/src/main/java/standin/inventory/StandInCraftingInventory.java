// Stand-in server: a crafting grid; not the real Paper server.
package standin.inventory;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/** A crafting grid: slot 0 result, slots 1.. the matrix (4 for a player's grid, 9 for a table). */
public final class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    private Recipe recipe;

    public StandInCraftingInventory(InventoryType type, int size, InventoryHolder holder) {
        super(type, size, holder);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(slots, 1, slots.length);
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack result) {
        setItem(0, result);
    }

    @Override
    public Recipe getRecipe() {
        return recipe;
    }

    /** Sets the recipe the grid is said to match. */
    public void setRecipe(Recipe value) {
        recipe = value;
    }
}
