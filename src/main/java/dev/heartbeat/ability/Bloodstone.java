/*
 * Gives the bearer lifesteal on melee hits, raised for a timed window after activation, and blocks
 * their natural healing. use puts a fresh token in the active map and schedules a task that
 * removes it only while it is still the current one. onHit reads that map to pick the active or
 * passive percentage and heals through heal, which fires a CUSTOM regain event first. onRegain
 * cancels only SATIATED and REGEN healing, so heal's CUSTOM event passes it.
 */
package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;

/** Bloodstone — passive lifesteal on melee hits; activation raises the lifesteal for a while. */
final class Bloodstone implements RelicAbility, Listener {

    static final String ID = "bloodstone";

    private final AbilityService service;

    /** One token per activation, so an older activation's timer cannot end a newer one. */
    private final Map<UUID, Object> active = new ConcurrentHashMap<>();

    Bloodstone(AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        // A new identity object per activation, and put replaces any older token, so a second cast
        // during the window restarts it instead of stacking.
        Object token = new Object();
        UUID id = bearer.getUniqueId();
        active.put(id, token);
        // The fallback callback also removes only this activation's token, so a newer activation
        // is left alone.
        service.plugin().schedulers().entityDelayed(bearer, t -> {
            // remove(id, token) succeeds only for this task's own token: with casts at 0s and 5s
            // and active-seconds 10, the first timer fires at 10s, finds the newer token and does
            // nothing, and the window ends at 15s with one ended message.
            if (active.remove(id, token)) {
                service.actionBar(bearer, "abilities.bloodstone.ended", service.relic(ID));
            }
        }, () -> active.remove(id, token), numbers.ticks("active-seconds"));
        bearer.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                bearer.getLocation().add(0, 1, 0), 12, 0.4, 0.5, 0.4, 0.1);
        bearer.getWorld().playSound(bearer.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.7f);
        service.actionBar(bearer, "abilities.bloodstone.used", service.relic(ID,
                Placeholder.unparsed(
                        "seconds", Hourglass.trim(numbers.number("active-seconds")))));
        return CompletableFuture.completedFuture(UseResult.success());
    }

    @Override
    public void lost(Player player) {
        // Removes whatever token is stored, so a pending timer later finds nothing and sends no
        // ended message.
        active.remove(player.getUniqueId());
    }

    /**
     * MONITOR means getFinalDamage already reflects other listeners' changes, and cancelled hits
     * heal nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Direct and sweep melee hits count; projectiles and other causes do not.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && event.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
            return;
        }
        if (!(event.getDamager() instanceof Player bearer) || !(event.getEntity() instanceof LivingEntity target)
                || target instanceof ArmorStand || service.isDecoy(target) || !service.isBearer(bearer, ID)
                || bearer.isDead()) {
            return;
        }
        var type = service.plugin().registry().get(ID).orElse(null);
        if (type == null) {
            return;
        }
        AbilityNumbers numbers = service.numbers(type);
        // An open window in the active map selects active-lifesteal-percent; otherwise the passive
        // rate applies.
        double percent = numbers.number(active.containsKey(bearer.getUniqueId())
                ? "active-lifesteal-percent" : "passive-lifesteal-percent");
        double heal = AbilityMath.lifesteal(event.getFinalDamage(), target.getHealth(), percent);
        if (heal > 0) {
            heal(bearer, heal);
        }
    }

    private void heal(Player bearer, double amount) {
        var event = new EntityRegainHealthEvent(bearer, amount, EntityRegainHealthEvent.RegainReason.CUSTOM);
        // Other listeners may cancel the regain or change its amount; the amount read back is what
        // gets applied.
        service.plugin().getServer().getPluginManager().callEvent(event);
        AttributeInstance max = bearer.getAttribute(Attribute.MAX_HEALTH);
        if (!event.isCancelled() && max != null) {
            // Clamped to max health: with max 20, health 18 and amount 5, health becomes 20.
            // Without a max-health attribute nothing is healed.
            bearer.setHealth(Math.min(max.getValue(), bearer.getHealth() + event.getAmount()));
        }
    }

    /** Bearers heal only through lifesteal: hunger and regeneration healing are cancelled. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent event) {
        if ((event.getRegainReason() == EntityRegainHealthEvent.RegainReason.SATIATED
                || event.getRegainReason() == EntityRegainHealthEvent.RegainReason.REGEN)
                && event.getEntity() instanceof Player player && service.isBearer(player, ID)) {
            event.setCancelled(true);
        }
    }
}
