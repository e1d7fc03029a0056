/*
 * While the relic is carried, carried() keeps a transient movement-speed modifier at the
 * configured percent and records the bearer's location and health into a per-player RewindHistory
 * trimmed to the rewind window. use() picks the snapshot from rewind-seconds ago and rejects it if
 * there is none, if it is in another world, or if the rules forbid that spot. It then checks on
 * the destination's region thread that the feet and head blocks are passable, and teleports from
 * the bearer's entity thread. A second entity task runs after the asynchronous teleport to restore
 * health and play effects. The returned future completes with a result, or with null when the
 * bearer's task is dropped or the bearer is no longer a living holder.
 */
package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * The Hourglass: a movement speed bonus while carried, and a Rewind that sends the bearer back to
 * where they stood a configured number of seconds ago, with the health they had then.
 */
final class Hourglass implements RelicAbility {

    static final String ID = "hourglass";

    private final AbilityService service;
    /**
     * Identifies only this plugin's modifier on the speed attribute, so keepSpeed() and lost() can
     * find and replace it without touching other modifiers.
     */
    private final NamespacedKey speedKey;

    /** Where the bearer was, and how much health they had. */
    private record Moment(Location location, double health) {}

    /**
     * One history per bearer UUID. carried() creates it lazily and lost() drops it.
     */
    private final Map<UUID, RewindHistory<Moment>> histories = new ConcurrentHashMap<>();

    Hourglass(AbilityService service) {
        this.service = service;
        this.speedKey = new NamespacedKey(service.plugin(), "hourglass_speed");
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public void carried(Player bearer, RelicType type, AbilityNumbers numbers) {
        // The config gives a percent, so 20 becomes 0.2. As an ADD_SCALAR modifier this adds 20%
        // of the base speed.
        keepSpeed(bearer, numbers.number("speed-bonus-percent") / 100.0D);
        // Dead bearers are not sampled, so no snapshot is recorded while the player is dead.
        if (!bearer.isDead()) {
            // The history is trimmed to the rewind window but keeps one snapshot at or before its
            // start, so a lookup at now minus rewind still finds a moment.
            this.histories.computeIfAbsent(bearer.getUniqueId(), id -> new RewindHistory<>())
                    .record(
                            System.currentTimeMillis(),
                            new Moment(bearer.getLocation(), bearer.getHealth()),
                            numbers.millis("rewind-seconds"));
        }
    }

    /**
     * Runs on every carried() call. An unchanged amount returns early, so the modifier is only
     * swapped when the configured bonus changes.
     */
    private void keepSpeed(Player bearer, double bonus) {
        AttributeInstance speed = bearer.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        AttributeModifier current = speed.getModifier(this.speedKey);
        if (current != null && current.getAmount() == bonus) {
            return;
        }
        if (current != null) {
            speed.removeModifier(this.speedKey);
        }
        // A zero bonus leaves only the removal above, so the attribute ends up with no modifier
        // under this key.
        if (bonus != 0.0D) {
            speed.addTransientModifier(
                    new AttributeModifier(this.speedKey, bonus, AttributeModifier.Operation.ADD_SCALAR));
        }
    }

    @Override
    public void lost(Player player) {
        // A later carry starts a fresh history, so a rewind never reaches a moment from before the
        // relic was lost.
        this.histories.remove(player.getUniqueId());
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed != null && speed.getModifier(this.speedKey) != null) {
            speed.removeModifier(this.speedKey);
        }
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        long rewind = numbers.millis("rewind-seconds");
        RewindHistory<Moment> history = this.histories.get(bearer.getUniqueId());
        // For example, with rewind-seconds 5 this asks for the newest snapshot at or before 5000
        // ms ago. If the bearer has carried the relic for only 2 s, at() falls back to the oldest
        // snapshot.
        Optional<Moment> found = history == null
                ? Optional.empty()
                : history.at(System.currentTimeMillis() - rewind);

        // Happens when no history entry exists for this bearer, or the entry holds no snapshots.
        if (found.isEmpty()) {
            return CompletableFuture.completedFuture(UseResult.fail("abilities.hourglass.no-history"));
        }
        Moment moment = found.get();
        Location to = moment.location();

        if (!to.getWorld().equals(bearer.getWorld())) {
            return CompletableFuture.completedFuture(UseResult.fail("abilities.hourglass.other-dimension"));
        }
        if (!this.service.rules().allowedAt(to)) {
            return CompletableFuture.completedFuture(UseResult.fail("abilities.disabled-there"));
        }

        CompletableFuture<UseResult> result = new CompletableFuture<>();

        // Check on the destination's region thread that the feet and head blocks are passable.
        Location target = to.clone();
        // Block states must be read on the thread owning the destination region, so the
        // passability check runs there on a copy of the stored location.
        this.service.plugin().schedulers().region(target, ignored -> {
            // Both the feet block and the block above it must be passable for a standing player to
            // fit.
            if (!target.getBlock().isPassable() || !target.clone().add(0, 1, 0).getBlock().isPassable()) {
                result.complete(UseResult.fail("abilities.hourglass.blocked"));
                return;
            }

            // The teleport is started from the bearer's own entity thread. The third argument
            // completes the future with null if the task does not run.
            ScheduledTask scheduled = this.service.plugin().schedulers().entity(
                    bearer,
                    ignored2 -> Hourglass.this.rewind(bearer, moment, target, numbers, result),
                    () -> result.complete(null));
            // A null task means nothing was scheduled, so the future is completed here instead of
            // being left pending forever.
            if (scheduled == null) {
                result.complete(null);
            }
        });
        return result;
    }

    private void rewind(
            Player bearer,
            Moment moment,
            Location to,
            AbilityNumbers numbers,
            CompletableFuture<UseResult> result) {
        // Time has passed since use() ran, so the bearer may have died or given up the relic in
        // the meantime. In that case no result is reported.
        if (bearer.isDead() || !this.service.isBearer(bearer, ID)) {
            result.complete(null);
            return;
        }
        // Captured before teleporting so the departure particles appear where the bearer left
        // from.
        Location from = bearer.getLocation();

        // whenComplete may run on any thread, so the follow-up work is scheduled back onto the
        // bearer's entity thread.
        bearer.teleportAsync(to, PlayerTeleportEvent.TeleportCause.PLUGIN).whenComplete((moved, error) -> {
            ScheduledTask after = this.service.plugin().schedulers().entity(
                    bearer,
                    ignored -> {
                        // Boolean.TRUE.equals also covers a null moved value when the teleport
                        // finished with an error.
                        if (!Boolean.TRUE.equals(moved) || bearer.isDead()) {
                            result.complete(UseResult.fail("abilities.hourglass.blocked"));
                            return;
                        }
                        // Restore the recorded health, clamped to the bearer's current maximum.
                        AttributeInstance max = bearer.getAttribute(Attribute.MAX_HEALTH);
                        // Without a max-health attribute, the recorded health serves as its own
                        // upper bound.
                        double maxHealth = max == null ? moment.health() : max.getValue();
                        // For example, a recorded 30 with a current maximum of 20 restores 20, and
                        // a recorded 0.2 restores 0.5. The lower bound means the rewind never sets
                        // the bearer's health to zero.
                        bearer.setHealth(Math.clamp(moment.health(), 0.5D, maxHealth));
                        // Clears the fall distance built up before the teleport, so landing does
                        // not apply it.
                        bearer.setFallDistance(0.0F);
                        // The departure point may lie in another region, so the particles are
                        // spawned on that region's thread.
                        this.service.plugin().schedulers().region(from, done ->
                                from.getWorld().spawnParticle(
                                        Particle.REVERSE_PORTAL, from.add(0, 1, 0), 30, 0.3D, 0.6D, 0.3D, 0.05D));
                        bearer.getWorld().playSound(bearer.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0F, 1.6F);
                        this.service.actionBar(bearer, "abilities.hourglass.used", this.service.relic(ID,
                                Placeholder.unparsed("seconds", trim(numbers.number("rewind-seconds")))));
                        result.complete(UseResult.success());
                    },
                    () -> result.complete(null));
            if (after == null) {
                result.complete(null);
            }
        });
    }

    /** Formats whole numbers without a trailing ".0", so 90.0 reads "90". */
    static String trim(double number) {
        // Only whole values go through long. For example, 5.0 gives "5" and 2.5 stays "2.5".
        return number == Math.rint(number) ? Long.toString((long) number) : Double.toString(number);
    }
}
