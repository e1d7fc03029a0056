// Stand-in for org.bukkit.entity.ItemDisplay, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display entity rendering one item. */
public interface ItemDisplay extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack item);
}
