// Stand-in for org.bukkit.event.block.BlockEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about one block. */
public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(final Block block) {
        this.block = block;
    }

    public final Block getBlock() {
        return block;
    }
}
