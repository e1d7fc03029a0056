// Stand-in for org.bukkit.event.inventory.InventoryEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory window. */
public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(final InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() {
        return transaction;
    }

    /** The window's top inventory. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
