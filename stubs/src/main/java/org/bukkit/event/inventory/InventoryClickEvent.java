// Stand-in for org.bukkit.event.inventory.InventoryClickEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click in an inventory window, before it is applied. {@code rawSlot} numbers the top inventory's
 * slots first, then the bottom's; -999 is outside the window.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SlotType slotType;
    /**
     * Only the raw slot is kept; Bukkit also offers getSlot, the index within the clicked
     * inventory.
     */
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(final InventoryView view, final SlotType type, final int slot, final ClickType click,
                               final InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    /** {@code key} is the hotbar slot (0-8) of a NUMBER_KEY click. */
    public InventoryClickEvent(final InventoryView view, final SlotType type, final int slot, final ClickType click,
                               final InventoryAction action, final int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    /** What the player holds on the cursor. */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    /** What is in the clicked slot; null outside the window. */
    public ItemStack getCurrentItem() {
        return slotType == SlotType.OUTSIDE ? null : getView().getItem(rawSlot);
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The hotbar slot of a NUMBER_KEY click, else -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
