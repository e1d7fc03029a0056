/*
 * Hooks player death, respawn and quit, and passes relics and awakening maps on through
 * TransferService. The death handler is not an annotated method. registerDeath attaches it under a
 * separate hook listener so its priority comes from configuration and can be moved at runtime.
 * onDeath first strips tracked relic items from the drops and, with keep-inventory, from the
 * inventory, then asks the service to move relics and maps if the victim held any. onQuit counts a
 * combat log as a kill when configured, removes the items of relics and maps that actually left,
 * and both death and quit end by forgetting the player's combat state.
 */
package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;

import java.util.Iterator;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Passes relics and maps on when a player dies or leaves while in combat.
 */
public final class TransferListener implements Listener {

    private final HeartbeatPlugin plugin;
    private final TransferService transfers;

    public TransferListener(HeartbeatPlugin plugin, TransferService transfers) {
        this.plugin = plugin;
        this.transfers = transfers;
    }

    /**
     * An empty listener used only as the registration handle, so unregistering it removes the
     * death handler and leaves this class's annotated handlers in place.
     */
    private final Listener deathHook = new Listener() {};
    /**
     * Null until the first call, so the first registration always goes through.
     */
    private EventPriority deathPriority;

    /** Registers the death handler at the configured priority, so a config reload changes it in place. */
    public synchronized void registerDeath(EventPriority priority) {
        // Asking for the priority already in use does nothing. The method is synchronized so the
        // unregister and register pair cannot interleave with another call.
        if (priority == deathPriority) return;
        PlayerDeathEvent.getHandlerList().unregister(deathHook);
        plugin.getServer().getPluginManager().registerEvent(PlayerDeathEvent.class,
                deathHook, priority, (l, e) -> {
                    // The executor receives a generic event, so only PlayerDeathEvent instances
                    // reach onDeath. The final true makes Bukkit skip cancelled events.
                    if (e instanceof PlayerDeathEvent death) onDeath(death);
                }, plugin, true);
        deathPriority = priority;
    }

    void onDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        // Stripping runs for every death, bearer or not, and before any transfer, so tracked relic
        // items never fall to the ground.
        stripTracked(event);
        UUID id = victim.getUniqueId();
        boolean bearer = plugin.relics().countHeldBy(id) > 0;
        boolean holder = !plugin.relics().mapsHeldBy(id).isEmpty();

        if (bearer || holder) {
            // Killer may be null, which TransferService treats as a plain death with no one to
            // receive the relic.
            CombatTracker.Killer killer = transfers.combat().killerOf(victim);
            org.bukkit.Location where = victim.getLocation();
            // False marks this as a real death, not a combat log.
            transfers.relicsLost(victim, killer, false, where);
            transfers.mapsLost(victim, killer, where);
        }
        // Runs whether or not anything was held, so combat state never outlives the death.
        transfers.combat().forget(id);
    }

    /**
     * Removes tracked relic items from the drops and, with keep-inventory, from the inventory.
     */
    private void stripTracked(PlayerDeathEvent event) {
        dev.heartbeat.relic.RelicItems items = plugin.relicItems();

        // Removal goes through the iterator because the drop list is changed while it is being
        // walked.
        Iterator<org.bukkit.inventory.ItemStack> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            if (items.isTracked(drops.next())) drops.remove();
        }

        // With keep-inventory the items would survive the respawn, so each slot holding a tracked
        // item is cleared.
        if (event.getKeepInventory()) {
            org.bukkit.inventory.PlayerInventory inventory = event.getPlayer().getInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (items.isTracked(inventory.getItem(slot))) inventory.setItem(slot, null);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Scans one tick after the respawn.
        plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, true), null, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // A quit during shutdown changes nothing.
        if (plugin.getServer().isStopping()) return;

        // Only when combat logs count as kills does the last attacker become the killer. Their
        // online Player is looked up now and is null if they have also left.
        CombatTracker.Killer killer = plugin.settings().transfer().combatLogCountsAsKill()
                ? transfers.combat().lastAttacker(id)
                .map(hit -> new CombatTracker.Killer(hit.attacker(), hit.attackerName(),
                        plugin.getServer().getPlayer(hit.attacker())))
                .orElse(null)
                : null;

        org.bukkit.Location at = player.getLocation();

        // With no killer the relics stay with the player who logs out. Each relic that did leave
        // has its item taken from their inventory.
        if (killer != null) {
            for (String relicId : transfers.relicsLost(player, killer, true, at)) {
                plugin.relicActions().removeFromPlayer(player, relicId);
            }
        }

        // The map list is read before mapsLost runs, so it can be compared with the records
        // afterwards. Maps leave even with no killer, since mapsLost drops them where the player
        // stood.
        java.util.List<Awakening> maps = plugin.relics().mapsHeldBy(id);
        transfers.mapsLost(player, killer, at);
        for (Awakening map : maps) {
            Awakening current = plugin.relics().awakening(map.relicId());
            // The item is removed only when the record no longer shows this player as the map
            // holder. A map whose save failed stays in both the record and the inventory.
            if (current == null || !current.isMapHeldBy(id)) {
                plugin.awakenings().removeMaps(player, map.relicId());
            }
        }

        transfers.combat().forget(id);
    }
}
