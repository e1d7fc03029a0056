package dev.heartbeat.heartbeat;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.RelicRecord;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Keeps relic and map bearers off the locator bar by zeroing their waypoint transmit range
 * with a transient -1 scalar modifier. The modifier is re-checked on join and whenever a
 * relic's or map's holder changes.
 */
public final class LocatorBar implements Listener {

    private final HeartbeatPlugin plugin;
    private final NamespacedKey key;

    public LocatorBar(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "hidden_bearer");
    }

    /** The bearer has changed: syncs the old and the new holder, once if they're the same player. */
    public void changed(RelicRecord before, RelicRecord after) {
        if (before != null && before.holder() != null) {
            sync(before.holder());
        }
        // When the holder is unchanged, the second sync is skipped so the player is scheduled only
        // once.
        if (after.holder() != null && (before == null || !after.holder().equals(before.holder()))) {
            sync(after.holder());
        }
    }

    /** The map's bearer changed: both the old and the new holder get synced, where there is one. */
    public void awakeningChanged(Awakening before, Awakening after) {
        if (before != null && before.mapHolder() != null) {
            sync(before.mapHolder());
        }
        // Unlike changed(), the new state may be null here, and then only the old holder is
        // synced.
        if (after != null && after.mapHolder() != null
                && (before == null || !after.mapHolder().equals(before.mapHolder()))) {
            sync(after.mapHolder());
        }
    }

    /**
     * Re-applies the modifier to everyone online on their own scheduler.
     */
    public void syncAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            plugin.schedulers().entity(player, task -> apply(player), null);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Join runs on the player's own thread already, so the modifier is applied directly
        // without scheduling.
        apply(event.getPlayer());
    }

    private void sync(UUID playerId) {
        Player player = plugin.getServer().getPlayer(playerId);
        // An offline holder is skipped; onJoin applies the modifier when they return.
        if (player != null) {
            plugin.schedulers().entity(player, task -> apply(player), null);
        }
    }

    /**
     * Zero the attribute while the hiding is on and they carry a relic or a map;
     * take it off otherwise.
     */
    void apply(Player player) {
        AttributeInstance range = player.getAttribute(Attribute.WAYPOINT_TRANSMIT_RANGE);
        if (range == null) {
            return; // no such attribute: nothing to hide from
        }
        // Maps count too, not just relics.
        boolean hide = plugin.settings().heartbeat().hideBearersFromLocatorBar()
                && (plugin.relics().countHeldBy(player.getUniqueId()) > 0
                || !plugin.relics().mapsHeldBy(player.getUniqueId()).isEmpty());
        // The keyed modifier is tested first so it is never added twice, since adding a duplicate
        // key fails.
        boolean hidden = range.getModifier(key) != null;
        if (hide && !hidden) {
            // Multiplying by 1 + (-1) brings the transmit range to 0. Being transient, the
            // modifier isn't saved with the player, which is why onJoin applies it again.
            range.addTransientModifier(new AttributeModifier(key, -1.0,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        } else if (!hide && hidden) {
            range.removeModifier(key);
        }
    }
}
