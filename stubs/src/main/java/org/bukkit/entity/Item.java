// Stand-in for org.bukkit.entity.Item, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
