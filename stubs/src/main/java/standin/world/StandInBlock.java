// Stand-in server: a block position handle; not the real Paper server.
package standin.world;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

import java.util.Objects;

/** A position in a world; every read and write goes to the world. Equal when world and coordinates are. */
public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(final StandInWorld world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    @Override
    public void setType(final Material type, final boolean applyPhysics) {
        // The applyPhysics flag is ignored here: neighbours never get a physics update, unlike
        // Paper, where true triggers one.
        world.setData(x, y, z, StandInBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public void setBlockData(final BlockData data, final boolean applyPhysics) {
        world.setData(x, y, z, data);
    }

    @Override
    public BlockState getState() {
        return world.stateAt(this);
    }

    @Override
    public BlockState getState(final boolean useSnapshot) {
        // The useSnapshot flag is ignored here, so false still gives the same state as getState(),
        // unlike Paper, where false gives a live state.
        return world.stateAt(this);
    }

    @Override
    public Block getRelative(final int modX, final int modY, final int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(final BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(final BlockFace face, final int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public boolean isPassable() {
        // Passability comes only from the material's solid flag here, while Paper judges it from
        // the block's actual collision shape.
        return !getType().isSolid();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
