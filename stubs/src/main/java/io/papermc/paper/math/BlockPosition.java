// Stand-in for io.papermc.paper.math.BlockPosition, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.math;

/** Integer block coordinates; equal when the coordinates are. */
public interface BlockPosition extends Position {
    int blockX();

    int blockY();

    int blockZ();

    /** The value type behind {@link Position#block(int, int, int)}. */
    record Of(int blockX, int blockY, int blockZ) implements BlockPosition {
    }
}
