// Stand-in for org.bukkit.inventory.meta.CompassMeta, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {
    void setLodestone(Location lodestone);

    /** False: the compass points at the lodestone location even with no lodestone block there. */
    void setLodestoneTracked(boolean tracked);
}
