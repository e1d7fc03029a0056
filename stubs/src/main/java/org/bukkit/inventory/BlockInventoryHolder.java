// Stand-in for org.bukkit.inventory.BlockInventoryHolder, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

/** A block (chest, barrel, hopper...) holding an inventory. */
public interface BlockInventoryHolder extends InventoryHolder {
}
