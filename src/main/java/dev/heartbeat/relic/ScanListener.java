/*
 * Hands players, opened containers and loaded or unloading ground items to the scanner, and keeps
 * the stored ground positions of unclaimed relics and dropped maps in step with the world. Entity
 * loads and the startup pass in checkAlreadyLoaded both scan a chunk's entities first and then
 * call restoreMissing. It compares unclaimed records and dropped-map awakenings against what
 * actually lies there and asks for any absent current-generation item to be put back. Entity
 * unloads report tagged ground items through mapDrifted or drifted, so the saved place follows the
 * item. Quitting clears the player's throttle state in warnings.
 */
package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.display.RelicsMenu;
import dev.heartbeat.storage.StorageException;

import io.papermc.paper.event.player.PlayerPickItemEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Triggers the scan. Each event handler stays short: it names the container and the trigger,
 * the scanner does the reading.
 */
public final class ScanListener implements Listener {
    private final HeartbeatPlugin plugin;

    public ScanListener(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Scan one tick after the join.
        plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, true), null, 1L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.warnings().forget(event.getPlayer().getUniqueId());
    }

    /**
     * The opener is always scanned first. After that at most one path runs: another player's
     * inventory, a chest or barrel with a storable block, or any other container with a location
     * that isn't one of the player's own.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        Inventory top = event.getInventory();
        // The plugin's own menus are never scanned.
        if (RelicsMenu.isMenu(top)) {
            return;
        }
        plugin.scanner().scanPlayer(player, false);

        // Another player's inventory: scan that player on their own scheduler.
        if (top.getHolder() instanceof Player owner && !owner.equals(player)) {
            // The return keeps a player inventory from reaching the container branches below, so
            // it is never recorded as a location.
            plugin.schedulers().entity(owner, task -> plugin.scanner().scanPlayer(owner, false), null);
            return;
        }
        // Null here means the inventory is not a chest or barrel, its holder is neither a block
        // nor a double chest, or it has no located world, and handling drops to the else branch.
        StoredLocation block = StorageRules.storableBlock(top);
        if (block != null) {
            // The storable block goes into the GenerationCheck as well as the location, while the
            // else branch gives the check null and passes only the container's place.
            plugin.scanner().scanContainer(top, new GenerationCheck.InContainer(block),
                    plugin.scanner().containerWhere(block), null, null, block);
        } else if (!StorageRules.isOwnInventory(top) && top.getLocation() != null) {
            // Any other container with a location: scanned without a storable block.
            StoredLocation where = StoredLocation.of(top.getLocation());
            plugin.scanner().scanContainer(top, new GenerationCheck.InContainer(null),
                    plugin.scanner().containerWhere(where), null, null, where);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreative(InventoryCreativeEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Only creative actions whose cursor or slot item carries a tracked relic trigger a
        // rescan, and that scan runs a tick later rather than inside the event.
        if (plugin.relicItems().containsTracked(event.getCursor())
                || plugin.relicItems().containsTracked(event.getCurrentItem())) {
            plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, false), null, 1L);
        }
    }

    // Picking a tracked relic with the pick-item action is always denied.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPick(PlayerPickItemEvent event) {
        // Running at HIGHEST puts the cancellation in place before MONITOR listeners see the
        // event, and ignoreCancelled skips events that were already cancelled.
        ItemStack picked = event.getItem();
        if (plugin.relicItems().containsTracked(picked)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        // Chunk load and unload only feed the sweep's tracked set; scanning and restoring are
        // driven by the entity events below.
        plugin.sweep().track(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        plugin.sweep().untrack(event.getChunk());
    }

    // Scan the loaded entities, then put back any relic or map that should lie here but doesn't.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Every loaded entity is scanned before restoreMissing checks that same entity list for
        // the items it expects.
        for (Entity entity : event.getEntities()) {
            plugin.scanner().scanEntity(entity);
        }
        restoreMissing(event.getChunk(), event.getEntities());
    }

    // Drift: a relic or map lying on the ground has its place saved when its entities unload.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Item item) {
                // A map tag is checked first and ends with continue, so one item is never reported
                // as both a map and a relic. If the ground check fails, the code falls through to
                // the relic-tag read below.
                Optional<RelicItems.MapTag> map = plugin.relicItems().readMap(item.getItemStack());
                if (map.isPresent() && plugin.scanner().checkGroundItem(item)) {
                    // A storage failure is only logged, so the loop goes on recording the
                    // remaining unloading entities.
                    try {
                        plugin.relics().mapDrifted(map.get().relicId(), map.get().relicGeneration(),
                                map.get().mapGeneration(), StoredLocation.of(item.getLocation()));
                    } catch (StorageException e) {
                        plugin.getLogger().log(Level.WARNING,
                                "Couldn't save where the " + map.get().relicId() + " map lies.", e);
                    }
                    continue;
                }
                Optional<RelicItems.Tag> tag = plugin.relicItems().read(item.getItemStack());
                // Items without a relic tag, or that fail the scanner's ground check, are skipped
                // without saving anything.
                if (tag.isEmpty() || !plugin.scanner().checkGroundItem(item)) {
                    continue;
                }
                try {
                    plugin.relics().drifted(tag.get().relicId(), tag.get().generation(),
                            StoredLocation.of(item.getLocation()));
                } catch (StorageException e) {
                    plugin.getLogger().log(Level.WARNING,
                            "Couldn't save where " + tag.get().relicId() + " lies.", e);
                }
            }
        }
    }

    /**
     * Chunks already loaded when the plugin starts: their entities never fire a load event, so
     * the chunks holding unclaimed relics or dropped maps are scanned here once.
     */
    public void checkAlreadyLoaded() {
        // Each chunk is visited once, even when several spots lie in it.
        Set<String> chunks = new HashSet<>();
        // Spots come from two sources: unclaimed records that have a location, and maps in the
        // DROPPED state. Borne, dormant and dark records add nothing.
        List<StoredLocation> spots = new ArrayList<>();
        for (RelicRecord record : plugin.relics().records()) {
            if (record.state() == RelicState.UNCLAIMED && record.location() != null) {
                spots.add(record.location());
            }
        }
        for (Awakening awakening : plugin.relics().awakenings()) {
            if (awakening.mapState() == Awakening.MapState.DROPPED) {
                spots.add(awakening.mapLocation());
            }
        }
        for (StoredLocation at : spots) {
            World world = plugin.getServer().getWorld(at.world());
            // Spots in worlds the server doesn't know are skipped. The key world:x:z, e.g.
            // "world:3:-2", makes add return false for a second spot in the same chunk, so that
            // chunk is scheduled once.
            if (world == null || !chunks.add(at.world() + ":" + at.chunkX() + ":" + at.chunkZ())) {
                continue;
            }
            // This runs on the region scheduler for that chunk. It does nothing if the chunk has
            // unloaded since, or if its entities are not loaded yet; that case is left to the
            // entity load handler.
            plugin.schedulers().region(world, at.chunkX(), at.chunkZ(), task -> {
                if (!world.isChunkLoaded(at.chunkX(), at.chunkZ())) {
                    return;
                }
                Chunk chunk = world.getChunkAt(at.chunkX(), at.chunkZ());
                if (chunk.isEntitiesLoaded()) {
                    // One fixed copy of the entity array serves both the scan and the presence
                    // check in restoreMissing.
                    List<Entity> entities = List.of(chunk.getEntities());
                    for (Entity entity : entities) {
                        plugin.scanner().scanEntity(entity);
                    }
                    restoreMissing(chunk, entities);
                }
            });
        }
    }

    /**
     * An unclaimed relic recorded in this chunk whose current-generation item is neither on the
     * ground nor in the container at its spot is put back there. Dropped maps are handled the
     * same way.
     */
    private void restoreMissing(Chunk chunk, List<Entity> entities) {
        World world = chunk.getWorld();
        for (RelicRecord record : plugin.relics().records()) {
            StoredLocation at = record.location();
            // Only unclaimed records whose location lies in exactly this world and chunk are
            // considered.
            if (record.state() != RelicState.UNCLAIMED || at == null
                    || !at.world().equals(world.getName())
                    || at.chunkX() != chunk.getX() || at.chunkZ() != chunk.getZ()) {
                continue;
            }
            // Ids missing from the registry are skipped, because putBack needs the type.
            RelicType type = plugin.registry().get(record.relicId()).orElse(null);
            if (type == null || isPresent(record, entities, world, at)) {
                continue;
            }
            Location spot = new Location(world, at.x(), at.y(), at.z());
            // A stored spot of (10.3, 64, -5.7) on a chest becomes block (10, 64, -6) plus (0.5,
            // 1, 0.5), which is (10.5, 65, -5.5), the centre of the block above.
            if (spot.getBlock().getState(false) instanceof BlockInventoryHolder) {
                // The spot is a container: the item is put back on top of it.
                spot = spot.toBlockLocation().add(0.5, 1, 0.5);
            }
            // The record's current generation is passed, so the restored item is the one isLive
            // accepts on the next check.
            plugin.relicActions().putBack(type, record.generation(), spot, "item missing after chunk load");
        }
        for (Awakening awakening : plugin.relics().awakenings()) {
            StoredLocation at = awakening.mapLocation();
            RelicRecord current = plugin.relics().record(awakening.relicId());
            // A map is restored only when it is DROPPED, its spot was chosen and its relic still
            // has a record. A null record is skipped here before its generation is read.
            if (awakening.mapState() != Awakening.MapState.DROPPED || !awakening.spotChosen()
                    || current == null || !at.world().equals(world.getName())
                    || at.chunkX() != chunk.getX() || at.chunkZ() != chunk.getZ()) {
                continue;
            }
            if (plugin.registry().get(awakening.relicId()).isEmpty()) {
                continue;
            }
            if (isMapPresent(awakening, current.generation(), entities)) {
                continue;
            }
            plugin.awakenings().putBackMap(awakening.relicId(), current.generation(),
                    awakening.mapGeneration(), new Location(world, at.x(), at.y(), at.z()));
        }
    }

    private boolean isMapPresent(Awakening awakening, long generation, List<Entity> entities) {
        for (Entity entity : entities) {
            if (!(entity instanceof Item item) || !item.isValid()) {
                continue;
            }
            Optional<RelicItems.MapTag> tag = plugin.relicItems().readMap(item.getItemStack());
            // Three fields must match: the relic id, the relic's current generation and the
            // awakening's map generation. An older map copy does not count as present.
            if (tag.isPresent() && tag.get().relicId().equals(awakening.relicId())
                    && tag.get().relicGeneration() == generation
                    && tag.get().mapGeneration() == awakening.mapGeneration()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground items are checked first, then the inventory of the block at the stored spot, if that
     * block holds one.
     */
    private boolean isPresent(RelicRecord record, List<Entity> entities, World world, StoredLocation at) {
        for (Entity entity : entities) {
            if (entity instanceof Item item && item.isValid() && isLive(item.getItemStack(), record)) {
                return true;
            }
        }
        // getState(false) reads the live block state rather than a snapshot, so the container's
        // current contents are examined.
        BlockState state = world.getBlockAt(at.blockX(), at.blockY(), at.blockZ()).getState(false);
        if (state instanceof BlockInventoryHolder holder) {
            for (ItemStack stack : holder.getInventory().getContents()) {
                if (isLive(stack, record)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A stack with no readable relic tag gives false through orElse. A copy from an older
     * generation also fails, e.g. tag generation 4 against record generation 5.
     */
    private boolean isLive(ItemStack stack, RelicRecord record) {
        return plugin.relicItems().read(stack)
                .map(tag -> tag.relicId().equals(record.relicId()) && tag.generation() == record.generation())
                .orElse(false);
    }
}
