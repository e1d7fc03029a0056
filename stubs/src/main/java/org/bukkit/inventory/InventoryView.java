// Stand-in for org.bukkit.inventory.InventoryView, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory above the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The item on the player's cursor. */
    ItemStack getCursor();

    /** The item at a raw slot: top slots first, then the bottom inventory's. */
    ItemStack getItem(int rawSlot);
}
