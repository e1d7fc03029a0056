// Stand-in for org.bukkit.inventory.Inventory, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** Numbered slots of item stacks; an empty slot reads as null. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    /** Stores a copy; null or an empty stack clears the slot. */
    void setItem(int slot, ItemStack item);

    /** Every slot, null where empty. */
    ItemStack[] getContents();

    /** Adds to similar stacks first, then to empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The first empty slot, or -1. */
    int firstEmpty();

    InventoryHolder getHolder();

    /** Where the holder (block or entity) is; null for virtual inventories. */
    Location getLocation();

    InventoryType getType();
}
