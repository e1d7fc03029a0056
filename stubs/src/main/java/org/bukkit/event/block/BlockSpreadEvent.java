// Stand-in for org.bukkit.event.block.BlockSpreadEvent, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block spreads from {@link #getSource()} into {@link #getBlock()} (vines, fire, grass...). */
public class BlockSpreadEvent extends BlockGrowEvent {
    /**
     * Bukkit's version extends BlockFormEvent, which extends BlockGrowEvent.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block source;

    public BlockSpreadEvent(final Block block, final Block source, final BlockState newState) {
        super(block, newState);
        this.source = source;
    }

    public Block getSource() {
        return source;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
