// Stand-in for io.papermc.paper.math.Position, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.math;

/** A position in a world without the world. */
public interface Position {
    static BlockPosition block(final int x, final int y, final int z) {
        return new BlockPosition.Of(x, y, z);
    }

    static FinePosition fine(final double x, final double y, final double z) {
        return new FinePosition.Of(x, y, z);
    }
}
