package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.relic.StoredLocation;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Cosmetic particles and sounds around relics: the pillar of light when a relic appears in the
 * world, and the countdown and build-up before an awakening. Everything here reads the
 * {@code display} settings and is never part of the game itself.
 */
public final class RelicAppearance {

    private final HeartbeatPlugin plugin;

    public RelicAppearance(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------ the firing pillar

    private static final int PILLAR_STEPS = 16;
    private static final int PILLAR_STEP_TICKS = 2;

    /** Lights the column of light above a relic that appeared in the world. */
    public void appear(Location stand) {
        var settings = plugin.settings().display();
        if (!settings.pillar()) {
            return;
        }
        // Centres on the block horizontally but keeps the stand's own height, so the column starts
        // at its foot rather than half a block up.
        Location base = stand.toCenterLocation();
        base.setY(stand.getY());
        plugin.effects().soundAt(base, "pillar-rise");
        pillarStep(base.clone(), settings.pillarHeight(), 1);
    }

    /**
     * The column does not flash into being: it rises in {@link #PILLAR_STEPS} puffs of motes,
     * {@link #PILLAR_STEP_TICKS} ticks apart, each on the region thread of the column. It stops
     * if the chunk is no longer loaded.
     */
    private void pillarStep(Location base, int height, int step) {
        World world = base.getWorld();
        if (!base.isChunkLoaded()) {
            return;
        }
        // The top of this puff's segment, height × step/16; with height 24, step 4 reaches 6
        // blocks. The min keeps the last step at the full height.
        double top = height * Math.min(1.0, (double) step / PILLAR_STEPS);
        // Each puff starts where the previous one ended, so the column is filled once, bottom to
        // top, in 0.5-block strides.
        double below = (double) height * (step - 1) / PILLAR_STEPS;
        for (double y = below; y <= top; y += 0.5) {
            world.spawnParticle(Particle.END_ROD, base.getX(), base.getY() + y, base.getZ(),
                    2, 0.12, 0.2, 0.12, 0, null, true);
        }
        world.spawnParticle(Particle.ELECTRIC_SPARK, base.getX(), base.getY() + top, base.getZ(),
                12, 0.4, 0.4, 0.4, 0.05, null, true);
        if (step < PILLAR_STEPS) {
            // The next step is scheduled on the region thread of the column's chunk (block
            // coordinates shifted by 4), and the same base is reused so every step stands on one
            // column.
            plugin.schedulers().regionDelayed(world, base.getBlockX() >> 4, base.getBlockZ() >> 4,
                    task -> pillarStep(base, height, step + 1), PILLAR_STEP_TICKS);
            return;
        }
        ring(base, 2.5, 32);
        ring(base, 4.5, 48);
        // a final burst of motes along the whole finished column.
        for (double y = 0; y <= height; y += 1.0) {
            world.spawnParticle(Particle.END_ROD, base.getX(), base.getY() + y, base.getZ(),
                    1, 0.05, 0.3, 0.05, 0, null, true);
        }
        plugin.effects().soundAt(base, "pillar-burst");
    }

    private static void ring(Location center, double radius, int points) {
        World world = center.getWorld();
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double x = center.getX() + Math.cos(angle) * radius;
            double z = center.getZ() + Math.sin(angle) * radius;
            world.spawnParticle(Particle.FIREWORK, x, center.getY() + 0.2, z, 1, 0, 0, 0, 0.02,
                    null, true);
        }
    }

    // ------------------------------------------------------------ the awakening build-up

    /**
     * One second of the run-up to an awakening: countdown ticks for everyone in the last
     * seconds, and particles gathering at the spot during the build-up.
     */
    public void buildUp(StoredLocation spot, long millisLeft) {
        var settings = plugin.settings().display();
        // Rounds up, so 1 ms left counts as one second and exactly 3000 ms as three; only zero or
        // less skips the whole call.
        long secondsLeft = (millisLeft + 999) / 1000;
        if (secondsLeft <= 0) {
            return;
        }
        // rising ticks in the final seconds, heard by everyone.
        if (settings.countdownSeconds() > 0 && secondsLeft <= settings.countdownSeconds()) {
            // Pitch climbs linearly from 0.8 at the first countdown second to 2.0 at the last;
            // with countdownSeconds of 5, secondsLeft 5 gives 0.8 and secondsLeft 1 gives 2.0.
            float pitch = (float) (0.8 + 1.2 * (1 - (double) (secondsLeft - 1)
                    / Math.max(1, settings.countdownSeconds() - 1)));
            plugin.effects().soundToEveryone("awakening-countdown", Math.min(2.0f, pitch));
        }
        // particles gathering at the spot, with a rumble every few seconds.
        if (settings.buildupSeconds() > 0 && secondsLeft <= settings.buildupSeconds()) {
            Location at = spot.toLocation(plugin.getServer());
            if (at == null) {
                return;
            }
            double progress = BuildUp.progress(secondsLeft, settings.buildupSeconds());
            boolean rumble = secondsLeft % RUMBLE_EVERY_SECONDS == 0;
            // The spot can be in any region, so the particles are spawned on that location's
            // region thread, not the caller's.
            plugin.schedulers().region(at, task -> stir(at, progress, rumble));
        }
    }

    /**
     * The gathering energy: motes streaming in from a wide spiral toward the spot,
     * reverse-portal particles at its centre, and a rumble when asked for.
     */
    private void stir(Location at, double progress, boolean rumble) {
        if (!at.isChunkLoaded()) {
            return;
        }
        World world = at.getWorld();
        Location center = at.toCenterLocation();
        center.setY(at.getY() + 0.5);
        int points = BuildUp.particles(progress);
        // The spiral tightens from a 6-block radius at the start to 2 blocks at the end.
        double radius = 6.0 - 4.0 * progress;
        double turn = progress * Math.PI * 4; // the swirl turns further toward the end
        for (int i = 0; i < points; i++) {
            double angle = turn + 2 * Math.PI * i / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // A count of 0 makes the offsets a direction, so each mote flies inward toward the
            // centre (−x, −z) and slightly upward, at speed 0.08.
            world.spawnParticle(Particle.END_ROD, center.getX() + x, center.getY(), center.getZ() + z,
                    0, -x, 0.4, -z, 0.08, null, true);
        }
        world.spawnParticle(Particle.REVERSE_PORTAL, center,
                (int) (10 + 40 * progress), 0.4, 0.8, 0.4, 0.02, null, true);
        if (rumble) {
            plugin.effects().soundAt(center, "awakening-buildup", (float) (0.5 + 0.8 * progress));
        }
    }

    /** The pure arithmetic of {@link #buildUp(StoredLocation, long)}. */
    public static final class BuildUp {

        private BuildUp() {}

        /** {@code 0.0} at the start of the build-up, {@code 1.0} at the last second. */
        public static double progress(long secondsLeft, int buildupSeconds) {
            // A build-up of one second or less is treated as already at its end, which also avoids
            // dividing by zero.
            if (buildupSeconds <= 1) {
                return 1.0;
            }
            // With buildupSeconds 10, secondsLeft 10 gives 0.0, 5 gives about 0.56 and 1 gives
            // 1.0; values outside the build-up are clamped.
            return Math.clamp(1.0 - (double) (secondsLeft - 1) / (buildupSeconds - 1), 0.0, 1.0);
        }

        /** Motes drawn per stir: a trickle early, a torrent at the end. */
        public static int particles(double progress) {
            // Ranges from 8 motes at progress 0 to 32 at progress 1; progress 0.5 gives 20.
            return (int) Math.round(8 + 24 * Math.clamp(progress, 0.0, 1.0));
        }
    }

    private static final int RUMBLE_EVERY_SECONDS = 3;
}
