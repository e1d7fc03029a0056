package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * Storm Crown — right-click to strike the living thing in the crosshair with lightning.
 *
 * <p>When {@code requires-open-sky} is set, the bearer must have open sky above them.
 * The strike itself is only a visual {@code strikeLightningEffect}; the damage is applied
 * separately through a lightning {@link DamageSource} attributed to the bearer.
 *
 * <p>The bearer is immune to lightning damage and lightning fire while carrying the crown.
 */
final class StormCrown implements RelicAbility, Listener {

    static final String ID = "storm_crown";
    private static final double AIM_SIZE = 0.3;

    private final AbilityService service;

    StormCrown(final AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public CompletableFuture<UseResult> use(
            final Player bearer, final RelicType type, final AbilityNumbers numbers
    ) {
        // The sky check runs before the ray trace, so a bearer under cover gets the no-sky message
        // even when a target is in range.
        if (numbers.flag("requires-open-sky") && !openSky(bearer)) {
            return CompletableFuture.completedFuture(UseResult.fail("abilities.storm_crown.no-sky"));
        }

        final double range = numbers.number("range-blocks");
        final Location eye = bearer.getEyeLocation();
        // Fluids are ignored so water does not stop the trace, and the filter keeps the bearer,
        // armor stands and spectators from being picked; AIM_SIZE widens the ray so a near miss
        // still counts.
        final RayTraceResult hit = bearer.getWorld().rayTrace(
                eye, eye.getDirection(), range, FluidCollisionMode.NEVER, true, AIM_SIZE,
                entity -> isTarget(bearer, entity)
        );

        // A block hit also returns a non-null result with no entity, so both cases fall through to
        // the no-target message.
        if (hit == null || !(hit.getHitEntity() instanceof final LivingEntity target)) {
            return CompletableFuture.completedFuture(UseResult.fail(
                    "abilities.storm_crown.no-target", Placeholder.unparsed("range", Long.toString(Math.round(range)))
            ));
        }

        // Players are named by their plain name, other entities by their display component.
        final TagResolver targetName = target instanceof final Player player
                ? Placeholder.unparsed("target", player.getName())
                : Placeholder.component("target", target.name());
        final UUID bearerId = bearer.getUniqueId();
        // Captured now, before the strike runs on the target's thread.
        final Location bearerAt = bearer.getLocation();
        final Component struck = service.plugin().messages().get(
                "abilities.storm_crown.struck",
                service.relic(ID, Placeholder.unparsed("player", bearer.getName()))
        );
        final double hearts = numbers.number("damage-hearts");
        final int shockTicks = numbers.ticks("shock-seconds");
        // Config levels start at 1 while potion amplifiers start at 0, so level 2 gives amplifier
        // 1; a level of 0 or below clamps to 0.
        final int shockAmplifier = Math.max(0, (int) numbers.number("shock-weakness-level") - 1);

        // The last argument is the result returned when the target task cannot run, reported as no
        // target.
        return service.onTarget(target, () -> {
            // Protection is judged on the target's thread, after any travel since the trace.
            if (!service.rules().canAffect(bearerId, bearerAt, target)) {
                return UseResult.fail("abilities.storm_crown.protected", targetName);
            }

            final Location at = target.getLocation();
            // Only the visual effect is spawned, so no real bolt sets fires or hits bystanders.
            target.getWorld().strikeLightningEffect(at);

            // Lightning damage attributed to the bearer, so kill messages point at them.
            target.damage(service.rules().damage(hearts, target), DamageSource.builder(DamageType.LIGHTNING_BOLT)
                    .withCausingEntity(bearer)
                    .withDirectEntity(bearer)
                    .withDamageLocation(at)
                    .build());

            // Shock: a surviving target is briefly weakened.
            if (shockTicks > 0 && !target.isDead()) {
                // Checked after damage so a target killed by the strike gets no effect.
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WEAKNESS, shockTicks, shockAmplifier
                ));
            }
            if (target instanceof final Player player) {
                player.sendMessage(struck);
            }

            service.actionBar(bearer, "abilities.storm_crown.used", service.relic(ID, targetName));
            return UseResult.success();
        }, UseResult.fail("abilities.storm_crown.no-target", Placeholder.unparsed(
                "range", Long.toString(Math.round(range))
        )));
    }

    private static boolean isTarget(final Player bearer, final Entity entity) {
        return entity instanceof LivingEntity
                && !(entity instanceof ArmorStand)
                && !entity.equals(bearer)
                && (!(entity instanceof final Player player) || player.getGameMode() != GameMode.SPECTATOR);
    }

    /**
     * True when nothing stands between the bearer's eyes and the sky, judged by the
     * MOTION_BLOCKING heightmap.
     */
    private static boolean openSky(final Player bearer) {
        final Location eye = bearer.getEyeLocation();
        // The highest motion-blocking block must sit strictly below the eye block; leaves or glass
        // above count as cover.
        return bearer.getWorld()
                .getHighestBlockYAt(eye.getBlockX(), eye.getBlockZ(), HeightMap.MOTION_BLOCKING)
                < eye.getBlockY();
    }

    /**
     * The bearer takes no lightning damage while carrying the crown.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        // Lightning damage from any source is cancelled, not only this crown's own strike.
        if (event.getCause() == EntityDamageEvent.DamageCause.LIGHTNING
                && event.getEntity() instanceof final Player player
                && service.isBearer(player, ID)) {
            event.setCancelled(true);
        }
    }

    /**
     * Nor is the bearer set alight by a lightning strike.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCombust(final EntityCombustByEntityEvent event) {
        // Only combustion caused by a lightning entity is blocked; fire from other sources still
        // applies.
        if (event.getCombuster() instanceof LightningStrike
                && event.getEntity() instanceof final Player player
                && service.isBearer(player, ID)) {
            event.setCancelled(true);
        }
    }
}
