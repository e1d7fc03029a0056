/*
 * Moves restless relics to a spot near the event world's spawn, driven by a once-per-second pass
 * over all relic records and by combust and inside-block events on relic items. An idle bearer is
 * warned once per hold and then loses the relic. An unclaimed relic item standing in a hazard
 * block, or one reported as fallen into the void, is moved. Each move first claims the relic id in
 * the moving set, then waits for the asynchronous spot search. It then rechecks the record's state
 * and generation on the scheduler that owns the bearer, item or destination, fires the event, and
 * saves through commit before the relic surfaces and is announced. Every path, whether it
 * finishes, is cancelled or fails, releases the id again.
 */
package dev.heartbeat.awakening;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.api.RelicRestlessEvent;
import dev.heartbeat.config.Settings;
import dev.heartbeat.display.Broadcast;
import dev.heartbeat.relic.HoldTime;
import dev.heartbeat.relic.HoldTracker;
import dev.heartbeat.relic.RelicItems;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;
import dev.heartbeat.storage.StorageException;

import io.papermc.paper.event.entity.EntityInsideBlockEvent;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Moves relics that turn restless to a fresh spot near spawn: one held too long without using its ability leaves
 * its bearer after a warning, and an unclaimed one that lands in lava, fire, a cactus, or the void wanders off.
 * Every move fires the cancellable {@link RelicRestlessEvent} and is saved before the relic resurfaces.
 */
public final class RestlessService implements Listener {
    /**
     * How long a relic waits before another hazard move after one was cancelled.
     */
    private static final long HAZARD_RETRY_MILLIS = 5_000L;

    /**
     * Radius around a stored relic location in which its item is looked for, in blocks.
     */
    private static final double GROUND_SEARCH_RADIUS = 4.0;

    private final HeartbeatPlugin plugin;
    private final AwakeningService awakenings;
    private final AwakeningEvents events;
    private final HoldTracker tracker;

    /**
     * Relic ids mid-move, so a relic is only moved once at a time.
     */
    private final Set<String> moving = ConcurrentHashMap.newKeySet();

    /**
     * Holds already warned about, by hold start, so the warning fires once per hold.
     */
    private final Map<String, Long> warned = new ConcurrentHashMap<>();

    /**
     * Relic id to the wall-clock time before which hazard() ignores that relic; it is written only
     * when a hazard move's event is cancelled.
     */
    private final Map<String, Long> hazardRetry = new ConcurrentHashMap<>();

    public RestlessService(
            HeartbeatPlugin plugin, AwakeningService awakenings, AwakeningEvents events, HoldTracker tracker) {
        this.plugin = plugin;
        this.awakenings = awakenings;
        this.events = events;
        this.tracker = tracker;
    }

    /** The ability was used: reset the hold clock and, if the bearer was warned, tell them the relic calmed. */
    public void abilityUsed(Player player, String relicId) {
        // Only the current holder's use counts; a stale call for a relic that changed hands or was
        // dropped is ignored.
        RelicRecord record = plugin.relics().record(relicId);
        if (record == null || !record.isHeldBy(player.getUniqueId())) {
            return;
        }
        tracker.abilityUsed(record);
        // remove returns a value only if a warning was recorded for this relic, so the calm
        // message goes only to a bearer who was actually warned.
        if (warned.remove(relicId) != null) {
            plugin.registry()
                    .get(relicId)
                    .ifPresent(type -> plugin.schedulers()
                            .entity(
                                    player,
                                    task -> player.sendMessage(
                                            plugin.messages().get("restless.calmed", plugin.texts().relic(type))),
                                    null));
        }
    }

    /** Runs every second: checks idle bearers and ground hazards. */
    public void second(long millis) {
        // Both passes walk every relic record, so their cost grows with the number of relics, not
        // players.
        checkIdle();
        checkGroundHazards();
    }

    private void checkIdle() {
        Settings.AntiHoarding settings = plugin.settings().antiHoarding();
        long threshold = settings.restlessAfterIdleMillis();
        for (RelicRecord record : plugin.relics().records()) {
            // Any state other than BORNE forgets the warning, so the next hold starts with a clean
            // slate.
            if (record.state() != RelicState.BORNE) {
                warned.remove(record.relicId());
                continue;
            }
            RelicType type = plugin.registry().get(record.relicId()).orElse(null);
            Player bearer = plugin.getServer().getPlayer(record.holder());
            // A threshold of zero or less turns idle moves off. An offline bearer is skipped but
            // keeps its warning entry, which onJoin clears.
            if (threshold <= 0 || type == null || bearer == null) {
                continue;
            }
            HoldTime time = tracker.get(record);
            // Using the ability resets idleMillis below the threshold, which drops the warning, so
            // a later idle spell warns again.
            if (time.idleMillis() < threshold) {
                warned.remove(record.relicId());
                continue;
            }
            // With a threshold of 600000 and a warning window of 60000, an idle time of 630000
            // warns with 30000 left, and one of 660000 or more makes the relic leave.
            if (time.idleMillis() >= threshold + settings.restlessWarningMillis()) {
                leaveBearer(record, type, bearer);
            } else if (!Long.valueOf(time.holdStart()).equals(warned.put(record.relicId(), time.holdStart()))) {
                warn(bearer, type, threshold + settings.restlessWarningMillis() - time.idleMillis());
            }
        }
    }

    private void warn(Player bearer, RelicType type, long gameMillisLeft) {
        // Integer division by the time scale converts game time to real time. For example, 30000
        // game millis at a scale of 2 shows 15000 real millis.
        long realMillisLeft = gameMillisLeft / plugin.settings().timeScale();
        TagResolver placeholders = TagResolver.resolver(
                plugin.texts().relic(type), Placeholder.component("time", plugin.texts().countdown(realMillisLeft)));
        // The chat line, title and sound are sent on the bearer's own scheduler.
        plugin.schedulers().entity(bearer, task -> {
            bearer.sendMessage(plugin.messages().get("restless.warning", placeholders));
            bearer.showTitle(Title.title(
                    plugin.messages().get("restless.warning-title", placeholders),
                    plugin.messages().get("restless.warning-subtitle", placeholders)));
            plugin.effects().sound(bearer, "restless-warning");
        }, null);
    }

    /**
     * A rejoining holder is warned afresh if still inside the window, or moved at once if already
     * past it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        for (RelicRecord record : plugin.relics().heldBy(event.getPlayer().getUniqueId())) {
            warned.remove(record.relicId());
        }
    }

    private void leaveBearer(RelicRecord record, RelicType type, Player bearer) {
        // add fails while a move for this relic is already underway, so overlapping seconds don't
        // start a second search.
        if (!moving.add(type.id())) {
            return;
        }
        // The generation is captured now so the deferred step can tell whether the relic changed
        // hands during the search.
        long generation = record.generation();
        findSpot(type, to -> {
            // The first callback always releases the id in finally. The second callback and a null
            // task release it too, so the id can't stay stuck in moving when the task never runs.
            ScheduledTask task = plugin.schedulers()
                    .entity(
                            bearer,
                            t -> {
                                try {
                                    leaveBearerNow(type, generation, bearer, to);
                                } finally {
                                    moving.remove(type.id());
                                }
                            },
                            () -> moving.remove(type.id()));
            if (task == null) {
                moving.remove(type.id());
            }
        });
    }

    private void leaveBearerNow(RelicType type, long generation, Player bearer, Location to) {
        RelicRecord current = plugin.relics().record(type.id());
        // The spot search took time, so the holder and generation are checked again before
        // anything changes.
        if (current == null
                || !current.isHeldBy(bearer.getUniqueId())
                || current.generation() != generation) {
            return;
        }
        RelicRestlessEvent event = new RelicRestlessEvent(
                type.id(),
                bearer.getUniqueId(),
                bearer.getName(),
                RelicRestlessEvent.Cause.IDLE,
                bearer.getLocation(),
                to);
        plugin.getServer().getPluginManager().callEvent(event);
        // A cancelled move restarts the hold clock and forgets the warning, so the relic waits a
        // full idle period and warns again instead of retrying every second.
        if (event.isCancelled()) {
            tracker.abilityUsed(current);
            warned.remove(type.id());
            return;
        }
        // Empty means nothing was saved, for example when storage fails, so the bearer keeps the
        // relic.
        Optional<RelicRecord> moved = commit(type, generation, to, "idle, left " + bearer.getName());
        if (moved.isEmpty()) {
            return;
        }
        warned.remove(type.id());
        // The item leaves the inventory only after the move is saved.
        plugin.relicActions().removeFromPlayer(bearer, type.id());
        bearer.sendMessage(plugin.messages().get("restless.left-you", plugin.texts().relic(type)));
        // The announcement and surfacing use the generation from the saved record, not the
        // captured one.
        arrive(type, moved.get().generation(), to, "restless.moved.idle", Placeholder.unparsed("player", bearer.getName()));
    }

    /**
     * An unclaimed relic item hit a hazard: move it near spawn.
     */
    public void hazard(Item item, RelicRestlessEvent.Cause cause) {
        // Items without a relic tag, or whose tag names a different generation than the live
        // unclaimed record, are left alone.
        Optional<RelicItems.Tag> tag = plugin.relicItems().read(item.getItemStack());
        if (tag.isEmpty() || !isLiveUnclaimed(tag.get().relicId(), tag.get().generation())) {
            return;
        }
        String relicId = tag.get().relicId();
        // After a cancelled move, hold off for a while.
        Long retryAt = hazardRetry.get(relicId);
        // Combust, inside-block and ground-scan calls arrive repeatedly, so this gate stops a
        // cancelled move from being re-fired many times a second.
        if (retryAt != null && retryAt > System.currentTimeMillis()) {
            return;
        }
        RelicType type = plugin.registry().get(relicId).orElse(null);
        // Claims the id only after the cheap checks pass, so early returns above never leave it
        // claimed.
        if (type == null || !moving.add(relicId)) {
            return;
        }
        long generation = tag.get().generation();
        findSpot(type, to -> {
            // The item is only touched on its own scheduler.
            ScheduledTask task = plugin.schedulers()
                    .entity(
                            item,
                            t -> {
                                try {
                                    hazardNow(type, generation, item, cause, to);
                                } finally {
                                    moving.remove(relicId);
                                }
                            },
                            () -> moving.remove(relicId));
            if (task == null) {
                moving.remove(relicId);
            }
        });
    }

    private void hazardNow(
            RelicType type, long generation, Item item, RelicRestlessEvent.Cause cause, Location to) {
        // The item may have despawned or been picked up, or the record may have moved on, while
        // the spot was searched.
        if (!item.isValid() || !isLiveUnclaimed(type.id(), generation)) {
            return;
        }
        RelicRestlessEvent event = new RelicRestlessEvent(type.id(), null, null, cause, item.getLocation(), to);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // Cancelling pauses hazard moves for this relic for HAZARD_RETRY_MILLIS, 5000 ms.
            hazardRetry.put(type.id(), System.currentTimeMillis() + HAZARD_RETRY_MILLIS);
            return;
        }
        // The log detail is the lowercased cause name, for example "lava".
        Optional<RelicRecord> moved = commit(type, generation, to, cause.name().toLowerCase(Locale.ROOT));
        if (moved.isEmpty()) {
            return;
        }
        // The old item is removed only after a successful save, so a storage failure leaves it
        // where it was.
        plugin.relicActions().removeEntity(item);
        arrive(type, moved.get().generation(), to, "restless.moved.hazard", hazardName(cause));
    }

    /**
     * Fell into the void: move the relic near spawn, or put it back if the move is cancelled.
     */
    public void fellIntoVoid(RelicType type, long generation, Location where, Runnable putBack) {
        // The caller supplies putBack to restore the relic when the move is cancelled.
        if (!moving.add(type.id())) {
            return;
        }
        // The whole step runs on the destination region with its chunk loaded, so it can surface
        // the relic directly instead of going through arrive.
        findSpot(type, to -> plugin.schedulers().regionLoaded(to, task -> {
                    try {
                        if (!isLiveUnclaimed(type.id(), generation)) {
                            return;
                        }
                        RelicRestlessEvent event = new RelicRestlessEvent(
                                type.id(), null, null, RelicRestlessEvent.Cause.VOID, where, to);
                        plugin.getServer().getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            // Unlike the other causes, a cancelled void move puts the relic back
                            // and sets no retry delay.
                            putBack.run();
                            return;
                        }
                        commit(type, generation, to, "void")
                                .ifPresent(moved -> {
                                    awakenings.surface(type, moved.generation(), to);
                                    announce(type, to, "restless.moved.hazard", hazardName(RelicRestlessEvent.Cause.VOID));
                                });
                    } finally {
                        // finally releases the id even if the event or saving throws.
                        moving.remove(type.id());
                    }
                }));
    }

    /** The periodic ground-side scan: lava, fire, or a cactus under an unclaimed relic's item. */
    private void checkGroundHazards() {
        for (RelicRecord record : plugin.relics().records()) {
            // Relics already being moved are skipped, so the scan can't queue a second move for
            // them.
            if (record.state() != RelicState.UNCLAIMED || record.location() == null || moving.contains(record.relicId())) {
                continue;
            }
            Location at = record.location().toLocation(plugin.getServer());
            // A stored location that can't be resolved to a loaded world location is skipped.
            if (at == null) {
                continue;
            }
            // Nearby entities are read on the region that owns the location. An unloaded chunk
            // means no item can be there, so the check is skipped.
            plugin.schedulers().region(at, task -> {
                if (!at.isChunkLoaded()) {
                    return;
                }
                // The item is searched within GROUND_SEARCH_RADIUS, four blocks, of the stored
                // spot, since a dropped item can drift from where it was recorded.
                for (Item item : at.getNearbyEntitiesByType(Item.class, GROUND_SEARCH_RADIUS)) {
                    Optional<RelicItems.Tag> tag = plugin.relicItems().read(item.getItemStack());
                    if (tag.isEmpty() || !tag.get().relicId().equals(record.relicId())) {
                        continue;
                    }
                    // The block at the item's own position decides, so lava, fire or a cactus
                    // beside it doesn't count.
                    RelicRestlessEvent.Cause cause = hazardAt(item.getLocation().getBlock().getType());
                    if (cause != null) {
                        hazard(item, cause);
                    }
                }
            });
        }
    }

    /**
     * Maps a block material to a hazard cause; null means the block is harmless.
     */
    private static RelicRestlessEvent.Cause hazardAt(Material block) {
        return switch (block) {
            case LAVA -> RelicRestlessEvent.Cause.LAVA;
            case FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE -> RelicRestlessEvent.Cause.FIRE;
            case CACTUS -> RelicRestlessEvent.Cause.CACTUS;
            default -> null;
        };
    }

    /**
     * A relic item catching fire doesn't burn; it moves instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCombust(EntityCombustEvent event) {
        // Any relic item, claimed or not, is spared from burning. Whether it moves is decided in
        // hazard, which needs a live unclaimed record.
        if (!(event.getEntity() instanceof Item item) || !plugin.relicItems().isRelic(item.getItemStack())) {
            return;
        }
        event.setCancelled(true);
        // Lava is told apart from fire only when a block combusted the item and that block is
        // lava; every other ignition counts as fire.
        boolean lava = event instanceof EntityCombustByBlockEvent byBlock
                && byBlock.getCombuster() != null
                && byBlock.getCombuster().getType() == Material.LAVA;
        hazard(item, lava ? RelicRestlessEvent.Cause.LAVA : RelicRestlessEvent.Cause.FIRE);
    }

    /**
     * A relic item inside a hazard block moves instead of being hurt.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInsideBlock(EntityInsideBlockEvent event) {
        if (!(event.getEntity() instanceof Item item) || !plugin.relicItems().isRelic(item.getItemStack())) {
            return;
        }
        // Only hazard blocks cancel the event; a relic item inside any other block is treated as
        // usual.
        RelicRestlessEvent.Cause cause = hazardAt(event.getBlock().getType());
        if (cause != null) {
            event.setCancelled(true);
            hazard(item, cause);
        }
    }

    // --- plumbing --------------------------------------------------------------------------

    private interface SpotHandler {
        /**
         * Receives the resolved destination; it is called only when a spot was found.
         */
        void found(Location location);
    }

    /**
     * Callers claim the id in moving before calling, so each early exit here releases it.
     */
    private void findSpot(RelicType type, SpotHandler handler) {
        World world = awakenings.eventWorld();
        if (world == null) {
            moving.remove(type.id());
            return;
        }
        awakenings
                .finder()
                .findNearSpawn(world, plugin.settings().awakening().spawnRadius())
                .thenAccept(spot -> {
                    Location to = spot.toLocation(plugin.getServer());
                    // A spot that can't be turned into a location ends the move without a handler
                    // call.
                    if (to == null) {
                        moving.remove(type.id());
                        return;
                    }
                    handler.found(to);
                });
    }

    /**
     * Live means the record is unclaimed and still on the generation the caller saw. A stale tag
     * or a relic that was claimed or moved meanwhile fails.
     */
    private boolean isLiveUnclaimed(String relicId, long generation) {
        RelicRecord record = plugin.relics().record(relicId);
        return record != null && record.state() == RelicState.UNCLAIMED && record.generation() == generation;
    }

    private Optional<RelicRecord> commit(RelicType type, long generation, Location to, String detail) {
        try {
            Optional<RelicRecord> moved =
                    plugin.relics().restless(type.id(), generation, StoredLocation.of(to), detail);
            moved.ifPresent(record -> plugin.getLogger()
                    .info(type.id()
                            + " turned restless ("
                            + detail
                            + ") and moved to "
                            + to.getWorld().getName()
                            + " "
                            + to.getBlockX()
                            + " "
                            + to.getBlockY()
                            + " "
                            + to.getBlockZ()
                            + "."));
            return moved;
        } catch (StorageException e) {
            plugin.getLogger()
                    .log(Level.SEVERE, "Couldn't save " + type.id() + " turning restless; it stays put.", e);
            return Optional.empty();
        }
    }

    private void arrive(RelicType type, long generation, Location to, String chatKey, TagResolver extra) {
        // Surfacing and the announcement wait until the destination region is loaded and are run
        // there.
        plugin.schedulers().regionLoaded(to, task -> {
            awakenings.surface(type, generation, to);
            announce(type, to, chatKey, extra);
        });
    }

    private void announce(RelicType type, Location to, String chatKey, TagResolver extra) {
        // The chat line names the relic, a rounded destination and the extra placeholder; the
        // sound goes to every online player.
        Broadcast.chat(
                plugin.getServer(),
                plugin.messages()
                        .get(
                                chatKey,
                                plugin.texts().relic(type),
                                events.rounded(StoredLocation.of(to)),
                                extra));
        plugin.effects().soundToEveryone("restless-moved");
    }

    private TagResolver hazardName(RelicRestlessEvent.Cause cause) {
        // The hazard text comes from a per-cause message key, for example restless.hazard.cactus
        // for CACTUS.
        return Placeholder.component(
                "hazard",
                plugin.messages().get("restless.hazard." + cause.name().toLowerCase(Locale.ROOT)));
    }
}
