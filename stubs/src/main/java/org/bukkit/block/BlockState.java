// Stand-in for org.bukkit.block.BlockState, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A block's data captured at one moment; {@code update} writes it back. */
public interface BlockState {
    Block getBlock();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    void setBlockData(BlockData data);

    /** Writes back; with {@code force} also when the block's type changed meanwhile. */
    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
