// Stand-in for org.bukkit.inventory.meta.MapMeta, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    void setMapView(MapView view);
}
