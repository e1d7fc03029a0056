package dev.heartbeat.awakening;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.display.Broadcast;
import dev.heartbeat.relic.RelicActions;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.StorageException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/**
 * Brings dark relics back: once a second each awakening gets its spot drawn, its map view made and
 * its first Awakening Map handed out, counts down with the map's name and the build-up, and when
 * due the relic surfaces unclaimed at the spot. Also the map counterparts of {@link RelicActions}.
 */
public final class AwakeningService implements Listener {

    private final HeartbeatPlugin plugin;
    private final SpotFinder finder;
    private final AwakeningMapItems maps;
    private final BeaconBeams beams;

    /** Relic ids whose spot search is running, so a slow search isn't started twice. */
    private final Set<String> drawing = ConcurrentHashMap.newKeySet();

    /** The map name step last shown per relic id; held maps are renamed only when it changes. */
    private final Map<String, Long> steps = new ConcurrentHashMap<>();

    public AwakeningService(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        this.finder = new SpotFinder(plugin);
        this.maps = new AwakeningMapItems(plugin);
        this.beams = new BeaconBeams(plugin);
    }

    public SpotFinder finder() {
        return finder;
    }

    public AwakeningMapItems maps() {
        return maps;
    }

    /** The world awakenings happen in: {@code transfer.awakening-world}, else the main world; null if not loaded. */
    public World eventWorld() {
        String name = plugin.settings().transfer().awakeningWorld();
        // An empty setting means the first loaded world.
        if (name.isEmpty()) {
            List<World> worlds = plugin.getServer().getWorlds();
            return worlds.isEmpty() ? null : worlds.getFirst();
        }
        return plugin.getServer().getWorld(name);
    }

    /** Whether the relic was claimed awakened: its beam is up for this generation. */
    public boolean isAwakened(String relicId, long generation) {
        return beams.isAwakened(relicId, generation);
    }

    /** Recovers awakenings lost or overdue across a restart, then starts the one-second lifecycle. */
    public void start() {
        recover();
        // 20 ticks, so the lifecycle runs once a second.
        plugin.schedulers().globalTimer(task -> plugin.schedulers().time("awakenings", this::second), 20L, 20L);
    }

    /**
     * A dark relic without an awakening gets a fresh one; one already overdue is pushed back by
     * {@code transfer.restart-grace-seconds}, so players can come back online first.
     */
    private void recover() {
        long now = System.currentTimeMillis();
        // Multiplied as a long, so a large number of seconds can't overflow an int.
        long grace = plugin.settings().transfer().restartGraceSeconds() * 1000L;
        for (RelicRecord record : plugin.relics().records()) {
            if (record.state() != RelicState.DARK) {
                continue;
            }
            try {
                // Checked before restoreAwakening, which gives a dark relic an awakening;
                // afterwards the loss could no longer be told.
                boolean lost = plugin.relics().awakening(record.relicId()) == null;
                Optional<Awakening> awakening = plugin.relics().restoreAwakening(record.relicId(),
                        now + plugin.settings().transfer().awakenDelayMillis());
                if (lost && awakening.isPresent()) {
                    plugin.getLogger().info(record.relicId() + " was dark without an awakening; it got a new one.");
                }
                // Exactly due counts as overdue as well.
                if (awakening.isPresent() && awakening.get().millisLeft(now) <= 0) {
                    plugin.relics().reschedule(record.relicId(), now + grace);
                }
            } catch (StorageException e) {
                // One relic's storage failure doesn't stop the others from being recovered.
                plugin.getLogger().log(Level.SEVERE, "Couldn't recover " + record.relicId() + "'s awakening.", e);
            }
        }
    }

    /** One second of every awakening, on the global region. */
    private void second() {
        long now = System.currentTimeMillis();
        for (Awakening awakening : plugin.relics().awakenings()) {
            RelicRecord record = plugin.relics().record(awakening.relicId());
            RelicType type = plugin.registry().get(awakening.relicId()).orElse(null);
            // Awakenings of relics that are no longer dark, or no longer registered, are left
            // alone.
            if (record == null || type == null || record.state() != RelicState.DARK) {
                continue;
            }
            // No countdown runs until a spot exists, so a relic can't awaken without one.
            if (!awakening.spotChosen()) {
                draw(type, record.generation(), awakening.origin());
                continue;
            }
            long left = awakening.millisLeft(now);
            if (left <= 0) {
                // This runs again every second for as long as the relic stays DARK.
                awaken(type, record.generation(), awakening.spot());
                continue;
            }
            rename(type, awakening, left);
            plugin.appearance().buildUp(awakening.spot(), left);
        }
        beams.tick();
    }

    /**
     * Draws the spot once, in the awakening world: around the origin of the loss, or near spawn when
     * there is none there.
     */
    private void draw(RelicType type, long generation, StoredLocation origin) {
        // The drawing set stops a slow search from being started again on the next second.
        if (!drawing.add(type.id())) {
            return;
        }
        World world = eventWorld();
        // With no event world loaded, the draw is tried again next second.
        if (world == null) {
            drawing.remove(type.id());
            return;
        }
        // An origin in another world counts as no origin.
        CompletableFuture<StoredLocation> found = origin != null && origin.world().equals(world.getName())
                ? finder.find(world, origin.x(), origin.z())
                : finder.findNearSpawn(world, plugin.settings().awakening().spawnRadius());
        found.whenComplete((spot, error) -> {
            // A failed search also arrives with a null spot. Clearing the mark lets the next
            // second retry.
            if (spot == null) {
                drawing.remove(type.id());
                return;
            }
            plugin.schedulers().global(task -> {
                try {
                    chosen(type, generation, spot);
                } finally {
                    drawing.remove(type.id());
                }
            });
        });
    }

    /** Records spot and hint, creates the map view, and hands out the first map. */
    private void chosen(RelicType type, long generation, StoredLocation spot) {
        StoredLocation hint = SpotRules.hintCenter(spot, plugin.settings().transfer().regionHintSize(),
                ThreadLocalRandom.current());
        Awakening awakening;
        try {
            // The generation is passed so that a relic which changed since the draw began isn't
            // given the spot; an empty result means it did.
            Optional<Awakening> withSpot = plugin.relics().spotChosen(type.id(), generation, spot, hint);
            if (withSpot.isEmpty()) {
                return;
            }
            int mapId = maps.createView(spot);
            // A negative map id means no view was made; the awakening is kept without one.
            awakening = mapId < 0 ? withSpot.get()
                    : plugin.relics().mapIdAssigned(type.id(), generation, mapId).orElse(withSpot.get());
        } catch (StorageException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Couldn't save " + type.id() + "'s awakening spot; it is drawn again.", e);
            return;
        }
        // Generation 1 is the map goDark recorded; a higher one was already handed out by a take,
        // drop or reissue.
        if (awakening.mapGeneration() != 1) {
            return;
        }
        if (awakening.mapState() == Awakening.MapState.HELD) {
            // An offline holder gets the map from the join scan's reissue.
            Player holder = plugin.getServer().getPlayer(awakening.mapHolder());
            if (holder != null) {
                plugin.schedulers().entity(holder, task -> giveMap(holder, type.id()), null);
            }
        } else if (awakening.mapState() == Awakening.MapState.DROPPED) {
            Location at = awakening.mapLocation().toLocation(plugin.getServer());
            // An unloaded chunk gets the map from the chunk-load scan, now that the spot is chosen.
            if (at != null) {
                plugin.schedulers().region(at, task -> {
                    // The chunk check runs on the region's own scheduler, where the chunk state is
                    // read.
                    if (at.isChunkLoaded()) {
                        spawnMap(type.id(), at);
                    }
                });
            }
        }
    }

    /** Renames the holder's map when the countdown reaches the next name step. */
    private void rename(RelicType type, Awakening awakening, long left) {
        long step = maps.nameStep(left);
        Long before = steps.put(awakening.relicId(), step);
        // && binds tighter than ||: skip when the step is unchanged, or when nobody holds the map.
        // The step is saved even then, so a map picked up later keeps its name until the next
        // step.
        if (before != null && before == step || awakening.mapState() != Awakening.MapState.HELD) {
            return;
        }
        Player holder = plugin.getServer().getPlayer(awakening.mapHolder());
        if (holder == null) {
            return;
        }
        Component name = maps.name(type, left);
        plugin.schedulers().entity(holder, task -> {
            PlayerInventory inventory = holder.getInventory();
            // Every slot holding the current map generation is renamed. setItem writes the changed
            // stack back.
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (isMap(stack, awakening.relicId(), awakening.mapGeneration())) {
                    maps.rename(stack, name);
                    inventory.setItem(slot, stack);
                }
            }
        }, null);
    }

    /** The awakening is due: the relic turns unclaimed at its spot and surfaces there. */
    private void awaken(RelicType type, long generation, StoredLocation spot) {
        Location at = spot.toLocation(plugin.getServer());
        // Without its world loaded the relic stays dark until the world is back.
        if (at == null) {
            return;
        }
        // The spot's chunk is loaded before the relic turns unclaimed, so the chunk-load scan doesn't
        // put back a relic whose item isn't there yet.
        plugin.schedulers().regionLoaded(at, task -> {
            Optional<RelicRecord> awakened;
            try {
                awakened = plugin.relics().awaken(type.id(), generation, spot);
            } catch (StorageException e) {
                plugin.getLogger().log(Level.SEVERE, "Couldn't save " + type.id() + " awakening; it stays dark.", e);
                return;
            }
            if (awakened.isEmpty()) {
                return;
            }
            // Forgets the step, so a later darkness of the same relic starts naming afresh.
            steps.remove(type.id());
            // Uses the generation of the record after awakening, not the one passed in.
            surface(type, awakened.get().generation(), at);
            plugin.awakeningEvents().announce(type, at, "awakening.event.chat", TagResolver.empty());
            plugin.getLogger().info(type.id() + " awakened from dark at " + at.getWorld().getName() + " "
                    + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + ".");
        });
    }

    /** An unclaimed relic committed at {@code at} appears there; callers announce it. On {@code at}'s region. */
    public void surface(RelicType type, long generation, Location at) {
        plugin.relicActions().spawnItem(type, generation, at);
        plugin.appearance().appear(at);
        beams.start(type.id(), generation, at);
    }

    // --- the map counterparts of RelicActions --------------------------------------------------

    /** Gives the holder recorded for the map a fresh item of it, or drops it at their feet if full. */
    public void giveMap(Player player, String relicId) {
        ItemStack map = mapItem(relicId, awakening -> awakening.isMapHeldBy(player.getUniqueId()));
        // addItem returns whatever didn't fit. If anything is left over, the drop is recorded and
        // a fresh item is spawned by spawnMap; the one built here is discarded.
        if (map != null && !player.getInventory().addItem(map).isEmpty()) {
            dropAtFeet(player, relicId);
        }
    }

    /** Spawns the dropped map as it is recorded, once the drop has been saved. On {@code where}'s region. */
    public void spawnMap(String relicId, Location where) {
        ItemStack map = mapItem(relicId, awakening -> awakening.mapState() == Awakening.MapState.DROPPED);
        if (map == null) {
            return;
        }
        // The consumer form lets protect apply before the item enters the world. The zero velocity
        // keeps it on the recorded spot.
        Item item = where.getWorld().dropItem(where, map, RelicActions::protect);
        item.setVelocity(new Vector());
    }

    /** A fresh item of the relic's map as it is recorded, or null when there is none or {@code state} refuses it. */
    private ItemStack mapItem(String relicId, Predicate<Awakening> state) {
        Awakening awakening = plugin.relics().awakening(relicId);
        RelicRecord record = plugin.relics().record(relicId);
        RelicType type = plugin.registry().get(relicId).orElse(null);
        return awakening == null || record == null || type == null || !state.test(awakening) ? null
                : maps.create(type, awakening, record.generation(), System.currentTimeMillis());
    }

    /** Puts a lost map back on the ground, if its generations are still current. */
    public void putBackMap(String relicId, long relicGeneration, long mapGeneration, Location at) {
        try {
            // The world only changes once the release is saved. An empty result means the
            // generations are stale, and nothing is spawned.
            if (plugin.relics().mapRelease(relicId, relicGeneration, mapGeneration, StoredLocation.of(at),
                    AuditAction.MAP_RESTORE).isEmpty()) {
                return;
            }
            spawnMap(relicId, at);
            plugin.getLogger().info("Put the " + relicId + " map back at " + at.getWorld().getName() + " "
                    + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + ".");
        } catch (StorageException e) {
            plugin.getLogger().log(Level.SEVERE, "Couldn't put the " + relicId + " map back in the world", e);
        }
    }

    /** Drops the player's map at their feet. */
    public void dropAtFeet(Player player, String relicId) {
        Location feet = player.getLocation();
        try {
            if (plugin.relics().mapDroppedBy(relicId, player.getUniqueId(), StoredLocation.of(feet),
                    Actor.SYSTEM).isEmpty()) {
                return;
            }
            spawnMap(relicId, feet);
            plugin.registry().get(relicId).ifPresent(type -> Broadcast.chat(plugin.getServer(),
                    plugin.messages().get("map.dropped", plugin.texts().relic(type),
                            Placeholder.unparsed("player", player.getName()))));
        } catch (StorageException e) {
            plugin.getLogger().log(Level.SEVERE, "Couldn't drop the " + relicId + " map at " + player.getName()
                    + "'s feet; it stays where the database says.", e);
        }
    }

    /** The record says the player holds the map but no item was found: a new instance replaces it. */
    public void reissueMap(Player player, String relicId) {
        try {
            if (plugin.relics().mapReissue(relicId, player.getUniqueId(),
                    StoredLocation.of(player.getLocation())).isEmpty()) {
                return;
            }
            giveMap(player, relicId);
            plugin.getLogger().info("Gave " + player.getName() + " a new " + relicId
                    + " map; the database says they hold it but it was missing.");
        } catch (StorageException e) {
            plugin.getLogger().log(Level.SEVERE, "Couldn't reissue the " + relicId + " map to " + player.getName(), e);
        }
    }

    /** Strips every map of the relic out of the player's inventory, cursor included. */
    public void removeMaps(Player player, String relicId) {
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // A generation of -1 matches any, so outdated copies are stripped too.
            if (isMap(inventory.getItem(slot), relicId, -1)) {
                inventory.setItem(slot, null);
            }
        }
        // The cursor isn't an inventory slot, so it is checked separately.
        if (isMap(player.getItemOnCursor(), relicId, -1)) {
            player.setItemOnCursor(null);
        }
    }

    /** Whether the stack is a map of the relic; a negative map generation matches any. */
    private boolean isMap(ItemStack stack, String relicId, long mapGeneration) {
        return plugin.relicItems().readMap(stack)
                .map(tag -> tag.relicId().equals(relicId)
                        && (mapGeneration < 0 || tag.mapGeneration() == mapGeneration))
                .orElse(false);
    }
}
