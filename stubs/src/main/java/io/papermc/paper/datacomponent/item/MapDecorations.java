// Stand-in for io.papermc.paper.datacomponent.item.MapDecorations, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.datacomponent.item;

import java.util.Map;
import org.bukkit.map.MapCursor;
import standin.item.Components;

/** Named markers drawn on a map item. */
public interface MapDecorations {
    static MapDecorations mapDecorations(Map<String, DecorationEntry> entries) {
        return new Components.Decorations(Map.copyOf(entries));
    }

    static DecorationEntry decorationEntry(MapCursor.Type type, double x, double z, float rotation) {
        return new Components.Decoration(type, x, z, rotation);
    }

    interface DecorationEntry {
    }
}
