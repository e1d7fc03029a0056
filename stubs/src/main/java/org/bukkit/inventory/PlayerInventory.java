// Stand-in for org.bukkit.inventory.PlayerInventory, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

/** Slots 0-8 hotbar, 9-35 main, 36-39 boots/leggings/chestplate/helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** Never null: an empty slot reads as an empty stack. */
    ItemStack getItem(EquipmentSlot slot);

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();
}
