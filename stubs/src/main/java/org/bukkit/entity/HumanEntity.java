// Stand-in for org.bukkit.entity.HumanEntity, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;

/** A player-shaped entity with an inventory. */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    /** The open view; the player's own crafting view when nothing else is open. */
    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    GameMode getGameMode();

    MainHand getMainHand();

    int getFoodLevel();

    void setFoodLevel(int level);

    boolean discoverRecipe(NamespacedKey recipe);
}
