// Stand-in for org.bukkit.scoreboard.DisplaySlot, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
