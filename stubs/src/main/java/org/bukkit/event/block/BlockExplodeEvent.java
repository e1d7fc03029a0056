// Stand-in for org.bukkit.event.block.BlockExplodeEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block explodes; handlers may take blocks out of {@link #blockList()} to spare them. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    public BlockExplodeEvent(final Block what, final List<Block> blocks, final float yield) {
        super(what);
        this.blocks = blocks;
        this.yield = yield;
    }

    /** The blocks the explosion destroys (mutable). */
    public List<Block> blockList() {
        return blocks;
    }

    /**
     * Fixed here; Bukkit also lets handlers change it through setYield.
     */
    public float getYield() {
        return yield;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
