// Stand-in for org.bukkit.entity.ItemFrame, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A frame on a block face showing one item. */
public interface ItemFrame extends Entity {
    ItemStack getItem();

    void setItem(ItemStack item);
}
