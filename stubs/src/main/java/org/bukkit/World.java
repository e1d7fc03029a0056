// Stand-in for org.bukkit.World, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import net.kyori.adventure.audience.ForwardingAudience;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** A world: blocks in chunks, entities, a border; an audience of the players in it. */
public interface World extends ForwardingAudience {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    int getLogicalHeight();

    boolean hasCeiling();

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    /** Loads (and with {@code gen} generates) the chunk; the stand-in completes at once. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    CompletableFuture<Chunk> getChunkAtAsync(Location location, boolean gen);

    /** Entities whose box overlaps the box of the given half-sizes around the location. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Item dropItem(Location location, ItemStack item);

    Item dropItem(Location location, ItemStack item, Consumer<? super Item> function);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    LightningStrike strikeLightningEffect(Location location);

    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
                            boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data, boolean force);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data, boolean force);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
