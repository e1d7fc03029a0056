// Stand-in for org.bukkit.block.Block, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position of a world; reads and writes go to the world. */
public interface Block {
    /** Packs block coordinates into one long: x in bits 0-26, z in bits 27-53, y in bits 54-63. */
    static long getBlockKey(final int x, final int y, final int z) {
        return (x & 0x7FFFFFFL) | ((z & 0x7FFFFFFL) << 27) | ((long) y << 54);
    }

    static int getBlockKeyX(final long key) {
        return (int) (key << 37 >> 37);
    }

    static int getBlockKeyY(final long key) {
        return (int) (key >> 54);
    }

    static int getBlockKeyZ(final long key) {
        return (int) (key << 10 >> 37);
    }

    default long getBlockKey() {
        return getBlockKey(getX(), getY(), getZ());
    }

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Material getType();

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of the block (a container's inventory stays the live one). */
    BlockState getState();

    BlockState getState(boolean useSnapshot);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    /** Whether an entity can move through the block (not solid). */
    boolean isPassable();
}
