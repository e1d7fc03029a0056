package dev.heartbeat.ability;

import dev.heartbeat.api.HeartbeatEvent;
import dev.heartbeat.api.HeartbeatTarget;
import dev.heartbeat.relic.RelicType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The Warden's Bell. Using it tolls a bell and marks every affected player within
 * the reveal radius with Glowing, and the bearer as well.
 *
 * <p>On every Heartbeat, the bearer also hears the beat of each other target within
 * the hear radius, played from that target's direction but pulled in to a few
 * blocks from the ear.</p>
 *
 * <p>The count shown to the bearer after use only includes players who actually
 * got the glow.</p>
 */
final class WardensBell implements RelicAbility, Listener
{
    /**
     * Relic ID this ability binds to; also the key used to look up the bearer, the relic type and
     * its message section.
     */
    static final String ID = "wardens_bell";

    /**
     * The furthest from the ear a played-back beat sits, in blocks.
     */
    private static final double SOUND_OFFSET_BLOCKS = 4.0;

    private final AbilityService service;

    WardensBell(AbilityService service)
    {
        this.service = service;
    }

    @Override
    public String relicId()
    {
        return ID;
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers)
    {
        // Compared squared below, so a radius of 0 glows only targets standing exactly on the
        // bearer's location.
        double radius = numbers.number("reveal-radius-blocks");
        // Built once and shared by every target and the bearer.
        PotionEffect glow = new PotionEffect(PotionEffectType.GLOWING, numbers.ticks("glow-seconds"),
                0, false, false, true);
        // Captured once; later checks measure from where the bearer stood at use, not where they
        // are when each target's task runs.
        Location center = bearer.getLocation();
        // Only the UUID goes into the target tasks, so they don't hold the bearer's Player across
        // schedulers.
        UUID bearerId = bearer.getUniqueId();

        // Resolved once, outside the loop.
        Component revealedMessage = service.plugin().messages().get(
                "abilities.wardens_bell.revealed",
                service.relic(ID, Placeholder.unparsed("player", bearer.getName())));

        // One future per nearby player, each completing true only if that target was glowed.
        List<CompletableFuture<Boolean>> hits = new ArrayList<>();
        for (Player target : center.getNearbyPlayers(radius))
        {
            // World, distance and rules are checked again on the target's own
            // scheduler, since the target may have moved in the meantime.
            hits.add(service.onTarget(target, () -> {
                // Squared distance avoids a square root; a target that changed world fails before
                // distanceSquared could reject the pair.
                if (!target.getWorld().equals(center.getWorld())
                        || target.getLocation().distanceSquared(center) > radius * radius
                        || !service.rules().canAffect(bearerId, center, target))
                {
                    // A skipped target still completes its future, with false, so the count isn't
                    // held back.
                    return false;
                }
                target.addPotionEffect(glow);
                target.sendMessage(revealedMessage);
                // The trailing false passed to onTarget is the value used when the target's task
                // can't run.
                return true;
            }, false));
        }
        // The bearer glows too.
        bearer.addPotionEffect(glow);
        // The bell tolls where the bearer stands.
        bearer.getWorld().playSound(center, Sound.BLOCK_BELL_USE, 2.0f, 0.6f);
        // Two sounds at the same spot: a low-pitched strike and a resonance at normal pitch.
        bearer.getWorld().playSound(center, Sound.BLOCK_BELL_RESONATE, 1.5f, 1.0f);

        // The message counts who actually got the glow, not who was nearby.
        service.countOnBearer(bearer, hits, revealed -> service.actionBar(bearer,
                "abilities.wardens_bell.used",
                service.relic(ID, Placeholder.unparsed("count", Integer.toString(revealed)))));

        // Success is returned at once; the glow on others lands asynchronously and never changes
        // the result.
        return CompletableFuture.completedFuture(UseResult.success());
    }

    /**
     * MONITOR with ignoreCancelled means this only sees beats that will actually fire, after other
     * plugins removed targets.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeartbeat(HeartbeatEvent event)
    {
        // Read on the event's thread; hear() checks bearing again on the listener's scheduler
        // since it may change in between.
        Player listener = service.bearer(ID);
        RelicType type = service.plugin().registry().get(ID).orElse(null);
        if (listener == null || type == null)
        {
            // Nobody bears the bell, or it isn't configured.
            return;
        }
        // Copied out of the event before it is handed to the bearer's scheduler.
        List<HeartbeatTarget> targets = List.copyOf(event.getTargets());
        AbilityNumbers numbers = service.numbers(type);
        // Runs on the bearer's own scheduler because the bearer's location and sound are touched
        // there.
        service.plugin().schedulers().entity(listener, task -> hear(listener, targets, numbers), null);
    }

    /**
     * Plays each beat back to the listener, on the listener's own scheduler.
     */
    private void hear(Player listener, List<HeartbeatTarget> targets, AbilityNumbers numbers)
    {
        // The bearer may have logged out or lost the bell between the event and this task.
        if (!listener.isOnline() || !service.isBearer(listener, ID))
        {
            return;
        }
        double radius = numbers.number("hear-radius-blocks");
        // Falls back to the warden heartbeat when the config has no value.
        String soundId = numbers.text("hear-sound", "entity.warden.heartbeat");
        net.kyori.adventure.sound.Sound sound;
        try
        {
            // Built per call so a config edit takes effect on the next beat; Key.key throws on a
            // malformed ID.
            sound = net.kyori.adventure.sound.Sound.sound(Key.key(soundId),
                    net.kyori.adventure.sound.Sound.Source.PLAYER,
                    (float) numbers.number("hear-volume"), (float) numbers.number("hear-pitch"));
        }
        catch (InvalidKeyException ex)
        {
            // A typo'd sound ID in relics.yml; log it and skip this beat.
            service.plugin().getLogger().log(Level.WARNING, "relics.yml: "
                    + "wardens_bell.ability.hear-sound '" + soundId + "' isn't a valid sound ID.", ex);
            return;
        }

        Location ear = listener.getEyeLocation();
        for (HeartbeatTarget target : targets)
        {
            Location at = target.getLocation();
            // The bearer's own beat is skipped, as is any target in another world or beyond the
            // hear radius.
            if (target.getBearer().equals(listener.getUniqueId())
                    || !at.getWorld().equals(ear.getWorld())
                    || at.distanceSquared(ear) > radius * radius)
            {
                continue;
            }
            // The beat is drawn in toward the ear along its direction, never past
            // the ear itself: a beat right beside its listener is simply heard there.
            Vector toward = at.toVector().subtract(ear.toVector());
            double distance = toward.length();
            // Example: a target 10 blocks away plays 4 blocks toward it; one 2.5 blocks away plays
            // at its true spot. A near-zero distance plays at the ear to avoid dividing by zero.
            Location from = distance < 1.0E-6 ? ear
                    : ear.clone().add(toward.multiply(Math.min(distance, SOUND_OFFSET_BLOCKS) / distance));
            listener.playSound(sound, from.getX(), from.getY(), from.getZ());
        }
    }
}
