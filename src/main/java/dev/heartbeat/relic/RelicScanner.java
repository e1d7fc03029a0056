package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.api.RelicClaimEvent;
import dev.heartbeat.awakening.Awakening;
import dev.heartbeat.display.Broadcast;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.StorageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Walks inventories and entities looking for relic items, checking each against the
 * database generation. The compatibility rules live in {@link GenerationCheck}; this class
 * performs the side effects those rules require.
 */
public final class RelicScanner {

    private static final int MAX_NESTING = 4;

    private final HeartbeatPlugin plugin;

    public RelicScanner(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Scans a player's inventory, cursor and ender chest. */
    public void scanPlayer(Player player, boolean restoreMissing) {
        // Tracks which relics and maps were seen across the player inventory and cursor, so a
        // second copy anywhere in them counts as a duplicate. The ender chest is scanned
        // separately with its own seen set.
        PlayerScan scan = new PlayerScan(player);

        // Iterate live and assign back.
        PlayerInventory inventory = player.getInventory();
        // Each slot is written back only when the check returned a different object. A stack left
        // unchanged keeps its identity, so untouched slots are not rewritten.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            ItemStack checked = scan.check(stack, 0);
            if (checked != stack) {
                inventory.setItem(slot, checked);
            }
        }
        // The item on the cursor is carried too, so it is checked as well.
        ItemStack cursor = player.getItemOnCursor();
        ItemStack checkedCursor = scan.check(cursor, 0);
        if (checkedCursor != cursor) {
            player.setItemOnCursor(checkedCursor);
        }
        // The ender chest is checked as a container, not as the player's inventory. A relic there
        // is judged against InContainer(null), and its copies never count toward the player's seen
        // set, so it cannot be reissued or claimed here.
        scanContainer(player.getEnderChest(), new GenerationCheck.InContainer(null),
                plugin.messages().get("alerts.where.ender-chest", Placeholder.unparsed("player",
                        player.getName())), player.getUniqueId(), player.getName(),
                StoredLocation.of(player.getLocation()));

        // Runs after every slot has been checked, so extracted items are added back only once no
        // slot is being iterated, and the reissue decision sees the full seen set.
        scan.finish(restoreMissing);
    }

    /**
     * After an inventory click, records relics the player stored in the open container as
     * released into it, then scans the player and the container.
     */
    public void scanAfterClick(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        // Null when the open top inventory is not a block that can store relics; then nothing is
        // recorded and the container is not scanned.
        StoredLocation block = StorageRules.storableBlock(top);
        if (block != null && StorageRules.canStore(plugin, player)) {
            // Recording has to happen before scanPlayer. Otherwise the container scan would judge
            // the just-stored relic against a record that still says BORNE, and it would be
            // deleted as misplaced.
            recordStored(player, top, block);
        }
        // restoreMissing is false here because the relic may have just been moved into the
        // container and released. Reissuing at this point would hand back a second copy.
        scanPlayer(player, false);
        if (block != null) {
            scanContainer(top, new GenerationCheck.InContainer(block), containerWhere(block),
                    null, null, block);
        }
    }

    /** Rescans the holder one tick later, if they are online. */
    public void checkHolder(UUID holder) {
        Player player = plugin.getServer().getPlayer(holder);
        if (player != null) {
            // Delayed by one tick on the holder's own scheduler, so the holder's inventory is read
            // after the current event has settled and from the thread that owns that entity.
            plugin.schedulers().entityDelayed(player, task -> scanPlayer(player, true), null, 1L);
        }
    }

    /** Finds relics that were just stored in the chest and records them in the database. */
    private void recordStored(Player player, Inventory top, StoredLocation block) {
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack stack = top.getItem(slot);
            Optional<RelicItems.Tag> tag = plugin.relicItems().read(stack);
            if (tag.isEmpty()) {
                continue;
            }
            RelicType type = plugin.registry().get(tag.get().relicId()).orElse(null);
            RelicRecord record = plugin.relics().record(tag.get().relicId());
            // Only the current-generation copy belonging to this player is moved. Anything else is
            // left for the regular scans to judge.
            if (type == null || record == null || !record.isHeldBy(player.getUniqueId())
                    || record.generation() != tag.get().generation()) {
                // The holding scan handles copies and strays; this is only the move.
                continue;
            }
            // The player may also still have a live copy in their inventory. In that case
            // leave both untouched.
            if (playerHasLive(player, record)) {
                // With a live copy still carried, the stored one is a duplicate. Releasing it
                // would make the carried copy invalid instead, so neither is touched here.
                continue;
            }
            try {
                // The release returns the record with its new generation. The chest slot is
                // rewritten so the stored item matches it; otherwise the next container scan would
                // reject it as stale.
                Optional<RelicRecord> stored = plugin.relics().release(type.id(),
                        record.generation(), block, AuditAction.STORE, Actor.of(player));
                // An empty result means the release did not take place, and the slot keeps its old
                // item.
                if (stored.isPresent()) {
                    // Rewrite the slot with the stored generation.
                    top.setItem(slot,
                            plugin.relicItems().create(type, stored.get().generation()));
                }
            } catch (StorageException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Couldn't record " + type.id() + " stored in a chest.", e);
            }
        }
    }

    /** Whether the player carries their own live (current-generation) copy of the relic. */
    private boolean playerHasLive(Player player, RelicRecord record) {
        // Copied into a new list so the cursor item can be added alongside the inventory contents.
        List<ItemStack> stacks = new ArrayList<>(
                Arrays.asList(player.getInventory().getContents()));
        stacks.add(player.getItemOnCursor());
        for (ItemStack stack : stacks) {
            Optional<RelicItems.Tag> tag = plugin.relicItems().read(stack);
            if (tag.isPresent() && tag.get().relicId().equals(record.relicId())
                    && tag.get().generation() == record.generation()) {
                return true;
            }
        }
        return false;
    }

    /** Walks one player's inventory, deciding what each relic item is allowed to be. */
    private final class PlayerScan {
        private final Player player;
        private final UUID uuid;
        /** Relics seen (and kept) this pass, to catch two copies held together. */
        private final Set<String> seen = new HashSet<>();
        /**
         * Kept apart from seen so that a relic and its map, which share a relic id, do not count
         * as duplicates of each other.
         */
        private final Set<String> seenMaps = new HashSet<>();
        /** Items pulled out of a container, put back into the inventory once the walk is done. */
        private final List<ItemStack> extracted = new ArrayList<>();
        /**
         * Claims that cannot go ahead are deferred to finish(), so the drop is not spawned while
         * slots are still being checked. Keyed by type, so only one drop per relic is made.
         */
        private final Map<RelicType, Long> toDrop = new LinkedHashMap<>();

        PlayerScan(Player player) {
            this.player = player;
            this.uuid = player.getUniqueId();
        }

        /** Returns what the slot should hold afterwards, or null if it should be empty. */
        ItemStack check(ItemStack stack, int depth) {
            if (stack == null || stack.isEmpty()) {
                return stack;
            }
            Optional<RelicItems.Tag> tag = plugin.relicItems().read(stack);
            if (tag.isPresent()) {
                // Depth above zero means the item was found inside another item. Valid results are
                // then pulled out and returned to the inventory rather than left nested.
                return checkRelic(stack, tag.get(), depth > 0);
            }

            Optional<RelicItems.MapTag> map = plugin.relicItems().readMap(stack);
            if (map.isPresent()) {
                return checkMap(stack, map.get(), depth > 0);
            }

            // Recursion stops at MAX_NESTING. For example, a shulker box inside a bundle inside a
            // bundle reaches depth 3; anything deeper than 4 levels is returned unchecked.
            return depth < MAX_NESTING ? checkNested(stack, inner -> check(inner, depth + 1))
                    : stack;
        }

        /** Maps are owner-bound like relics; the held copy must be the current one. */
        private ItemStack checkMap(ItemStack stack, RelicItems.MapTag tag, boolean nested) {
            RelicType type = plugin.registry().get(tag.relicId()).orElse(null);
            RelicRecord record = plugin.relics().record(tag.relicId());
            if (type == null || record == null) {
                return stack;
            }

            Awakening awakening = plugin.relics().awakening(tag.relicId());
            GenerationCheck.Verdict verdict = GenerationCheck.checkMap(record, awakening,
                    tag.relicGeneration(), tag.mapGeneration(),
                    new GenerationCheck.InPlayer(uuid));
            switch (verdict) {
                case VALID -> {
                    // The first valid map of each relic is kept; any later copy in the same pass
                    // is deleted as a duplicate.
                    if (!seenMaps.add(type.id())) {
                        mapDeleted(type, tag.mapGeneration(), DupeAlerts.Reason.DUPLICATE);
                        return null;
                    }
                    if (nested) {
                        extracted.add(stack);
                        return null;
                    }
                    return stack;
                }
                case CLAIMABLE -> {
                    if (!seenMaps.add(type.id())) {
                        mapDeleted(type, tag.mapGeneration(), DupeAlerts.Reason.DUPLICATE);
                        return null;
                    }
                    // This player becomes the map's holder.
                    ItemStack picked = pickUpMap(player, type, tag);
                    if (picked == null) {
                        mapDeleted(type, tag.mapGeneration(), DupeAlerts.Reason.STALE);
                        return null;
                    }
                    // The picked-up map replaces the nested item, and it is placed in the
                    // inventory by finish().
                    if (nested) {
                        extracted.add(picked);
                        return null;
                    }
                    return picked;
                }
                case EXPIRED -> {
                    // An expired map is removed quietly, without an alert.
                    return null;
                }
                default -> {
                    mapDeleted(type, tag.mapGeneration(), DupeAlerts.Reason.of(verdict));
                    if (verdict == GenerationCheck.Verdict.MISPLACED && awakening != null
                            && awakening.mapState() == Awakening.MapState.HELD) {
                        // A map held by someone else was found here, so the recorded holder is
                        // rescanned, and their own missing map can be restored.
                        checkHolder(awakening.mapHolder());
                    }
                    return null;
                }
            }
        }

        private void mapDeleted(RelicType type, long mapGeneration, DupeAlerts.Reason reason) {
            plugin.alerts().mapCopyDeleted(type, mapGeneration, reason,
                    plugin.messages().get("alerts.where.player",
                            Placeholder.unparsed("player", player.getName())), uuid,
                    player.getName(), StoredLocation.of(player.getLocation()));
            player.sendMessage(plugin.messages().get("map.copy-removed",
                    plugin.texts().relic(type)));
        }

        /** @param nested the item came out of another item and is put back into the inventory afterwards. */
        private ItemStack checkRelic(ItemStack stack, RelicItems.Tag tag, boolean nested) {
            RelicType type = plugin.registry().get(tag.relicId()).orElse(null);
            RelicRecord record = plugin.relics().record(tag.relicId());
            if (type == null || record == null) {
                // An item for a relic this plugin does not know about is left alone.
                return stack;
            }

            GenerationCheck.Verdict verdict = GenerationCheck.check(record, tag.generation(),
                    new GenerationCheck.InPlayer(uuid));

            switch (verdict) {
                case VALID -> {
                    // The current copy. Two of them held at once is a dupe.
                    if (!seen.add(type.id())) {
                        deleted(type, tag.generation(), DupeAlerts.Reason.DUPLICATE);
                        return null;
                    }
                    if (nested) {
                        extracted.add(stack);
                        return null;
                    }
                    return stack;
                }
                case CLAIMABLE -> {
                    if (!seen.add(type.id())) {
                        deleted(type, tag.generation(), DupeAlerts.Reason.DUPLICATE);
                        return null;
                    }
                    // The permission and cap check is a cheaper gate than the event, and it runs
                    // first so that listeners only see claims that could succeed.
                    if (!canClaim(player) || !claimAllowed(player, type, tag.generation())) {
                        // Over the cap, or another plugin vetoed the claim. The copy is
                        // removed and the relic is dropped at the player's feet.
                        toDrop.put(type, tag.generation());
                        return null;
                    }
                    // Become its holder. A nested result is put into the inventory after
                    // the walk.
                    ItemStack claimed = claim(player, type, tag.generation());
                    // Null means the database claim failed, for example because it raced another
                    // claim. The item is then treated as stale.
                    if (claimed == null) {
                        deleted(type, tag.generation(), DupeAlerts.Reason.STALE);
                        return null;
                    }
                    if (nested) {
                        extracted.add(claimed);
                        return null;
                    }
                    return claimed;
                }
                default -> {
                    deleted(type, tag.generation(), DupeAlerts.Reason.of(verdict));
                    // Only a relic recorded as held triggers the holder check; for any other state
                    // the deletion alone is enough.
                    if (verdict == GenerationCheck.Verdict.MISPLACED
                            && record.state() == RelicState.BORNE) {
                        // The relic is meant to be held; check that its holder still has it.
                        checkHolder(record.holder());
                    }
                    return null;
                }
            }
        }

        private void deleted(RelicType type, long generation, DupeAlerts.Reason reason) {
            plugin.alerts().copyDeleted(type, generation, reason,
                    plugin.messages().get("alerts.where.player",
                            Placeholder.unparsed("player", player.getName())), uuid,
                    player.getName(), StoredLocation.of(player.getLocation()));
            player.sendMessage(plugin.messages().get("relic.copy-removed",
                    plugin.texts().relic(type)));
        }

        /** Puts extracted items back and executes the deferred drops and reissues. */
        void finish(boolean restoreMissing) {
            for (ItemStack stack : extracted) {
                // addItem returns what did not fit, keyed by argument index. Only leftovers are
                // dropped, and only if they are relics or maps; any other leftover is lost.
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
                for (ItemStack item : leftover.values()) {
                    // Whatever does not fit is dropped at the player's feet.
                    plugin.relicItems().read(item).ifPresent(tag ->
                            plugin.registry().get(tag.relicId()).ifPresent(type ->
                                    plugin.relicActions().dropAtFeet(player, type,
                                            tag.generation())));
                    plugin.relicItems().readMap(item).ifPresent(tag ->
                            plugin.awakenings().dropAtFeet(player, tag.relicId()));
                }
            }
            toDrop.forEach((type, generation) ->
                    plugin.relicActions().dropAtFeet(player, type, generation));
            if (restoreMissing) {
                // The database is authoritative. If it says this player holds the relic and
                // no current copy was found, a fresh copy of the current generation is given.
                for (RelicRecord record : plugin.relics().heldBy(uuid)) {
                    if (!seen.contains(record.relicId())) {
                        plugin.registry().get(record.relicId()).ifPresent(type -> reissue(type));
                    }
                }
                // Missing held maps are reissued too.
                for (Awakening awakening : plugin.relics().mapsHeldBy(uuid)) {
                    if (!seenMaps.contains(awakening.relicId())
                            && plugin.registry().get(awakening.relicId()).isPresent()) {
                        plugin.awakenings().reissueMap(player, awakening.relicId());
                    }
                }
            }
        }

        private void reissue(RelicType type) {
            try {
                // Reissuing moves the record to a new generation, so any old copies that come back
                // later are stale.
                RelicRecord next = plugin.relics().reissue(type.id(),
                        StoredLocation.of(player.getLocation()));
                ItemStack fresh = plugin.relicItems().create(type, next.generation());
                if (player.getInventory().addItem(fresh).isEmpty()) {
                    player.sendMessage(plugin.messages().get("relic.returned",
                            plugin.texts().relic(type)));
                } else {
                    // No room to put it back, so it is dropped at the player's feet.
                    plugin.relicActions().dropAtFeet(player, type, next.generation());
                }
                plugin.getLogger().info("Gave " + player.getName() + " a new " + type.id()
                        + " item; the database says they hold it but it was missing.");
            } catch (StorageException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Couldn't reissue " + type.id() + " to " + player.getName(), e);
            }
        }
    }

    // --- Claiming ---

    /** Whether a claim is possible for this player at all, before per-relic logic runs. */
    private boolean canClaim(Player player) {
        // countHeldBy is read before the claim, and claim() passes the same cap to the database,
        // which enforces it again atomically.
        return player.hasPermission(StorageRules.BEARER_PERMISSION)
                && plugin.relics().countHeldBy(player.getUniqueId())
                        < plugin.settings().maxRelicsPerPlayer();
    }

    /** Fires a {@link RelicClaimEvent}; returns whether no listener cancelled it. */
    boolean claimAllowed(Player player, RelicType type, long generation) {
        RelicClaimEvent event = new RelicClaimEvent(player, type.id(), player.getLocation(),
                plugin.awakenings().isAwakened(type.id(), generation));
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /** Records the claim and returns the new relic item, or null if the claim failed. */
    ItemStack claim(Player player, RelicType type, long generation) {
        try {
            Optional<RelicRecord> claimed = plugin.relics().claim(type.id(), generation,
                    player.getUniqueId(), player.getName(),
                    plugin.settings().maxRelicsPerPlayer(),
                    StoredLocation.of(player.getLocation()));
            if (claimed.isEmpty()) {
                return null;
            }
            player.sendMessage(plugin.messages().get("relic.claimed",
                    plugin.texts().relic(type)));
            Broadcast.chat(plugin.getServer(), plugin.messages().get("relic.claimed-broadcast",
                    plugin.texts().relic(type),
                    Placeholder.unparsed("player", player.getName())));
            plugin.effects().sound(player, "relic-claimed");
            plugin.transfers().protection().grant(player);
            return plugin.relicItems().create(type, claimed.get().generation());
        } catch (StorageException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Couldn't save " + player.getName() + " claiming " + type.id(), e);
            return null;
        }
    }

    /**
     * The map counterpart of {@link #claim}: records the pickup and returns the new map item,
     * or null if the pickup failed.
     */
    ItemStack pickUpMap(Player player, RelicType type, RelicItems.MapTag tag) {
        try {
            Optional<Awakening> picked = plugin.relics().mapPickup(type.id(),
                    tag.relicGeneration(), tag.mapGeneration(), player.getUniqueId(),
                    player.getName(), StoredLocation.of(player.getLocation()));
            if (picked.isEmpty()) {
                return null;
            }
            Broadcast.chat(plugin.getServer(), plugin.messages().get("map.picked-up",
                    plugin.texts().relic(type), Placeholder.unparsed("player", player.getName())));
            return plugin.awakenings().maps().create(type, picked.get(),
                    tag.relicGeneration(), System.currentTimeMillis());
        } catch (StorageException e) {
            plugin.getLogger().log(Level.SEVERE, "Couldn't save " + player.getName()
                    + " picking up the " + type.id() + " map", e);
            return null;
        }
    }

    /** Checks items outside a player's inventory, counting the copies it removes. */
    private final class ContainerCheck {
        private final GenerationCheck.Place place;
        private final Component where;
        private final UUID subject;
        private final String subjectName;
        private final StoredLocation location;
        private final Set<String> seen = new HashSet<>();
        int deleted;

        ContainerCheck(GenerationCheck.Place place, Component where, UUID subject,
                String subjectName, StoredLocation location) {
            this.place = place;
            this.where = where;
            this.subject = subject;
            this.subjectName = subjectName;
            this.location = location;
        }

        ItemStack check(ItemStack stack, int depth) {
            if (stack == null || stack.isEmpty()) {
                return stack;
            }

            Optional<RelicItems.MapTag> map = plugin.relicItems().readMap(stack);
            if (map.isPresent()) {
                return checkMap(stack, map.get());
            }

            Optional<RelicItems.Tag> tag = plugin.relicItems().read(stack);
            if (tag.isEmpty()) {
                return depth < MAX_NESTING ? checkNested(stack, inner -> check(inner, depth + 1))
                        : stack;
            }
            RelicType type = plugin.registry().get(tag.get().relicId()).orElse(null);
            RelicRecord record = plugin.relics().record(tag.get().relicId());
            if (type == null || record == null) {
                return stack;
            }

            GenerationCheck.Verdict verdict = GenerationCheck.check(record,
                    tag.get().generation(), place);
            if (verdict == GenerationCheck.Verdict.VALID) {
                // The seen set is separate for each ContainerCheck, so duplicates are detected
                // within one container or entity only.
                if (seen.add(type.id())) {
                    return stack;
                }
                // A second copy in the same container is a duplicate.
                verdict = null;
            }

            deleted++;
            plugin.alerts().copyDeleted(type, tag.get().generation(),
                    verdict == null ? DupeAlerts.Reason.DUPLICATE
                            : DupeAlerts.Reason.of(verdict), where, subject, subjectName, location);
            if (verdict == GenerationCheck.Verdict.MISPLACED
                    && record.state() == RelicState.BORNE) {
                // What is meant to be held is somewhere else; check the holder.
                checkHolder(record.holder());
            } else if (verdict == GenerationCheck.Verdict.MISPLACED
                    && record.state() == RelicState.UNCLAIMED && location != null) {
                // An unclaimed relic is put back on the ground above this spot.
                Location at = location.toLocation(plugin.getServer());
                if (at != null) {
                    plugin.relicActions().putBack(type, record.generation(),
                            at.toBlockLocation().add(0.5, 1.0, 0.5), "found in a container");
                }
            }
            return null;
        }

        private ItemStack checkMap(ItemStack stack, RelicItems.MapTag tag) {
            RelicType type = plugin.registry().get(tag.relicId()).orElse(null);
            RelicRecord record = plugin.relics().record(tag.relicId());
            if (type == null || record == null) {
                return stack;
            }

            Awakening awakening = plugin.relics().awakening(tag.relicId());
            GenerationCheck.Verdict verdict = GenerationCheck.checkMap(record, awakening,
                    tag.relicGeneration(), tag.mapGeneration(), place);
            if (verdict == GenerationCheck.Verdict.VALID) {
                if (seen.add("map:" + type.id())) {
                    return stack;
                }
                verdict = null;
            }

            deleted++;
            // It is still counted in deleted, but an expired map is removed without an alert.
            if (verdict == GenerationCheck.Verdict.EXPIRED) {
                return null;
            }
            plugin.alerts().mapCopyDeleted(type, tag.mapGeneration(),
                    verdict == null ? DupeAlerts.Reason.DUPLICATE
                            : DupeAlerts.Reason.of(verdict), where, subject, subjectName, location);
            if (verdict == GenerationCheck.Verdict.MISPLACED
                    && awakening.mapState() == Awakening.MapState.HELD) {
                checkHolder(awakening.mapHolder());
            } else if (verdict == GenerationCheck.Verdict.MISPLACED
                    && awakening.mapState() == Awakening.MapState.DROPPED && location != null) {
                // A dropped map is put back on the ground above this spot.
                Location at = location.toLocation(plugin.getServer());
                if (at != null) {
                    plugin.awakenings().putBackMap(type.id(), tag.relicGeneration(),
                            tag.mapGeneration(), at.toBlockLocation().add(0.5, 1.0, 0.5));
                }
            }
            return null;
        }
    }

    /**
     * Scans a container's contents, removing and reporting invalid relic items. Returns how
     * many were removed.
     */
    public int scanContainer(Inventory inventory, GenerationCheck.Place place, Component where,
            UUID subject, String subjectName, StoredLocation location) {
        ContainerCheck check = new ContainerCheck(place, where, subject, subjectName, location);

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            ItemStack checked = check.check(stack, 0);
            if (checked != stack) {
                inventory.setItem(slot, checked);
            }
        }
        // The number of items removed, duplicates and expired maps included.
        return check.deleted;
    }

    /**
     * Scans items carried by an entity: dropped items, item frames, item displays, entities
     * holding an inventory, and the equipment of living entities. Anything invalid found there
     * is handled as in a container: removed and reported.
     */
    public void scanEntity(Entity entity) {
        // Players are handled by scanPlayer, which has claim and reissue logic that container
        // rules lack.
        if (entity instanceof Player) {
            return;
        }
        if (entity instanceof Item item) {
            checkGroundItem(item);
            return;
        }

        StoredLocation location = StoredLocation.of(entity.getLocation());
        Component where = plugin.messages().get("alerts.where.entity",
                Placeholder.unparsed("entity", entity.getType().getKey().getKey()),
                Placeholder.component("location", plugin.texts().location(location)));
        // One check is shared across the frame, display and equipment, so two valid copies on the
        // same entity count as a duplicate. The inventory holder path uses its own check.
        ContainerCheck check = new ContainerCheck(new GenerationCheck.InContainer(null), where,
                null, null, location);

        if (entity instanceof ItemFrame frame) {
            ItemStack stack = frame.getItem();
            ItemStack checked = check.check(stack, 0);
            if (checked != stack) {
                frame.setItem(checked);
            }
        }
        if (entity instanceof ItemDisplay display) {
            ItemStack stack = display.getItemStack();
            ItemStack checked = check.check(stack, 0);
            if (checked != stack) {
                display.setItemStack(checked);
            }
        }
        if (entity instanceof InventoryHolder holder) {
            scanContainer(holder.getInventory(), new GenerationCheck.InContainer(null), where,
                    null, null, location);
        }
        // Equipment slots of living entities.
        if (entity instanceof LivingEntity living) {
            EntityEquipment equipment = living.getEquipment();
            if (equipment != null) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // Skips slots the entity cannot use, since reading or writing them may not be
                    // supported for that entity type.
                    if (!living.canUseEquipmentSlot(slot)) {
                        continue;
                    }
                    ItemStack stack = equipment.getItem(slot);
                    ItemStack checked = check.check(stack, 0);
                    if (checked != stack) {
                        equipment.setItem(slot, checked);
                    }
                }
            }
        }
    }

    /**
     * Checks a dropped item. Invalid relic items are removed and reported; plain items go
     * through the container scan's recursion.
     *
     * @return whether the item is a valid relic or map left in place.
     */
    public boolean checkGroundItem(Item item) {
        ItemStack stack = item.getItemStack();
        StoredLocation location = StoredLocation.of(item.getLocation());
        Component where = plugin.messages().get("alerts.where.ground",
                Placeholder.component("location", plugin.texts().location(location)));

        Optional<RelicItems.Tag> tag = plugin.relicItems().read(stack);
        Optional<RelicItems.MapTag> map = plugin.relicItems().readMap(stack);
        // The map tag is tested before the relic tag, which matches the order in ContainerCheck.
        if (map.isPresent()) {
            return checkGroundMap(item, map.get(), where, location);
        }
        if (tag.isEmpty()) {
            // The stack might be a container carrying relics inside it.
            ContainerCheck check = new ContainerCheck(new GenerationCheck.InContainer(null),
                    where, null, null, location);
            ItemStack checked = check.check(stack, 0);
            if (checked != stack) {
                item.setItemStack(checked);
            }
            return false;
        }

        RelicType type = plugin.registry().get(tag.get().relicId()).orElse(null);
        RelicRecord record = plugin.relics().record(tag.get().relicId());
        if (type == null || record == null) {
            return false;
        }
        GenerationCheck.Verdict verdict = GenerationCheck.check(record, tag.get().generation(),
                new GenerationCheck.OnGround());
        if (verdict == GenerationCheck.Verdict.VALID) {
            return true;
        }

        // The entity is removed before the alert, so the item is gone even if the alert handling
        // fails.
        plugin.relicActions().removeEntity(item);
        plugin.alerts().copyDeleted(type, tag.get().generation(), DupeAlerts.Reason.of(verdict),
                where, null, null, location);
        if (verdict == GenerationCheck.Verdict.MISPLACED
                && record.state() == RelicState.BORNE) {
            // The relic is meant to be held; check that its holder still has it.
            checkHolder(record.holder());
        }
        return false;
    }

    private boolean checkGroundMap(Item item, RelicItems.MapTag tag, Component where,
            StoredLocation location) {
        RelicType type = plugin.registry().get(tag.relicId()).orElse(null);
        RelicRecord record = plugin.relics().record(tag.relicId());
        if (type == null || record == null) {
            return false;
        }

        Awakening awakening = plugin.relics().awakening(tag.relicId());
        GenerationCheck.Verdict verdict = GenerationCheck.checkMap(record, awakening,
                tag.relicGeneration(), tag.mapGeneration(), new GenerationCheck.OnGround());
        if (verdict == GenerationCheck.Verdict.VALID) {
            return true;
        }

        plugin.relicActions().removeEntity(item);
        // Expired maps are removed without an alert, just as in the other scans.
        if (verdict != GenerationCheck.Verdict.EXPIRED) {
            plugin.alerts().mapCopyDeleted(type, tag.mapGeneration(), DupeAlerts.Reason.of(verdict),
                    where, null, null, location);
            if (verdict == GenerationCheck.Verdict.MISPLACED
                    && awakening.mapState() == Awakening.MapState.HELD) {
                checkHolder(awakening.mapHolder());
            }
        }
        return false;
    }

    // --- Nested items ---

    /**
     * Applies {@code check} to each item nested in the stack. Returns a rebuilt copy if any
     * of them changed, otherwise the stack itself.
     */
    private ItemStack checkNested(ItemStack stack, UnaryOperator<ItemStack> check) {
        // Only stacks that carry tracked items inside are rebuilt.
        List<ItemStack> contents = RelicItems.nestedContents(stack);
        // A cheap pre-check: when no nested item is tracked, the original stack is returned and
        // its identity is kept, so callers skip the write.
        if (contents.isEmpty()
                || contents.stream().noneMatch(plugin.relicItems()::containsTracked)) {
            return stack;
        }

        List<ItemStack> updated = new ArrayList<>(contents.size());
        boolean changed = false;
        for (ItemStack inner : contents) {
            ItemStack checked = check.apply(inner);
            changed |= checked != inner;
            // Removed items become empty stacks, so the positions of the remaining nested contents
            // stay the same.
            updated.add(checked == null ? ItemStack.empty() : checked);
        }
        if (!changed) {
            return stack;
        }

        // A copy is changed rather than the original, and the caller writes it back because the
        // reference differs.
        ItemStack copy = stack.clone();
        RelicItems.setNestedContents(copy, updated);
        return copy;
    }

    public Component containerWhere(StoredLocation block) {
        return plugin.messages().get("alerts.where.container",
                Placeholder.component("location", plugin.texts().location(block)));
    }
}
