// Stand-in for org.bukkit.block.DoubleChest, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's joined inventory; the stand-in world never joins chests itself. */
public class DoubleChest implements InventoryHolder {
    private final Location location;
    private final Inventory inventory;

    public DoubleChest(final Location location, final Inventory inventory) {
        this.location = location;
        this.inventory = inventory;
    }

    /** The point between the two halves. */
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
