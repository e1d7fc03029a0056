// Stand-in for org.bukkit.GameMode, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
