package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.api.RelicRestlessEvent;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * What relic items and maps do out in the world: they can't be damaged, burned, despawned, merged or
 * picked up by hoppers, and players claim them through the scanner.
 *
 * When an item entity is destroyed for any reason other than a deliberate removal
 * ({@link RelicActions#wasRemovedOnPurpose}) and still carries a valid relic or map, it is put back
 * where it was lost.
 */
public final class ItemEntityListener implements Listener {
    /**
     * Causes that mean the entity is gone for good; PICKUP is included since vanilla pickup of
     * tracked items is cancelled elsewhere, and other causes such as chunk unloads are left out.
     */
    private static final Set<EntityRemoveEvent.Cause> DESTROYED = EnumSet.of(
        EntityRemoveEvent.Cause.DEATH, EntityRemoveEvent.Cause.DESPAWN, EntityRemoveEvent.Cause.DISCARD,
        EntityRemoveEvent.Cause.OUT_OF_WORLD, EntityRemoveEvent.Cause.ENTER_BLOCK,
        EntityRemoveEvent.Cause.HIT, EntityRemoveEvent.Cause.EXPLODE,
        EntityRemoveEvent.Cause.PLUGIN, EntityRemoveEvent.Cause.PICKUP
    );

    private final HeartbeatPlugin plugin;

    public ItemEntityListener(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Vanilla pickup of a tracked item is replaced by a claim through the scanner. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();
        ItemStack stack = item.getItemStack();
        RelicItems items = plugin.relicItems();
        if (!items.containsTracked(stack)) {
            return;
        }
        // Cancelled for every entity, so mobs and allays never take a tracked item; only players
        // go on to claim it.
        event.setCancelled(true);
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // Maps have their own pickup path.
        Optional<RelicItems.MapTag> mapTag = items.readMap(stack);
        if (mapTag.isPresent()) {
            pickUpMap(player, item, mapTag.get());
            return;
        }

        // A tracked stack with neither map tag nor relic tag is only checked on the ground and
        // never claimed.
        Optional<RelicItems.Tag> tag = items.read(stack);
        if (tag.isEmpty()) {
            plugin.scanner().checkGroundItem(item);
            return;
        }
        // The ground copy must pass its check before it can be claimed.
        if (!plugin.scanner().checkGroundItem(item)) {
            return;
        }
        RelicType type = plugin.registry().get(tag.get().relicId()).orElse(null);
        if (type == null) {
            return;
        }
        if (!player.hasPermission(StorageRules.BEARER_PERMISSION)) {
            plugin.warnings().warn(player, "relic.blocked.permission");
            return;
        }
        // Per-player relic limit.
        int max = plugin.settings().maxRelicsPerPlayer();
        // A count equal to the limit already blocks, so a limit of 3 lets a player hold at most 3.
        if (plugin.relics().countHeldBy(player.getUniqueId()) >= max) {
            plugin.warnings().warn(player, "relic.blocked.limit", Placeholder.unparsed("max", Integer.toString(max)));
            return;
        }
        // No room, or the claim isn't allowed: the item stays on the ground.
        if (player.getInventory().firstEmpty() == -1 || !plugin.scanner().claimAllowed(player, type, tag.get().generation())) {
            return;
        }
        ItemStack claimed = plugin.scanner().claim(player, type, tag.get().generation());
        if (claimed == null) {
            return; // The claim did not go through.
        }
        // Removed through relicActions so the removal is marked as on purpose and onRemove does
        // not put the relic back.
        plugin.relicActions().removeEntity(item);
        player.getInventory().addItem(claimed);
        // The rescan a tick later sees the claimed item once it is in the inventory.
        plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, false), null, 1L);
    }

    /** Picks up a relic map from the ground. */
    private void pickUpMap(Player player, Item item, RelicItems.MapTag tag) {
        if (!plugin.scanner().checkGroundItem(item)) {
            return;
        }
        RelicType type = plugin.registry().get(tag.relicId()).orElse(null);
        if (type == null || player.getInventory().firstEmpty() == -1) {
            return;
        }
        ItemStack picked = plugin.scanner().pickUpMap(player, type, tag);
        if (picked == null) {
            return;
        }
        plugin.relicActions().removeEntity(item);
        player.getInventory().addItem(picked);
        plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, false), null, 1L);
    }

    /** Hoppers can't pick up tracked items. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent event) {
        if (plugin.relicItems().containsTracked(event.getItem().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /** Every tracked item entity that spawns gets protected. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent event) {
        // MONITOR with ignoreCancelled protects only items that really spawn.
        if (plugin.relicItems().isTracked(event.getEntity().getItemStack())) {
            RelicActions.protect(event.getEntity());
        }
    }

    /** Tracked items take no damage; lava, fire and cactus make a relic restless. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item item) || !plugin.relicItems().isTracked(item.getItemStack())) {
            return;
        }
        event.setCancelled(true);
        RelicRestlessEvent.Cause hazard = switch (event.getCause()) {
            case LAVA -> RelicRestlessEvent.Cause.LAVA;
            case FIRE, FIRE_TICK, CAMPFIRE -> RelicRestlessEvent.Cause.FIRE;
            // CONTACT is treated as cactus; any other cause is cancelled without a hazard.
            case CONTACT -> RelicRestlessEvent.Cause.CACTUS;
            default -> null;
        };
        // Only relics, not maps, become restless.
        if (hazard != null && plugin.relicItems().isRelic(item.getItemStack())) {
            plugin.restless().hazard(item, hazard);
        }
    }

    /** Tracked items don't burn. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        if (event.getEntity() instanceof Item item && plugin.relicItems().isTracked(item.getItemStack())) {
            event.setCancelled(true);
        }
    }

    /** Tracked items never despawn. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDespawn(ItemDespawnEvent event) {
        if (plugin.relicItems().isTracked(event.getEntity().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /** Tracked items never merge with other stacks. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        if (plugin.relicItems().isTracked(event.getEntity().getItemStack())
            || plugin.relicItems().isTracked(event.getTarget().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /** Puts back a relic or map whose item entity was destroyed, unless it was removed on purpose. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemove(EntityRemoveEvent event) {
        if (!(event.getEntity() instanceof Item item) || !DESTROYED.contains(event.getCause())
            || plugin.relicActions().wasRemovedOnPurpose(item.getUniqueId())) {
            return;
        }
        Optional<RelicItems.MapTag> mapTag = plugin.relicItems().readMap(item.getItemStack());
        if (mapTag.isPresent()) {
            restoreMap(item, mapTag.get(), event.getCause());
            return;
        }
        Optional<RelicItems.Tag> tag = plugin.relicItems().read(item.getItemStack());
        if (tag.isEmpty()) {
            return;
        }
        RelicType type = plugin.registry().get(tag.get().relicId()).orElse(null);
        RelicRecord record = plugin.relics().record(tag.get().relicId());
        if (type == null || record == null) {
            return;
        }
        if (GenerationCheck.check(record, tag.get().generation(), new GenerationCheck.OnGround())
            != GenerationCheck.Verdict.VALID) {
            return;
        }
        Location where = item.getLocation();
        // A cause of OUT_OF_WORLD or a position below the world's minimum height both count as a
        // fall.
        boolean fellOut = event.getCause() == EntityRemoveEvent.Cause.OUT_OF_WORLD
            || where.getY() < where.getWorld().getMinHeight();
        long generation = tag.get().generation();
        // The put-back runs on the scheduler of the region where the item was lost.
        Runnable putBack = () -> plugin.schedulers().region(where, task -> restore(type, generation, where, fellOut));
        if (fellOut) {
            // A fall into the void goes through the restless handler before the put-back.
            plugin.restless().fellIntoVoid(type, generation, where, putBack);
        } else {
            putBack.run();
        }
    }

    /** Puts a destroyed map back where it was lost, if its stamps are still valid. */
    private void restoreMap(Item item, RelicItems.MapTag tag, EntityRemoveEvent.Cause cause) {
        RelicRecord record = plugin.relics().record(tag.relicId());
        if (record == null || GenerationCheck.checkMap(record, plugin.relics().awakening(tag.relicId()),
            tag.relicGeneration(), tag.mapGeneration(), new GenerationCheck.OnGround()) != GenerationCheck.Verdict.VALID) {
            return;
        }
        Location where = item.getLocation();
        boolean fellOut = cause == EntityRemoveEvent.Cause.OUT_OF_WORLD
            || where.getY() < where.getWorld().getMinHeight();
        // The landing point is found on the lost location's region, then the put-back is scheduled
        // again on the target's region, which may differ.
        plugin.schedulers().region(where, task -> {
            Location target = safeLanding(where, fellOut);
            plugin.schedulers().region(target, back -> plugin.awakenings().putBackMap(tag.relicId(),
                tag.relicGeneration(), tag.mapGeneration(), target));
        });
    }

    /**
     * Where a destroyed item may be put down: where it was, or above the highest block of its column
     * if it fell out of the world, or at the world spawn if that column is empty.
     */
    private static Location safeLanding(Location where, boolean fellOut) {
        if (!fellOut) {
            return where.clone();
        }
        World world = where.getWorld();
        int top = world.getHighestBlockYAt(where.getBlockX(), where.getBlockZ());
        // A highest block at or below the minimum height means an empty column.
        if (top <= world.getMinHeight()) {
            // Lands on the middle of the spawn block, one block above it.
            return world.getSpawnLocation().clone().add(0.5, 1, 0.5);
        }
        Location target = where.clone();
        // One block above the highest block, so the item is not put inside it.
        target.setY(top + 1);
        return target;
    }

    private void restore(RelicType type, long generation, Location where, boolean fellOut) {
        World world = where.getWorld();
        Location target = where.clone();
        if (fellOut) {
            int top = world.getHighestBlockYAt(where.getBlockX(), where.getBlockZ());
            if (top <= world.getMinHeight()) {
                // Empty column: put it back at the world spawn, on that region's scheduler.
                Location spawn = world.getSpawnLocation();
                // The spawn may lie in another region, so the put-back is scheduled there rather
                // than run on the current region.
                plugin.schedulers().region(spawn, task -> plugin.relicActions().putBack(type, generation, spawn.clone().add(0.5, 1, 0.5), "item was destroyed"));
                return;
            }
            target.setY(top + 1);
        }
        plugin.relicActions().putBack(type, generation, target, "item was destroyed");
    }
}
