/*
 * Gives the bearer a forward dash on activation, a double jump, and scaled fall damage. onJump
 * grants flight in survival or adventure and adds the player to armed. watch then polls every
 * WATCH_TICKS ticks until the player lands, passes the safe fall distance or leaves those modes,
 * and then disarms them. A second jump press in the air raises a flight toggle, which
 * onToggleFlight cancels and turns into a push. disarm revokes flight only for players in armed,
 * so a flight grant that onJump did not make is left alone.
 */
package dev.heartbeat.ability;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.heartbeat.relic.RelicType;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.util.Vector;

/**
 * Gale Boots — forward dash and a double jump. A jump briefly allows flight;
 * it is taken away again once the bearer lands, falls past the safe fall
 * distance, or leaves survival/adventure.
 */
final class GaleBoots implements RelicAbility, Listener {

    static final String ID = "gale_boots";
    private static final int WATCH_TICKS = 2;

    /** Fallback when the player has no safe-fall-distance attribute. */
    private static final double DEFAULT_SAFE_FALL = 3.0;

    private final AbilityService service;
    /** Players currently holding an armed double-jump window. */
    private final Set<UUID> armed = ConcurrentHashMap.newKeySet();

    GaleBoots(AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public void lost(Player player) {
        disarm(player);
    }

    /** Game modes in which relic flight is managed. */
    private static boolean survival(Player player) {
        return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        // Velocity is set outright: the flattened look direction scaled by AbilityMath.dashSpeed,
        // then setY replaces the vertical part with dash-lift.
        double lift = numbers.number("dash-lift");
        Vector forward = flatLook(bearer);
        bearer.setVelocity(forward.multiply(AbilityMath.dashSpeed(
                numbers.number("dash-blocks"), lift)).setY(lift));
        // Clears accumulated fall distance so a dash taken mid-fall does not carry that fall's
        // damage.
        bearer.setFallDistance(0f);
        bearer.getWorld().spawnParticle(Particle.GUST, bearer.getLocation().add(0, 0.5, 0), 3, 0.3, 0.2, 0.3, 0);
        bearer.getWorld().playSound(bearer.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1f, 1.2f);
        service.actionBar(bearer, "abilities.gale_boots.used", service.relic(ID));
        return CompletableFuture.completedFuture(UseResult.success());
    }

    /** Horizontal, renormalized: looking at the sky can't dash you upward. */
    private static Vector flatLook(Player player) {
        Vector look = player.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves an almost zero horizontal vector that cannot be
        // normalized meaningfully, so a zero vector is returned and the push only lifts.
        return look.lengthSquared() < 1e-6 ? new Vector() : look.normalize();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        if (!survival(player) || player.getAllowFlight()) {
            return; // never store a flight bit over an existing grant; watch() can't tell ours from theirs
        }
        if (!service.isBearer(player, ID)) {
            return;
        }
        // With flight allowed, the next jump press in mid-air raises a PlayerToggleFlightEvent,
        // which onToggleFlight handles.
        player.setAllowFlight(true);
        armed.add(player.getUniqueId());
        watch(player);
    }

    private void watch(Player player) {
        service.plugin().schedulers().entityDelayed(player, t -> {
            if (!armed.contains(player.getUniqueId())) {
                return;
            }
            boolean stillAirborne = !player.isOnGround();
            // Compares against the SAFE_FALL_DISTANCE attribute, or DEFAULT_SAFE_FALL when it is
            // missing: at 3.0, a fall distance of exactly 3.0 already disarms.
            boolean pastSafeFall = player.getFallDistance() >= safeFall(player);
            if (!stillAirborne || pastSafeFall || !survival(player)) {
                disarm(player);
            } else {
                watch(player);
            }
        }, () -> armed.remove(player.getUniqueId()), WATCH_TICKS);
    }

    private static double safeFall(Player player) {
        AttributeInstance safe = player.getAttribute(Attribute.SAFE_FALL_DISTANCE);
        return safe == null ? DEFAULT_SAFE_FALL : safe.getValue();
    }

    /** No-op unless we armed it: a bare allow-flight bit could be someone else's grant. */
    private void disarm(Player player) {
        // The armed mark is dropped in any mode, but flight is only revoked in survival or
        // adventure, so flight in other modes is untouched.
        if (armed.remove(player.getUniqueId()) && survival(player)) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        if (!event.isFlying() || !armed.contains(player.getUniqueId()) || !survival(player)) {
            return;
        }
        // Cancelling keeps the player from entering real flight; disarm then revokes the grant, so
        // each jump gives one double jump.
        event.setCancelled(true);
        disarm(player);
        var type = service.plugin().registry().get(ID).orElse(null);
        if (type == null || !service.isBearer(player, ID)) {
            return; // stale window; the toggle is still cancelled
        }
        AbilityNumbers numbers = service.numbers(type);
        // The horizontal push is the flat look times double-jump-forward; setY then sets the
        // vertical speed to double-jump-strength.
        player.setVelocity(flatLook(player).multiply(numbers.number("double-jump-forward"))
                .setY(numbers.number("double-jump-strength")));
        // The height fallen before the double jump no longer counts toward fall damage.
        player.setFallDistance(0f);
        player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 8, 0.3, 0.05, 0.3, 0.02);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_JUMP, 0.8f, 1.4f);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(EntityDamageEvent event) {
        // Only plain fall damage is scaled
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL
                || event.getDamageSource().getDamageType() != DamageType.FALL
                || !(event.getEntity() instanceof Player player) || !service.isBearer(player, ID)) {
            return;
        }
        // 8 damage with a multiplier of 0.5 becomes 4; if the relic type is not registered, the
        // damage stays unchanged.
        service.plugin().registry().get(ID).ifPresent(type -> event.setDamage(
                event.getDamage() * service.numbers(type).number("fall-damage-multiplier")));
    }
}
