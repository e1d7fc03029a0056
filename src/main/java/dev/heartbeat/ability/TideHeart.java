/*
 * Tide Heart keeps water breathing and dolphin's grace on its bearer while carried and clears them
 * when lost. On use it works out a pull radius, then schedules one task per nearby player through
 * the service's onTarget, each reporting whether that player was pulled. countOnBearer tallies
 * those reports, marks the bearer as having attacked if any player was pulled, and shows the count
 * on the action bar. use completes with success at once, before any target task has run.
 */
package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Tide Heart — right-click to pull every player nearby toward you.
 *
 * <p>Pulled players are <em>set to</em> a closing speed aimed at the bearer rather than
 * given one extra push: the current velocity is replaced, not added to. In and out of
 * water is handled by changing the <em>radius</em> rather than the pull; see
 * {@link AbilityMath#pullRadius}.
 */
final class TideHeart implements RelicAbility {

    /**
     * Shared by relicId and every service.relic call, so it must match the relic's configured id.
     */
    static final String ID = "tide_heart";

    private final AbilityService service;

    TideHeart(final AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public void carried(final Player bearer, final RelicType type, final AbilityNumbers numbers) {
        // Re-applied on each carried call, and undone by the matching clear calls in lost.
        PassiveEffects.keep(bearer, PotionEffectType.WATER_BREATHING);
        PassiveEffects.keep(bearer, PotionEffectType.DOLPHINS_GRACE);
    }

    @Override
    public void lost(final Player player) {
        PassiveEffects.clear(player, PotionEffectType.WATER_BREATHING);
        PassiveEffects.clear(player, PotionEffectType.DOLPHINS_GRACE);
    }

    @Override
    public CompletableFuture<UseResult> use(
            final Player bearer, final RelicType type, final AbilityNumbers numbers
    ) {
        final double radius = AbilityMath.pullRadius(
                numbers.number("pull-radius-blocks"),
                numbers.number("dry-land-range-multiplier"),
                bearer.isInWater()
        );
        final double strength = numbers.number("pull-strength");
        final double lift = numbers.number("pull-lift");
        final int fatigueTicks = numbers.ticks("fatigue-seconds");
        // The configured level counts from 1, while the potion amplifier counts from 0: level 2
        // gives amplifier 1, and levels of 0 or 1 both give 0.
        final int fatigueAmplifier = Math.max(0, (int) numbers.number("fatigue-level") - 1);

        // Captured once, so the range check, the protection check and the pull direction all use
        // the bearer's position at activation time.
        final Location center = bearer.getLocation();
        final UUID bearerId = bearer.getUniqueId();
        final Component pulledMessage = service.plugin().messages().get(
                "abilities.tide_heart.pulled", service.relic(ID, Placeholder.unparsed("player", bearer.getName()))
        );

        final List<CompletableFuture<Boolean>> hits = new ArrayList<>();
        for (final Player target : center.getNearbyPlayers(radius)) {
            hits.add(service.onTarget(target, () -> {
                // Checked again inside the task because the target may have moved or changed world
                // since the candidate list was built; with radius 6, any squared distance above 36
                // is skipped.
                if (!target.getWorld().equals(center.getWorld()) || target.getLocation().distanceSquared(center) > radius * radius) {
                    return false;
                }
                if (!service.rules().canAffect(bearerId, center, target)) {
                    return false;
                }

                target.setVelocity(AbilityMath.pullVelocity(
                        target.getLocation().toVector(), center.toVector(), radius, strength, lift
                ));
                if (fatigueTicks > 0) {
                    target.addPotionEffect(new PotionEffect(
                            PotionEffectType.MINING_FATIGUE, fatigueTicks, fatigueAmplifier
                    ));
                }
                target.sendMessage(pulledMessage);
                return true;
            }, false));
        }

        // The horizontal spread of half the radius scales the splash with the pull area.
        bearer.getWorld().spawnParticle(Particle.SPLASH, center.clone().add(0, 0.5, 0), 120, radius / 2, 0.4, radius / 2, 0.1);
        bearer.getWorld().playSound(center, Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 0.8f);

        // Once anyone was pulled, the bearer counts as having attacked.
        service.countOnBearer(bearer, hits, pulled -> {
            // pulled is the number of tasks that returned true.
            if (pulled > 0) {
                service.plugin().transfers().protection().attacked(bearer);
            }
            service.actionBar(bearer, "abilities.tide_heart.used", service.relic(ID,
                    Placeholder.unparsed("count", Integer.toString(pulled))));
        });
        return CompletableFuture.completedFuture(UseResult.success());
    }
}
