/*
 * carried() keeps a slowness effect through PassiveEffects, and use() applies resistance and
 * finishes immediately. Both listeners share one FightGuard. onAttack records when the bearer
 * strikes another entity. onHurt asks the guard whether a hit from another entity is the first of
 * a fight within combat-reset-seconds, and cancels that hit if so. lost() clears the slowness and
 * makes the guard forget the bearer.
 */
package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Iron Aegis: slowness while carried, resistance when used, and the first hit the bearer takes
 * from another entity in a fight is cancelled.
 */
final class IronAegis implements RelicAbility, Listener {

    static final String ID = "iron_aegis";

    private final AbilityService service;
    /**
     * Holds per-bearer fight state by UUID. It is updated by onAttack, queried by onHurt and
     * cleared by lost().
     */
    private final FightGuard fights = new FightGuard();

    IronAegis(AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public void carried(Player bearer, RelicType type, AbilityNumbers numbers) {
        // The config gives a level, so level 1 becomes amplifier 0. PassiveEffects raises any
        // negative result to 0.
        PassiveEffects.keep(bearer, PotionEffectType.SLOWNESS, (int) numbers.number("slowness-level") - 1);
    }

    @Override
    public void lost(Player player) {
        PassiveEffects.clear(player, PotionEffectType.SLOWNESS);
        this.fights.forget(player.getUniqueId());
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        // For example, level 2 gives amplifier 1, and a level of 0 or below gives amplifier 0.
        int amplifier = Math.max(0, (int) numbers.number("resistance-level") - 1);
        bearer.addPotionEffect(new PotionEffect(
                PotionEffectType.RESISTANCE, numbers.ticks("resistance-seconds"), amplifier, false, true, true));
        bearer.getWorld().playSound(bearer.getLocation(), Sound.ITEM_ARMOR_EQUIP_NETHERITE, 1.0F, 0.7F);
        bearer.getWorld().spawnParticle(Particle.WAX_ON, bearer.getLocation().add(0, 1, 0), 20, 0.4D, 0.6D, 0.4D, 0.0D);
        this.service.actionBar(bearer, "abilities.iron_aegis.used", this.service.relic(
                ID, Placeholder.unparsed("seconds", Hourglass.trim(numbers.number("resistance-seconds")))));
        return CompletableFuture.completedFuture(UseResult.success());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHurt(EntityDamageByEntityEvent event) {
        Entity cause = event.getDamageSource().getCausingEntity();
        // Only damage to a player from some other causing entity counts. Self-inflicted hits and
        // hits with no causing entity are left alone.
        if (!(event.getEntity() instanceof Player bearer) || cause == null || cause.equals(bearer)) {
            return;
        }
        if (!this.service.isBearer(bearer, ID)) {
            return;
        }
        // The relic type is needed to read its configured numbers. If it is not registered, the
        // hit goes through unchanged.
        RelicType type = this.service.plugin().registry().get(ID).orElse(null);
        if (type == null) {
            return;
        }
        long reset = this.service.numbers(type).millis("combat-reset-seconds");
        // When the guard reports a first hit, the whole hit is cancelled rather than reduced.
        if (this.fights.firstHit(bearer.getUniqueId(), System.currentTimeMillis(), reset)) {
            event.setCancelled(true);
            bearer.getWorld().playSound(bearer.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0F, 0.8F);
            this.service.actionBar(bearer, "abilities.iron_aegis.absorbed", this.service.relic(ID));
        }
    }

    /**
     * MONITOR with ignoreCancelled means only attacks that survived every other handler mark the
     * bearer as in combat.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity cause = event.getDamageSource().getCausingEntity();
        if (cause instanceof Player attacker
                && !attacker.equals(event.getEntity())
                && this.service.isBearer(attacker, ID)) {
            this.fights.combat(attacker.getUniqueId(), System.currentTimeMillis());
        }
    }
}
