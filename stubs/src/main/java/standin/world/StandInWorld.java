// Stand-in server: a flat world in memory; not the real Paper server.
package standin.world;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Allay;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.StandInServer;
import standin.entity.StandInAllay;
import standin.entity.StandInArmorStand;
import standin.entity.StandInEntity;
import standin.entity.StandInItem;
import standin.entity.StandInItemDisplay;
import standin.entity.StandInItemFrame;
import standin.entity.StandInLightning;
import standin.entity.StandInLiving;
import standin.entity.StandInMannequin;
import standin.entity.StandInPlayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A flat world: bedrock at the bottom, stone, three layers of dirt, grass at y={@value #GROUND}, air
 * above; only changed blocks are stored. Chunks load when something reads or enters them (firing
 * ChunkLoadEvent and EntitiesLoadEvent) and unload only through {@link #unloadChunk(int, int)}.
 */
public final class StandInWorld implements World {
    /** The y of the top ground block (grass). */
    public static final int GROUND = 63;
    private static final Map<Class<?>, Function<Location, StandInEntity>> SPAWNABLE = Map.of(
            ItemFrame.class, StandInItemFrame::new,
            ItemDisplay.class, StandInItemDisplay::new,
            ArmorStand.class, StandInArmorStand::new,
            Allay.class, StandInAllay::new,
            Mannequin.class, StandInMannequin::new,
            LightningStrike.class, at -> new StandInLightning(at, false));

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, BlockData> changed = new ConcurrentHashMap<>();
    private final Map<Long, Inventory> containers = new ConcurrentHashMap<>();
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final StandInWorldBorder border = new StandInWorldBorder(this);
    private volatile Location spawn;

    public StandInWorld(final StandInServer server, final String name, final Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        this.spawn = new Location(this, 0.5, GROUND + 1, 0.5);
    }

    public StandInServer server() {
        return server;
    }

    // ---- blocks ----

    private Material terrain(final int y) {
        if (y == minHeight) return Material.BEDROCK;
        if (y < GROUND - 3) return Material.STONE;
        if (y < GROUND) return Material.DIRT;
        return y == GROUND ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** The block data stored at a position (not a copy; callers copy before handing it out). */
    public BlockData dataAt(final int x, final int y, final int z) {
        if (y < minHeight || y >= maxHeight) return StandInBlockData.of(Material.AIR);
        final BlockData data = changed.get(Block.getBlockKey(x, y, z));
        return data != null ? data : StandInBlockData.of(terrain(y));
    }

    /** Stores block data; a container block gets a fresh inventory unless it stays the same kind. */
    void setData(final int x, final int y, final int z, final BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        final long key = Block.getBlockKey(x, y, z);
        final Material before = dataAt(x, y, z).getMaterial();
        if (data.equals(StandInBlockData.of(terrain(y)))) changed.remove(key);
        else changed.put(key, data.clone());
        if (!StandInBlockState.sameContainer(before, data.getMaterial())) {
            final Inventory inventory = StandInBlockState.newInventory(new StandInBlock(this, x, y, z), data);
            if (inventory == null) containers.remove(key);
            else containers.put(key, inventory);
        }
    }

    BlockState stateAt(final StandInBlock block) {
        final long key = Block.getBlockKey(block.getX(), block.getY(), block.getZ());
        return StandInBlockState.of(block, dataAt(block.getX(), block.getY(), block.getZ()), containers.get(key));
    }

    List<BlockState> containersIn(final int chunkX, final int chunkZ) {
        final List<BlockState> states = new ArrayList<>();
        for (final long key : containers.keySet()) {
            final int x = Block.getBlockKeyX(key), z = Block.getBlockKeyZ(key);
            if (x >> 4 == chunkX && z >> 4 == chunkZ) states.add(stateAt(new StandInBlock(this, x, Block.getBlockKeyY(key), z)));
        }
        return states;
    }

    @Override
    public Block getBlockAt(final int x, final int y, final int z) {
        getChunkAt(x >> 4, z >> 4);
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(final Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getHighestBlockYAt(final int x, final int z) {
        return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    /** The top block that counts for the height map: any non-air (WORLD_SURFACE), solid or fluid (MOTION_BLOCKING), minus leaves. */
    @Override
    public int getHighestBlockYAt(final int x, final int z, final HeightMap heightMap) {
        getChunkAt(x >> 4, z >> 4);
        for (int y = maxHeight - 1; y > minHeight; y--) {
            final Material material = dataAt(x, y, z).getMaterial();
            final boolean counts = switch (heightMap) {
                case WORLD_SURFACE -> !material.isAir();
                case MOTION_BLOCKING -> material.isSolid() || isFluid(material);
                case MOTION_BLOCKING_NO_LEAVES -> (material.isSolid() || isFluid(material)) && !material.name().endsWith("_LEAVES");
            };
            if (counts) return y;
        }
        return minHeight;
    }

    private static boolean isFluid(final Material material) {
        return material == Material.WATER || material == Material.LAVA || material == Material.BUBBLE_COLUMN;
    }

    @Override
    public Block getHighestBlockAt(final int x, final int z, final HeightMap heightMap) {
        return getBlockAt(x, getHighestBlockYAt(x, z, heightMap), z);
    }

    // ---- chunks ----

    private StandInChunk chunk(final int x, final int z) {
        return chunks.computeIfAbsent(Chunk.getChunkKey(x, z), key -> new StandInChunk(this, x, z));
    }

    /** The chunk, loaded now if it was not (firing ChunkLoadEvent and EntitiesLoadEvent). */
    @Override
    public StandInChunk getChunkAt(final int x, final int z) {
        final StandInChunk chunk = chunk(x, z);
        if (chunk.loaded) return chunk;
        final boolean fresh;
        synchronized (chunk) {
            if (chunk.loaded) return chunk;
            fresh = !chunk.generated;
            chunk.generated = true;
            chunk.loaded = true;
        }
        server.pluginManager().callEvent(new ChunkLoadEvent(chunk, fresh));
        server.pluginManager().callEvent(new EntitiesLoadEvent(chunk, new ArrayList<>(entitiesIn(x, z))));
        return chunk;
    }

    public StandInChunk getChunkAt(final Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Unloads a chunk no player stands in: EntitiesUnloadEvent, EntityRemoveEvent (UNLOAD) for each
     * entity (non-persistent ones are gone for good), then ChunkUnloadEvent. False if it stays loaded.
     */
    public boolean unloadChunk(final int x, final int z) {
        final StandInChunk chunk = chunks.get(Chunk.getChunkKey(x, z));
        if (chunk == null || !chunk.loaded) return false;
        final List<StandInEntity> inside = entitiesIn(x, z);
        if (inside.stream().anyMatch(entity -> entity instanceof Player)) return false;
        server.pluginManager().callEvent(new EntitiesUnloadEvent(chunk, new ArrayList<>(inside)));
        for (final StandInEntity entity : inside) {
            if (entity.isPersistent()) server.pluginManager().callEvent(new EntityRemoveEvent(entity, EntityRemoveEvent.Cause.UNLOAD));
            else entity.remove(EntityRemoveEvent.Cause.UNLOAD);
        }
        chunk.loaded = false;
        server.pluginManager().callEvent(new ChunkUnloadEvent(chunk));
        return true;
    }

    @Override
    public boolean isChunkLoaded(final int x, final int z) {
        final StandInChunk chunk = chunks.get(Chunk.getChunkKey(x, z));
        return chunk != null && chunk.loaded;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(StandInChunk::isLoaded).toArray(Chunk[]::new);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(final int x, final int z, final boolean gen) {
        if (!gen && !chunk(x, z).generated) return CompletableFuture.completedFuture(null);
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(final Location location, final boolean gen) {
        return getChunkAtAsync(location.getBlockX() >> 4, location.getBlockZ() >> 4, gen);
    }

    // ---- entities ----

    /** Puts an entity into the world (loading its chunk first); no spawn event. */
    public void addEntity(final StandInEntity entity) {
        getChunkAt(entity.getLocation());
        if (!entities.contains(entity)) entities.add(entity);
    }

    /** Takes an entity out of the world; no event. */
    public void removeEntity(final StandInEntity entity) {
        entities.remove(entity);
    }

    /** A living entity of any type (a boss, a zombie) at the location. */
    public StandInLiving spawnMob(final Location location, final EntityType type) {
        final StandInLiving mob = new StandInLiving(type, here(location));
        addEntity(mob);
        return mob;
    }

    /** Runs one tick of upkeep for the entities in loaded chunks. */
    public void tick() {
        for (final StandInEntity entity : entities) {
            final Location at = entity.getLocation();
            if (isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) entity.tick();
        }
    }

    List<StandInEntity> entitiesIn(final int chunkX, final int chunkZ) {
        final List<StandInEntity> inside = new ArrayList<>();
        for (final StandInEntity entity : entities) {
            final Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == chunkX && at.getBlockZ() >> 4 == chunkZ) inside.add(entity);
        }
        return inside;
    }

    private List<StandInEntity> loadedEntities() {
        final List<StandInEntity> loaded = new ArrayList<>();
        for (final StandInEntity entity : entities) {
            final Location at = entity.getLocation();
            if (isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) loaded.add(entity);
        }
        return loaded;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(loadedEntities());
    }

    public List<Player> getPlayers() {
        final List<Player> players = new ArrayList<>();
        for (final StandInEntity entity : entities) {
            if (entity instanceof StandInPlayer player && player.isOnline()) players.add(player);
        }
        return players;
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        return getPlayers();
    }

    /** Entities whose box overlaps the box of the given half-sizes around the location. */
    @Override
    public Collection<Entity> getNearbyEntities(final Location location, final double x, final double y, final double z) {
        final List<Entity> found = new ArrayList<>();
        for (final StandInEntity entity : loadedEntities()) {
            final Location at = entity.getLocation();
            final double half = entity.width() / 2;
            if (at.getX() + half >= location.getX() - x && at.getX() - half <= location.getX() + x
                    && at.getY() + entity.height() >= location.getY() - y && at.getY() <= location.getY() + y
                    && at.getZ() + half >= location.getZ() - z && at.getZ() - half <= location.getZ() + z) {
                found.add(entity);
            }
        }
        return found;
    }

    private Location here(final Location location) {
        return new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public Item dropItem(final Location location, final ItemStack item) {
        return dropItem(location, item, null);
    }

    /** Drops the stack with a small upward toss; fires ItemSpawnEvent, and a cancelled item stays out of the world. */
    @Override
    public Item dropItem(final Location location, final ItemStack item, final Consumer<? super Item> function) {
        final StandInItem entity = new StandInItem(here(location), item);
        entity.setVelocity(new Vector(0, 0.2, 0));
        if (function != null) function.accept(entity);
        final ItemSpawnEvent event = new ItemSpawnEvent(entity);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) entity.discard();
        else entities.add(entity);
        // The chunk loads (if it was not) with the item already in it, as entities added to an unloaded chunk are.
        getChunkAt(location);
        return entity;
    }

    /** Drops the stack at a random point within a quarter block of the location. */
    public Item dropItemNaturally(final Location location, final ItemStack item) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        return dropItem(here(location).add(random.nextDouble(-0.25, 0.25), random.nextDouble(-0.25, 0.25),
                random.nextDouble(-0.25, 0.25)), item);
    }

    /** Spawns an item frame, item display, armor stand, allay, mannequin or lightning bolt; the function runs first. */
    @Override
    public <T extends Entity> T spawn(final Location location, final Class<T> clazz, final Consumer<? super T> function) {
        final Function<Location, StandInEntity> factory = SPAWNABLE.get(clazz);
        if (factory == null) throw new IllegalArgumentException("The stand-in world cannot spawn " + clazz.getSimpleName());
        final T entity = clazz.cast(factory.apply(here(location)));
        if (function != null) function.accept(entity);
        addEntity((StandInEntity) entity);
        return entity;
    }

    @Override
    public LightningStrike strikeLightningEffect(final Location location) {
        final StandInLightning bolt = new StandInLightning(here(location), true);
        addEntity(bolt);
        return bolt;
    }

    /**
     * Steps along the ray in tenths of a block; the first entity box (widened by {@code raySize})
     * or solid block (any non-air block unless passable ones are ignored; fluids never stop it
     * with NEVER) on the way is the hit.
     */
    @Override
    public RayTraceResult rayTrace(final Location start, final Vector direction, final double maxDistance,
                                   final FluidCollisionMode fluidCollisionMode, final boolean ignorePassableBlocks,
                                   final double raySize, final Predicate<? super Entity> filter) {
        final Vector step = direction.clone().normalize().multiply(0.1);
        final Vector point = start.toVector();
        final List<StandInEntity> candidates = new ArrayList<>();
        for (final Entity entity : getNearbyEntities(start, maxDistance + 2, maxDistance + 2, maxDistance + 2)) {
            if (filter == null || filter.test(entity)) candidates.add((StandInEntity) entity);
        }
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.1, point.add(step)) {
            for (final StandInEntity entity : candidates) {
                final Location at = entity.getLocation();
                final double half = entity.width() / 2 + raySize;
                if (Math.abs(point.getX() - at.getX()) <= half && Math.abs(point.getZ() - at.getZ()) <= half
                        && point.getY() >= at.getY() - raySize && point.getY() <= at.getY() + entity.height() + raySize) {
                    return new RayTraceResult(point, null, entity);
                }
            }
            final int x = (int) Math.floor(point.getX()), y = (int) Math.floor(point.getY()), z = (int) Math.floor(point.getZ());
            final Material material = dataAt(x, y, z).getMaterial();
            final boolean hits = isFluid(material)
                    ? fluidCollisionMode != FluidCollisionMode.NEVER
                    : material.isSolid() || (!ignorePassableBlocks && !material.isAir());
            if (hits) return new RayTraceResult(point, getBlockAt(x, y, z), null);
        }
        return null;
    }

    /** Players in this world within 16 blocks (times the volume, when louder) hear it. */
    @Override
    public void playSound(final Location location, final Sound sound, final float volume, final float pitch) {
        final double range = 16 * Math.max(1, volume);
        for (final Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= range * range) ((StandInPlayer) player).heard(sound.name());
        }
    }

    @Override
    public void spawnParticle(final Particle particle, final Location location, final int count, final double offsetX,
                              final double offsetY, final double offsetZ, final double extra) {
    }

    @Override
    public <T> void spawnParticle(final Particle particle, final Location location, final int count, final double offsetX,
                                  final double offsetY, final double offsetZ, final double extra, final T data,
                                  final boolean force) {
    }

    @Override
    public <T> void spawnParticle(final Particle particle, final double x, final double y, final double z, final int count,
                                  final double offsetX, final double offsetY, final double offsetZ, final double extra,
                                  final T data, final boolean force) {
    }

    // ---- world facts ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getLogicalHeight() {
        return environment == Environment.NETHER ? 128 : maxHeight - minHeight;
    }

    @Override
    public boolean hasCeiling() {
        return environment == Environment.NETHER;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public void setSpawnLocation(final Location location) {
        spawn = here(location);
    }

    @Override
    public StandInWorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
