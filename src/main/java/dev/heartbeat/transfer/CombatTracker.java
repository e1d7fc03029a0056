package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Remembers the last player to hit each player. The record only counts for
 * {@code combat-tag-seconds} after the hit.
 */
public final class CombatTracker implements Listener {

    private final HeartbeatPlugin plugin;

    public CombatTracker(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    public record Hit(UUID attacker, String attackerName, long at) {}

    /** Who finished a player; {@code online} is null when they are not online. */
    public record Killer(UUID id, String name, Player online) {}

    /**
     * Keyed by victim; only the latest hit is kept, so a newer attacker replaces the older one.
     */
    private final Map<UUID, Hit> lastHit = new ConcurrentHashMap<>();

    /**
     * Cancelled hits are ignored, so a blocked attack never tags a victim.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Entity cause = event.getDamageSource().getCausingEntity();
        // Self-inflicted damage never tags the player as their own attacker.
        if (!(cause instanceof Player attacker) || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        lastHit.put(victim.getUniqueId(),
                new Hit(attacker.getUniqueId(), attacker.getName(), System.currentTimeMillis()));
    }

    /** The most recent attacker still inside the combat window. */
    public Optional<Hit> lastAttacker(UUID victim) {
        Hit hit = lastHit.get(victim);
        long tagMillis = plugin.settings().transfer().combatTagSeconds() * 1000L;
        // Example: with 15 seconds the window is 15,000 ms; a hit exactly that old still counts.
        if (hit == null || System.currentTimeMillis() - hit.at() > tagMillis) return Optional.empty();
        return Optional.of(hit);
    }

    /**
     * Who finished {@code victim}: their direct killer if there was one, otherwise their last attacker,
     * as long as that is recent enough. {@code null} when nobody can be named.
     */
    public Killer killerOf(Player victim) {
        Player killer = victim.getKiller();
        // A player recorded as their own killer is ignored in favour of the last attacker.
        if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
            return new Killer(killer.getUniqueId(), killer.getName(), killer);
        }
        return lastAttacker(victim.getUniqueId())
                .map(hit -> new Killer(hit.attacker(), hit.attackerName(),
                        plugin.getServer().getPlayer(hit.attacker())))
                .orElse(null);
    }

    public void forget(UUID player) {
        // Only drops the victim's record; entries naming this player as attacker remain.
        lastHit.remove(player);
    }
}
