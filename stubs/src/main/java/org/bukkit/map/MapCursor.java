// Stand-in for org.bukkit.map.MapCursor, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.map;

/** A marker on a map; the plug-in only names its types. */
public class MapCursor {
    private MapCursor() {
    }

    public enum Type {
        RED_X
    }
}
