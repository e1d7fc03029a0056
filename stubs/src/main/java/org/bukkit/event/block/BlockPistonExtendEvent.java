// Stand-in for org.bukkit.event.block.BlockPistonExtendEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;

    public BlockPistonExtendEvent(final Block piston, final List<Block> blocks, final BlockFace direction) {
        super(piston, direction);
        this.blocks = blocks;
    }

    /** The blocks the piston pushes. */
    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
