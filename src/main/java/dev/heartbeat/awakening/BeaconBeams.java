package dev.heartbeat.awakening;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;

import io.papermc.paper.math.BlockPosition;
import io.papermc.paper.math.Position;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Marks an unclaimed relic's stand with a fake beacon beam: a beacon on a 3x3 iron base, sent only to nearby
 * players as block changes, so no real block is placed. The fake is resent every few seconds so players who come
 * into range see it, and the real blocks are sent back once the relic is no longer waiting.
 */
final class BeaconBeams {
    /**
     * The generation ties a beam to one unclaimed spell of the relic; a beam from an earlier
     * generation is treated as gone even if the id matches.
     */
    private record Beam(String relicId, long generation, Location stand) {}

    /** How often the beam is resent, in second ticks. */
    private static final int REFRESH_SECONDS = 5;

    private final HeartbeatPlugin plugin;
    private final Map<String, Beam> beams = new ConcurrentHashMap<>();
    private int seconds;

    BeaconBeams(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Start marking the relic's stand and send the beam to players in range now. Does nothing when the feature is
     * turned off; an existing beam for the relic is replaced and its stand gets its real blocks back.
     */
    void start(String relicId, long generation, Location stand) {
        if (!plugin.settings().transfer().beaconBeam()) {
            return;
        }
        // Snapped to the block corner so the fake and real block positions line up exactly with
        // the stand's block.
        Beam beam = new Beam(relicId, generation, stand.toBlockLocation());
        Beam replaced = beams.put(relicId, beam);
        if (replaced != null) {
            clear(replaced);
        }
        send(beam, fakeBlocks(beam.stand()));
    }

    /** Whether a beam is up for this relic generation. */
    boolean isAwakened(String relicId, long generation) {
        Beam beam = beams.get(relicId);
        return beam != null && beam.generation() == generation;
    }

    /** Second tick: periodically resend every beam so players newly in range see it, and drop ones no longer waiting. */
    void tick() {
        // The counter advances on every tick, so with a refresh period of 5 the beam is resent on
        // ticks 5, 10, 15 and so on, while removal is checked every tick.
        boolean refresh = ++seconds % REFRESH_SECONDS == 0;
        for (Beam beam : beams.values()) {
            RelicRecord record = plugin.relics().record(beam.relicId());
            boolean waiting = record != null
                    && record.state() == RelicState.UNCLAIMED
                    && record.generation() == beam.generation();
            if (!waiting || !plugin.settings().transfer().beaconBeam()) {
                // Removes only if the map still holds this exact beam, so a newer beam put in by
                // start() for the same relic meanwhile is left alone.
                beams.remove(beam.relicId(), beam);
                clear(beam);
                continue;
            }
            if (refresh) {
                send(beam, fakeBlocks(beam.stand()));
            }
        }
    }

    /** Send the real blocks back in place of the fake ones. */
    private void clear(Beam beam) {
        Location stand = beam.stand();
        // World blocks are read on the stand's region thread; in an unloaded chunk there is
        // nothing to read, so players keep the fake until the chunk reloads for them.
        plugin.schedulers().region(stand, task -> {
            if (!stand.isChunkLoaded()) {
                return;
            }
            Map<BlockPosition, BlockData> real = new HashMap<>();
            for (BlockPosition position : fakeBlocks(stand).keySet()) {
                real.put(
                        position,
                        stand.getWorld()
                                .getBlockAt(position.blockX(), position.blockY(), position.blockZ())
                                .getBlockData());
            }
            send(beam, real);
        });
    }

    /** Send the blocks to every player in the stand's world within horizontal view range. */
    private void send(Beam beam, Map<BlockPosition, BlockData> blocks) {
        World world = beam.stand().getWorld();
        double range = plugin.settings().transfer().beaconBeamViewDistance();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Each player's location is read on that player's own scheduler, and the range check
            // happens there, at send time.
            plugin.schedulers().entity(player, task -> {
                Location at = player.getLocation();
                if (at.getWorld().equals(world)
                        && horizontalDistanceSquared(at, beam.stand()) <= range * range) {
                    player.sendMultiBlockChange(blocks);
                }
            }, null);
        }
    }

    /**
     * The fake marker: a 3x3 iron base two blocks below the stand and a beacon on it, one block below the stand.
     */
    private static Map<BlockPosition, BlockData> fakeBlocks(Location stand) {
        int x = stand.getBlockX();
        int y = stand.getBlockY();
        int z = stand.getBlockZ();
        Map<BlockPosition, BlockData> blocks = new HashMap<>();
        // One shared block data instance serves all nine base positions.
        BlockData iron = Material.IRON_BLOCK.createBlockData();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                blocks.put(Position.block(x + dx, y - 2, z + dz), iron);
            }
        }
        // The beacon sits directly under the stand, on the centre of the base, giving base y-2,
        // beacon y-1.
        blocks.put(Position.block(x, y - 1, z), Material.BEACON.createBlockData());
        return blocks;
    }

    private static double horizontalDistanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
