package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * A short grace window after claiming a relic:
 *
 * <ul>
 *   <li>While it runs, damage to the player is cancelled, except for the causes in {@link #ALWAYS}.</li>
 *   <li>It ends when the time runs out, when the player attacks another player, or when the player
 *       quits.</li>
 * </ul>
 */
public final class ClaimProtection implements Listener {

    /** Damage causes that are never cancelled, even while protected. */
    private static final Set<EntityDamageEvent.DamageCause> ALWAYS =
            EnumSet.of(
                    EntityDamageEvent.DamageCause.VOID,
                    EntityDamageEvent.DamageCause.KILL,
                    EntityDamageEvent.DamageCause.WORLD_BORDER,
                    EntityDamageEvent.DamageCause.SUICIDE);

    private final HeartbeatPlugin plugin;
    /**
     * Maps player UUID to the wall-clock millisecond when protection ends.
     */
    private final Map<UUID, Long> until = new ConcurrentHashMap<>();

    public ClaimProtection(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Start a window for a new holder and tell them about it. */
    public void grant(Player player) {
        int seconds = plugin.settings().transfer().claimProtectionSeconds();
        // Zero or negative seconds disables the window entirely.
        if (seconds <= 0) return;
        // Example: 10 seconds gives an end 10,000 ms from now; the long multiply avoids int
        // overflow.
        long ends = System.currentTimeMillis() + seconds * 1000L;
        until.put(player.getUniqueId(), ends);
        player.sendMessage(plugin.messages()
                .get("claim-protection.started", Placeholder.unparsed("seconds", Integer.toString(seconds))));

        plugin.schedulers().entityDelayed(player, task -> {
            // Removing only if the end still matches keeps an old timer from ending a newer grant
            // or one already ended by an attack.
            if (until.remove(player.getUniqueId(), ends)) {
                player.sendMessage(plugin.messages().get("claim-protection.ended"));
            }
        }, null, seconds * 20L);
    }

    public boolean isProtected(UUID player) {
        Long ends = until.get(player);
        if (ends == null) return false;
        // Expiry is checked lazily too, so protection ends on time even if the scheduled task
        // lags.
        if (System.currentTimeMillis() >= ends) {
            until.remove(player, ends);
            return false;
        }
        return true;
    }

    // Damage

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // These causes must always land so a protected player cannot stay in the void or dodge
        // kill commands.
        if (ALWAYS.contains(event.getCause())) return;
        if (isProtected(player.getUniqueId())) event.setCancelled(true);
    }

    /**
     * Breaking the window: a protected player who damages another player, directly or through
     * something they caused, loses protection. Watched at {@code MONITOR}, also for cancelled hits.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity cause = event.getDamageSource().getCausingEntity();
        if (!(event.getEntity() instanceof Player) || !(cause instanceof Player attacker)) return;
        // Hurting oneself does not end the window.
        if (attacker.equals(event.getEntity())) return;
        attacked(attacker);
    }

    /** Ends the window early because the player attacked someone. */
    public void attacked(Player attacker) {
        if (until.remove(attacker.getUniqueId()) != null) {
            attacker.sendMessage(plugin.messages().get("claim-protection.ended-attack"));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Protection does not survive a rejoin.
        until.remove(event.getPlayer().getUniqueId());
    }
}
