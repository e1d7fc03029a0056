// Stand-in for org.bukkit.block.data.BlockData, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's type and properties. */
public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
