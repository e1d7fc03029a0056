// Stand-in for org.bukkit.block.Chest, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

/** A chest block's state. */
public interface Chest extends BlockState, BlockInventoryHolder {
    /** This chest block's own inventory (one half of a double chest). */
    Inventory getBlockInventory();
}
