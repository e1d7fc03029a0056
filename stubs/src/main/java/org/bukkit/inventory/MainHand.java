// Stand-in for org.bukkit.inventory.MainHand, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory;

public enum MainHand {
    LEFT, RIGHT
}
