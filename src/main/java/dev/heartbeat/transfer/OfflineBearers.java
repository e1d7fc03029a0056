/*
 * Announces relic bearers who log out and releases their relics once they have been offline for
 * the configured limit. onQuit queues one Logout per held relic in pending, keyed by relic id, and
 * onJoin clears the returning player's queued entries and tells them about any relic released
 * while they were away. onHeartbeat empties pending and broadcasts each entry whose bearer is
 * still offline and still holds that relic. second scans every record and calls releaseRelic for
 * borne relics past the limit, which also records the player in released for their next join. Both
 * maps are concurrent and shared by these handlers.
 */
package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.relic.HoldTime;
import dev.heartbeat.relic.HoldTracker;
import dev.heartbeat.relic.RelicManager;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.StoredLocation;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.StorageException;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Announces when someone who's carrying a relic leaves, and lets it go if they stay gone too long.
 */
public final class OfflineBearers implements Listener {

    private final HeartbeatPlugin plugin;
    private final HoldTracker tracker;
    /**
     * The bearer's id, name and location at the moment of quitting, kept so the announcement can
     * still name them and say where they were after they are gone.
     */
    private record Logout(UUID bearer, String name, StoredLocation where) {}

    /** Each relic's last bearer, waiting for the next heartbeat to be announced. */
    private final Map<String, Logout> pending = new ConcurrentHashMap<>();

    /** Released bearers who come back to find out. */
    private final Map<UUID, String> released = new ConcurrentHashMap<>();

    public OfflineBearers(HeartbeatPlugin plugin, HoldTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // A quit while the server is stopping queues nothing, and neither does any quit when
        // offline announcements are turned off.
        if (plugin.getServer().isStopping() || !plugin.settings().antiHoarding().announceOfflineBearers()) return;
        // Their location as it is when they go.
        StoredLocation where = StoredLocation.of(player.getLocation());
        // The key is the relic id, so a later quit by that relic's bearer replaces the earlier
        // entry instead of adding a second one.
        for (RelicRecord record : plugin.relics().heldBy(player.getUniqueId())) {
            pending.put(record.relicId(), new Logout(player.getUniqueId(), player.getName(), where));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Coming back before the next heartbeat cancels the announcement for every relic this
        // player was queued for.
        pending.values().removeIf(logout -> logout.bearer().equals(player.getUniqueId()));
        // Removing the entry means the message is shown once. The map holds one relic id per
        // player, so a later release overwrites an earlier one and only that relic is named.
        String relicId = released.remove(player.getUniqueId());
        if (relicId != null) {
            // If the relic type is no longer registered, nothing is sent.
            plugin.registry().get(relicId).ifPresent(type -> player.sendMessage(
                    plugin.messages().get("offline.released-you", plugin.texts().relic(type))));
        }
    }

    /** Announces each pending logout of a bearer who is still offline and still holds the relic. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeartbeat(dev.heartbeat.api.HeartbeatEvent event) {
        // A limit of zero or less means relics are never released, and the broadcast uses the
        // no-release message instead.
        long release = plugin.settings().antiHoarding().offlineReleaseMillis();

        for (var entry : pending.entrySet()) {
            // remove(key, value) succeeds only if the entry still maps to this same Logout, so an
            // entry replaced by a newer quit in the meantime is skipped and handled on a later
            // heartbeat. Every entry that is taken is gone afterwards, whether or not it gets
            // announced.
            if (!pending.remove(entry.getKey(), entry.getValue())) continue;
            Logout logout = entry.getValue();
            RelicRecord record = plugin.relics().record(entry.getKey());
            dev.heartbeat.relic.RelicType type = plugin.registry().get(entry.getKey()).orElse(null);
            // The entry is dropped silently if the record or type is gone, the relic now has
            // another holder, or the bearer is back online.
            if (record == null || type == null
                    || !record.isHeldBy(logout.bearer())
                    || plugin.getServer().getPlayer(logout.bearer()) != null) continue;

            // Time left until the release, scaled for display.
            long left = Math.max(0, release - tracker.get(record)
                    .offlineMillis()) / plugin.settings().timeScale();
            // The remaining time is clamped before it is divided. A limit of 600 000 ms with 150
            // 000 ms offline and a time scale of 1 gives 450 000 ms; offline time past the limit
            // gives 0. The player name is inserted unparsed, so it is shown as plain text.
            net.kyori.adventure.text.minimessage.tag.resolver.TagResolver placeholders =
                    net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver(
                            plugin.texts().relic(type),
                            net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                                    .unparsed("player", logout.name()),
                            plugin.texts().coordinates(logout.where()),
                            net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                                    .component("time", plugin.texts().duration(left)));
            dev.heartbeat.display.Broadcast.chat(plugin.getServer(),
                    plugin.messages().get(release > 0 ? "offline.broadcast" : "offline.broadcast-no-release",
                            placeholders));
        }
    }

    /**
     * Releases the relics of bearers who have been away for too long.
     */
    public void second(long millis) {
        long release = plugin.settings().antiHoarding().offlineReleaseMillis();
        // Zero or less turns releasing off entirely.
        if (release <= 0) return;
        for (RelicRecord record : plugin.relics().records()) {
            // Only borne relics have a holder who can be away.
            if (record.state() != RelicState.BORNE) continue;
            // Relics whose holder is online are skipped.
            if (plugin.getServer().getPlayer(record.holder()) != null) continue;

            HoldTime time = tracker.get(record);
            dev.heartbeat.relic.RelicType type = plugin.registry().get(record.relicId()).orElse(null);
            // Release happens once offline time reaches the limit. With a limit of 600 000 ms,
            // exactly 600 000 ms offline is enough.
            if (type == null || time.offlineMillis() < release) continue;

            releaseRelic(record, type, time);
        }
    }

    /**
     * The relic lets go at the spot the bearer was last seen, which may be a long way from where
     * they are now.
     */
    private void releaseRelic(RelicRecord record, dev.heartbeat.relic.RelicType type, HoldTime time) {
        dev.heartbeat.config.Settings.Transfer settings = plugin.settings().transfer();

        Optional<RelicManager.Dark> dark;
        try {
            // The awakening is scheduled for now plus the configured delay, starting from the
            // holder's last-seen location. The three nulls leave no map holder and no map drop
            // location, and the change is attributed to the system.
            dark = plugin.relics().goDark(type.id(), record.holder(), Awakening.Cause.OFFLINE,
                    System.currentTimeMillis() + settings.awakenDelayMillis(), time.lastSeen(), null, null,
                    null, Actor.SYSTEM, "offline");
        } catch (StorageException e) {
            // A failed save logs and returns before pending or released is touched, so no
            // announcement is made.
            plugin.getLogger().log(Level.SEVERE, "Couldn't release " + type.id()
                    + " from offline Bearer " + record.holderName() + "; trying again.", e);
            return;
        }
        // An empty result means the manager made no change, so nothing is announced.
        if (dark.isEmpty()) return;

        // The queued logout announcement for this relic is cleared, since the bearer no longer
        // holds it.
        pending.remove(type.id());
        // onJoin reads this to tell the player what happened.
        released.put(record.holder(), type.id());

        plugin.getLogger().info(type.id() + " left " + record.holderName()
                + ", who was offline too long. It is dark.");

        // A null holder name becomes an empty string, so the placeholder always has a value.
        net.kyori.adventure.text.minimessage.tag.resolver.TagResolver placeholders =
                net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver(
                        plugin.texts().relic(type), plugin.texts().relicUpper(type),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                                .unparsed("player", record.holderName() == null ? "" : record.holderName()),
                        net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                                .component("time", plugin.texts().countdown(settings.awakenDelayMillis())));
        plugin.effects().titleToEveryone("transfer.dark.title", "transfer.dark.subtitle", placeholders);
        plugin.effects().soundToEveryone("relic-dark");
        dev.heartbeat.display.Broadcast.chat(plugin.getServer(),
                plugin.messages().get("offline.released", placeholders));
    }
}
