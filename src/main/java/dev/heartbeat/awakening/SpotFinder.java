package dev.heartbeat.awakening;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.config.Settings;
import dev.heartbeat.relic.StoredLocation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/**
 * Picks where a relic surfaces: inside the world border, on a safe block with room to stand. Candidate columns are
 * checked one at a time, loading each chunk asynchronously and reading the surface on the owning region's thread.
 *
 * <p>When no candidate works out, falls back to the world spawn so a spot is always found.
 */
public final class SpotFinder {
    /**
     * The scan in worlds with a ceiling starts no higher than this y, so it stays below the roof.
     */
    private static final int CEILING_SEARCH_TOP = 120;

    private final HeartbeatPlugin plugin;

    public SpotFinder(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Draw a spot between the configured minimum and maximum distance from the origin; once the strict attempts are
     * used up, anywhere inside the border.
     *
     * @return a future completed with the spot
     */
    public CompletableFuture<StoredLocation> find(World world, double originX, double originZ) {
        Settings.Transfer settings = plugin.settings().transfer();
        // This search relaxes to anywhere inside the border once its strict attempts fail.
        return search(world, new Search(originX, originZ, settings.minDistanceFromKill(), settings.maxDistanceFromKill(), true));
    }

    /** Origin, distance band, and whether to relax to anywhere in the border after the strict attempts. */
    private record Search(double x, double z, int min, int max, boolean relaxAnywhere) {}

    /**
     * Draw a spot within the radius of the world spawn; this search never relaxes to the whole border.
     */
    public CompletableFuture<StoredLocation> findNearSpawn(World world, int radius) {
        return onGlobal(() -> {
            Location spawn = world.getSpawnLocation();
            return startSearch(world, new Search(spawn.getX(), spawn.getZ(), 0, radius, false));
        });
    }

    private CompletableFuture<StoredLocation> search(World world, Search search) {
        return onGlobal(() -> startSearch(world, search));
    }

    /** Border and spawn are read on the global tick thread; hop there first. */
    private CompletableFuture<StoredLocation> onGlobal(Supplier<CompletableFuture<StoredLocation>> start) {
        // Already on the global thread: runs inline instead of scheduling, so no extra tick
        // passes.
        if (plugin.getServer().isGlobalTickThread()) {
            return start.get();
        }
        CompletableFuture<StoredLocation> result = new CompletableFuture<>();
        // If the search itself fails, result is never completed, since thenAccept passes only
        // success.
        plugin.schedulers().global(task -> start.get().thenAccept(result::complete));
        return result;
    }

    private CompletableFuture<StoredLocation> startSearch(World world, Search search) {
        WorldBorder worldBorder = world.getWorldBorder();
        Location center = worldBorder.getCenter();
        SpotRules.Border border = new SpotRules.Border(center.getX(), center.getZ(), worldBorder.getSize());
        Location spawn = world.getSpawnLocation();
        CompletableFuture<StoredLocation> result = new CompletableFuture<>();
        attempt(world, search, border, spawn, plugin.settings().transfer(), 0, result);
        return result;
    }

    /**
     * One sampling attempt, recursing on miss. Strict distances first; after those, half as many again, anywhere
     * inside the border if the search allows it. When all attempts miss, falls back to the spawn.
     */
    private void attempt(World world, Search search, SpotRules.Border border, Location spawn,
                         Settings.Transfer settings, int tries, CompletableFuture<StoredLocation> result) {
        int strict = settings.spotSearchAttempts();
        // Example: 10 strict attempts give 15 in total; with 0 or 1 strict there is still one
        // extra attempt.
        int totalAttempts = strict + Math.max(1, strict / 2);
        SpotRules.Column column = null;
        // Candidates that come back null cost an attempt but no chunk load, so they are drawn in a
        // loop before any async check.
        while (column == null && tries < totalAttempts) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // In a near-spawn search the later attempts keep drawing within the radius instead of
            // across the border.
            column = tries >= strict && search.relaxAnywhere()
                    ? SpotRules.anywhere(border, settings.borderMargin(), random)
                    : SpotRules.candidate(search.x(), search.z(), search.min(), search.max(), border, settings.borderMargin(), random);
            tries++;
        }
        if (column == null) {
            fallBackToSpawn(world, spawn, result);
            return;
        }
        // A copy for the lambda, which needs an effectively final value.
        int nextTries = tries;
        check(world, column.x(), column.z()).thenAccept(spot -> {
            if (spot != null) {
                result.complete(spot);
            } else if (nextTries >= totalAttempts) {
                fallBackToSpawn(world, spawn, result);
            } else {
                attempt(world, search, border, spawn, settings, nextTries, result);
            }
        });
    }

    private void fallBackToSpawn(World world, Location spawn, CompletableFuture<StoredLocation> result) {
        plugin.getLogger().warning("Found no safe awakening spot in " + world.getName() + " with the configured distances; using the world spawn.");
        // If the spawn column isn't safe either, the spawn block centre is used as is, so the
        // result always completes.
        check(world, spawn.getBlockX(), spawn.getBlockZ()).thenAccept(spot -> result.complete(spot != null ? spot : StoredLocation.of(spawn.toCenterLocation())));
    }

    /** Load the column's chunk, then read the surface on the owning region's thread. */
    private CompletableFuture<StoredLocation> check(World world, int x, int z) {
        CompletableFuture<StoredLocation> checked = new CompletableFuture<>();
        // Block coordinates shift right by 4 to give chunk coordinates, e.g. x 37 lies in chunk 2,
        // and x -1 in chunk -1.
        world.getChunkAtAsync(x >> 4, z >> 4, true).whenComplete((chunk, error) ->
                plugin.schedulers().region(world, x >> 4, z >> 4, task -> {
                    try {
                        // A failed load, an unloaded chunk or a read error all count as a miss, so
                        // the search moves to the next candidate instead of stalling.
                        checked.complete(error == null && world.isChunkLoaded(x >> 4, z >> 4) ? standAt(world, x, z) : null);
                    } catch (RuntimeException e) {
                        checked.complete(null);
                    }
                }));
        return checked;
    }

    /**
     * The stand position on a column, or null if there is none: on the highest motion-blocking non-leaf block in an
     * open world, or, in a world with a ceiling, the first safe spot scanning down from {@link #CEILING_SEARCH_TOP}.
     */
    public static StoredLocation standAt(World world, int x, int z) {
        if (world.hasCeiling()) {
            // Leaves room for the two blocks above the ground block, inside the world's height.
            int top = Math.min(CEILING_SEARCH_TOP, world.getMaxHeight() - 3);
            for (int y = top; y > world.getMinHeight(); y--) {
                if (safeAt(world, x, y, z)) {
                    return stand(world, x, y, z);
                }
            }
            return null;
        }
        int y = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES).getY();
        // Two free blocks above the ground must still fit below the max height.
        if (y <= world.getMinHeight() || y + 2 >= world.getMaxHeight() || !safeAt(world, x, y, z)) {
            return null;
        }
        return stand(world, x, y, z);
    }

    private static boolean safeAt(World world, int x, int groundY, int z) {
        return SpotRules.safe(world.getBlockAt(x, groundY, z).getType(),
                world.getBlockAt(x, groundY + 1, z).getType(),
                world.getBlockAt(x, groundY + 2, z).getType());
    }

    private static StoredLocation stand(World world, int x, int groundY, int z) {
        // Centre of the block above the ground.
        return new StoredLocation(world.getName(), x + 0.5, groundY + 1, z + 0.5);
    }
}
