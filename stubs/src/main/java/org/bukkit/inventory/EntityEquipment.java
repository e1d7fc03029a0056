// Stand-in for org.bukkit.inventory.EntityEquipment, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

public interface EntityEquipment {
    /** Never null: an empty slot reads as an empty stack. */
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}
