package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

/**
 * Slow, budgeted sweep over <em>loaded</em> chunks for relic copies sitting in
 * containers and entities. It only ever scans chunks the server already keeps
 * loaded and never forces a load; the work is spread across ticks.
 */
public final class ContainerSweep {

    /**
     * The timer period is one minute of ticks (20 ticks per second × 60 = 1200), so each fire
     * counts one minute toward the sweep interval.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60L;

    private record ChunkKey(UUID world, int x, int z) {}

    private final HeartbeatPlugin plugin;
    /**
     * Concurrent set because chunk load and unload events may arrive from region threads while a
     * sweep copies it.
     */
    private final Set<ChunkKey> loaded = ConcurrentHashMap.newKeySet();
    private final AtomicInteger minutesSinceSweep = new AtomicInteger();

    public ContainerSweep(HeartbeatPlugin plugin) { this.plugin = plugin; }

    /** Arm the repeating timer; it fires the sweep every {@code sweep-minutes}. */
    public void start() {
        plugin.schedulers().globalTimer(task -> {
            int interval = plugin.settings().sweepMinutes();
            // The interval is reread every minute, so a settings change applies without
            // restarting; zero or a negative value disables sweeps and freezes the counter.
            if (interval > 0 && minutesSinceSweep.incrementAndGet() >= interval) {
                // Reset before scheduling so a slow sweep cannot be queued twice by the next
                // minute's tick.
                minutesSinceSweep.set(0);
                plugin.schedulers().time("container-sweep", this::sweep);
            }
        }, TICKS_PER_MINUTE, TICKS_PER_MINUTE);
    }

    /** Seed the tracked set from chunks already loaded when the plugin starts. */
    public void trackAlreadyLoaded() {
        for (World world : plugin.getServer().getWorlds()) {
            try {
                // Chunks loaded before the plugin registered its listeners would otherwise never
                // be swept.
                for (Chunk chunk : world.getLoadedChunks()) track(chunk);
            } catch (UnsupportedOperationException ignored) {
                // Some environments do not expose loaded chunks.
            }
        }
    }

    /** Add a newly loaded chunk to the sweep set. */
    public void track(Chunk chunk) {
        loaded.add(new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));
    }

    /** Drop an unloading chunk from the sweep set. */
    public void untrack(Chunk chunk) {
        loaded.remove(new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));
    }

    /** Schedule a scan of every tracked chunk, spread across ticks so the work stays in budget. */
    public void sweep() {
        // Snapshot the set so loads and unloads during scheduling do not disturb the iteration.
        List<ChunkKey> chunks = new ArrayList<>(loaded);
        int perTick = plugin.settings().sweepChunksPerTick();
        for (int i = 0; i < chunks.size(); i++) {
            ChunkKey key = chunks.get(i);
            World world = plugin.getServer().getWorld(key.world());
            // A world that is gone can never be swept again, so its keys are pruned here.
            if (world == null) { loaded.remove(key); continue; }
            // Each chunk is scanned on its own region's scheduler. With 10 chunks per tick, index
            // 25 runs after a delay of 1 + 25/10 = 3 ticks; a per-tick setting of zero would
            // divide by zero.
            plugin.schedulers().regionDelayed(world, key.x(), key.z(), task -> {
                sweepChunk(world, key.x(), key.z());
            }, 1 + i / perTick);
        }
    }

    private void sweepChunk(World world, int chunkX, int chunkZ) {
        // The chunk may have unloaded between scheduling and running; checking first keeps the
        // sweep from forcing a load.
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        RelicScanner scanner = plugin.scanner();
        // Passing false skips taking block snapshots of each tile entity.
        for (BlockState state : chunk.getTileEntities(false)) {
            if (!(state instanceof BlockInventoryHolder holder)) continue;
            // A double chest's getInventory spans both halves, so the block inventory is used to
            // scan each half once, at its own location.
            Inventory inventory = state instanceof Chest chest ? chest.getBlockInventory() : holder.getInventory();
            StoredLocation block = StoredLocation.of(state.getLocation());
            // A null block marks a container that may not hold the relic, so any copy found there
            // is judged misplaced.
            GenerationCheck.Place place = new GenerationCheck.InContainer(
                    StorageRules.storableBlock(inventory) != null ? block : null);
            scanner.scanContainer(inventory, place, scanner.containerWhere(block), null, null, block);
        }
        for (Entity entity : chunk.getEntities()) {
            scanner.scanEntity(entity);
        }
    }
}
