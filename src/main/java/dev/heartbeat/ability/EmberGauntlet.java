/*
 * Makes the bearer immune to fire and lava damage and, after activation, lets a limited number of
 * melee hits set targets alight. use stores a charge count per player, and onHit spends one per
 * direct melee hit, removing the entry on the last. carried removes the charges when the bearer is
 * in water and starts the relic's cooldown, and lost drops them. The charges map is the only state
 * these methods share; onHit also clears it if the player no longer bears the relic.
 */
package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/** Ember Gauntlet — fire immunity; activation grants burning hits; water douses the charges. */
final class EmberGauntlet implements RelicAbility, Listener {

    static final String ID = "ember_gauntlet";

    /**
     * Damage causes that onFire cancels for the bearer.
     */
    private static final Set<EntityDamageEvent.DamageCause> FIRE = EnumSet.of(
            EntityDamageEvent.DamageCause.FIRE, EntityDamageEvent.DamageCause.FIRE_TICK,
            EntityDamageEvent.DamageCause.LAVA, EntityDamageEvent.DamageCause.HOT_FLOOR,
            EntityDamageEvent.DamageCause.CAMPFIRE);

    private final AbilityService service;
    private final Map<UUID, Integer> charges = new ConcurrentHashMap<>();

    EmberGauntlet(AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType type, AbilityNumbers numbers) {
        // The configured count is truncated and raised to at least one: 3.9 gives 3, while 0 or
        // 0.5 gives 1.
        int hits = Math.max(1, (int) numbers.number("burning-hits"));
        // put overwrites any leftover charges rather than adding to them.
        charges.put(bearer.getUniqueId(), hits);
        bearer.getWorld().spawnParticle(Particle.FLAME, bearer.getLocation().add(0, 1, 0),
                30, 0.4, 0.6, 0.4, 0.03);
        bearer.getWorld().playSound(bearer.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1f, 0.9f);
        service.actionBar(bearer, "abilities.ember_gauntlet.used",
                service.relic(ID, Placeholder.unparsed("hits", Integer.toString(hits))));
        return CompletableFuture.completedFuture(UseResult.success());
    }

    @Override
    public void carried(Player bearer, RelicType type, AbilityNumbers numbers) {
        // Water quenches the gauntlet's charges and opens its cooldown
        if (bearer.isInWater() && charges.remove(bearer.getUniqueId()) != null) {
            // Reached only when this call removed existing charges, so one activation is doused at
            // most once; per Cooldowns.start, a non-positive cooldown-seconds clears the cooldown
            // instead of starting it.
            service.cooldowns().start(ID, System.currentTimeMillis(), numbers.millis("cooldown-seconds"));
            bearer.getWorld().playSound(bearer.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1f, 1f);
            bearer.sendMessage(service.plugin().messages().get("abilities.ember_gauntlet.doused",
                    service.relic(ID)));
        }
    }

    @Override
    public void lost(Player player) {
        charges.remove(player.getUniqueId());
    }

    /**
     * LOW priority puts the cancellation in place before later listeners see the event.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFire(EntityDamageEvent event) {
        if (!FIRE.contains(event.getCause()) || !(event.getEntity() instanceof Player player)
                || !service.isBearer(player, ID)) {
            return;
        }
        event.setCancelled(true);
        // Only burning ticks put the bearer out; damage from standing in fire or lava is cancelled
        // but leaves their fire ticks as they are.
        if (event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK) {
            player.setFireTicks(0); // put the bearer out
        }
    }

    /** Each melee hit ignites its target until the charges run out. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Sweep hits and other causes neither ignite targets nor spend charges.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        if (!(event.getDamager() instanceof Player bearer) || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        // Checked before the registry lookup, so players without charges return early.
        Integer left = charges.get(bearer.getUniqueId());
        if (left == null) {
            return;
        }
        var type = service.plugin().registry().get(ID).orElse(null);
        if (type == null || !service.isBearer(bearer, ID)) {
            // No longer the bearer: drop the charges
            charges.remove(bearer.getUniqueId());
            return;
        }
        int burn = service.numbers(type).ticks("burn-seconds");
        // A target already burning for 100 ticks keeps 100 when burn-seconds gives 60, while one
        // at 20 rises to 60.
        target.setFireTicks(Math.max(target.getFireTicks(), burn)); // never shortens an existing blaze
        // With one charge left this hit spends it, so the entry is removed and the spent message
        // shown; with 3 left, 2 are stored and announced.
        if (left <= 1) {
            charges.remove(bearer.getUniqueId());
            service.actionBar(bearer, "abilities.ember_gauntlet.spent", service.relic(ID));
        } else {
            charges.put(bearer.getUniqueId(), left - 1);
            service.actionBar(bearer, "abilities.ember_gauntlet.hits-left",
                    service.relic(ID, Placeholder.unparsed("hits", Integer.toString(left - 1))));
        }
    }
}
