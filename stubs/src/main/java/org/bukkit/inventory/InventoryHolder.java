// Stand-in for org.bukkit.inventory.InventoryHolder, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
