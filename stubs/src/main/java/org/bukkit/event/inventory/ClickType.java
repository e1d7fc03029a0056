// Stand-in for org.bukkit.event.inventory.ClickType, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.inventory;

/** The mouse button or key a player used in an inventory window. */
public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, WINDOW_BORDER_LEFT, WINDOW_BORDER_RIGHT, MIDDLE, NUMBER_KEY,
    DOUBLE_CLICK, DROP, CONTROL_DROP, CREATIVE, SWAP_OFFHAND, UNKNOWN
}
