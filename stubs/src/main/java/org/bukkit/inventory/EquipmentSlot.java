// Stand-in for org.bukkit.inventory.EquipmentSlot, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
}
