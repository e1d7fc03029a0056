// Stand-in for org.bukkit.event.block.Action, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
