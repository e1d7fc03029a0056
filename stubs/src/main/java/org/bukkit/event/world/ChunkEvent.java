// Stand-in for org.bukkit.event.world.ChunkEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** An event about one chunk. */
public abstract class ChunkEvent extends Event {
    /**
     * Extends Event here, not WorldEvent as in Bukkit.
     */
    protected Chunk chunk;

    protected ChunkEvent(final Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
