// Stand-in for org.bukkit.block.data.type.Leaves, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/** Leaf block data; persistent leaves never decay. */
public interface Leaves extends BlockData {
    void setPersistent(boolean persistent);
}
