// Stand-in for org.bukkit.block.data.MultipleFacing, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data attached on several faces (vines, mushroom blocks). */
public interface MultipleFacing extends BlockData {
    void setFace(BlockFace face, boolean has);
}
