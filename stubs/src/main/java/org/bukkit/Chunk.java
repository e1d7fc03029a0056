// Stand-in for org.bukkit.Chunk, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** A 16x16 column of a world. */
public interface Chunk {
    /** Packs chunk coordinates into one long: x in the low 32 bits, z in the high 32 bits. */
    static long getChunkKey(final int x, final int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    World getWorld();

    int getX();

    int getZ();

    boolean isEntitiesLoaded();

    Entity[] getEntities();

    /** Block entities (containers) in the chunk; {@code useSnapshot} is ignored, states are live. */
    BlockState[] getTileEntities(boolean useSnapshot);

    PersistentDataContainer getPersistentDataContainer();
}
