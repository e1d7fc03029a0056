// Stand-in server: a chunk; not the real Paper server.
package standin.world;

import org.bukkit.Chunk;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import standin.persistence.StandInDataContainer;

/** A 16x16 column: its loaded flag and its data container; entities and containers live in the world. */
public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private final StandInDataContainer data = new StandInDataContainer();
    volatile boolean loaded;
    /** Whether the chunk was ever loaded (generated). */
    boolean generated;

    StandInChunk(final StandInWorld world, final int x, final int z) {
        this.world = world;
        this.x = x;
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
    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isEntitiesLoaded() {
        // Entity loading is tied to the chunk's loaded flag here. Paper tracks entity loading
        // separately, and it can lag behind the chunk.
        return loaded;
    }

    @Override
    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(Entity[]::new);
    }

    @Override
    public BlockState[] getTileEntities(final boolean useSnapshot) {
        // The useSnapshot flag is ignored here; each state holds the world's live container
        // inventory either way.
        return world.containersIn(x, z).toArray(BlockState[]::new);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StandInChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(Chunk.getChunkKey(x, z)) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "Chunk{" + world.getName() + "," + x + "," + z + (loaded ? "" : ",unloaded") + "}";
    }
}
