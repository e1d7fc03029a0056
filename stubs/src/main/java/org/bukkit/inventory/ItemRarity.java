// Stand-in for org.bukkit.inventory.ItemRarity, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

public enum ItemRarity {
    COMMON, UNCOMMON, RARE, EPIC
}
