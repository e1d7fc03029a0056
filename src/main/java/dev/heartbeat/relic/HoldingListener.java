package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.display.RelicsMenu;
import dev.heartbeat.storage.Actor;
import dev.heartbeat.storage.AuditAction;
import dev.heartbeat.storage.StorageException;

import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.entity.Allay;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps a tracked relic (or relic map) from being stowed in, or changed by, anything that would take
 * or alter the item it holds.
 *
 * Bundles are refused outright whenever a tracked item is involved in the transfer. Other
 * inventories accept a relic only if they belong to a storable block and the player may store
 * relics; maps never go into another inventory.
 *
 * Each allowed click or drag schedules a rescan of the player's inventory on the next tick.
 */
public final class HoldingListener implements Listener {
    /**
     * Reached for relic items, records, storage rules, warnings and schedulers; nothing in this
     * listener is cached.
     */
    private final HeartbeatPlugin plugin;

    public HoldingListener(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        // Clicks in the relics menu are left alone here.
        if (RelicsMenu.isMenu(top)) {
            return;
        }
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        // A number-key or offhand swap moves the item from the slot the key points at, not `current`.
        ItemStack hotbar = switch (event.getClick()) {
            case NUMBER_KEY -> player.getInventory().getItem(event.getHotbarButton());
            case SWAP_OFFHAND -> player.getInventory().getItemInOffHand();
            default -> null;
        };

        RelicItems items = plugin.relicItems();
        boolean relicCursor = items.isTracked(cursor);
        boolean relicCurrent = items.isTracked(current);
        boolean relicHotbar = items.isTracked(hotbar);
        // Clicks that involve no tracked item on the cursor, in the slot or on the pointed-at
        // hotbar slot pass without a rescan.
        if (!relicCursor && !relicCurrent && !relicHotbar) {
            return;
        }
        // Warnings use the map keys when a map is involved.
        boolean map = items.isMap(cursor) || items.isMap(current) || items.isMap(hotbar);
        // Bundle and clone checks come before the target check, so they apply in either inventory,
        // including the player's own.
        InventoryAction action = event.getAction();
        // A tracked item must never be cloned onto the cursor.
        if (action == InventoryAction.CLONE_STACK) {
            event.setCancelled(true);
            return;
        }
        // A tracked item and a bundle, in either order, or any insert-into-bundle action.
        if ((relicCursor && RelicItems.isBundle(current))
                || (relicCurrent && RelicItems.isBundle(cursor))
                || (relicHotbar && RelicItems.isBundle(current))
                || action.name().contains("INTO_BUNDLE")) {
            block(event, player, warning(map, "blocked.storage"));
            return;
        }

        // A raw slot below the top inventory's size lies in the top inventory; -999 (outside the
        // window) and -1 give false, so such clicks never count as moving into the top.
        boolean clickedTop = event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize();
        // What this click would actually move into the top inventory, if anything.
        ItemStack moving = switch (action) {
            case PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR ->
                (clickedTop && relicCursor) ? cursor : null;
            // A hotbar swap puts the hotbar item into the clicked slot.
            case HOTBAR_SWAP, HOTBAR_MOVE_AND_READD ->
                (clickedTop && relicHotbar) ? hotbar : null;
            // Shift-clicking from the bottom sends the current item to the top, unless the top is
            // the player's own inventory, where the item stays with the player.
            case MOVE_TO_OTHER_INVENTORY ->
                (!clickedTop && relicCurrent && !StorageRules.isOwnInventory(top)) ? current : null;
            default -> null;
        };
        // Maps never go into another inventory; relics only where mayPutIn allows.
        if (moving != null && (items.isMap(moving) || !mayPutIn(player, top))) {
            // The storage warning keys start with "relic.", so the prefix is cut and warning()
            // adds "map." or "relic." back; a key from warningFor without that prefix would be cut
            // wrongly.
            block(event, player, warning(items.isMap(moving),
                StorageRules.warningFor(top).substring("relic.".length())));
            return;
        }
        // Reached only by clicks that were not cancelled; the rescan runs on the player's
        // scheduler one tick later, after the click has been applied.
        afterClick(player);
    }

    private static String warning(boolean map, String key) {
        return (map ? "map." : "relic.") + key;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Only the old cursor is checked, since a drag only spreads what the cursor held.
        if (!plugin.relicItems().isTracked(event.getOldCursor())) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (RelicsMenu.isMenu(top)) {
            return;
        }
        boolean map = plugin.relicItems().isMap(event.getOldCursor());
        // Any one dragged slot in the top inventory is enough; a drag spread over both inventories
        // is refused as a whole.
        boolean intoTop = event.getRawSlots().stream().anyMatch(slot -> slot < top.getSize());
        if (intoTop && (map || !mayPutIn(player, top))) {
            event.setCancelled(true);
            plugin.warnings().warn(player, warning(map,
                StorageRules.warningFor(top).substring("relic.".length())));
            return;
        }
        afterClick(player);
    }

    /** Whether the top inventory belongs to a storable block and the player may store relics. */
    private boolean mayPutIn(Player player, Inventory top) {
        // Both must hold: an inventory with no storable block behind it refuses even players
        // allowed to store.
        return StorageRules.storableBlock(top) != null && StorageRules.canStore(plugin, player);
    }

    /** Rescans the player's inventory one tick after an allowed click. */
    private void afterClick(Player player) {
        plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanAfterClick(player), null, 1L);
    }

    private void block(InventoryClickEvent event, Player player, String messageKey) {
        event.setCancelled(true);
        plugin.warnings().warn(player, messageKey);
    }

    /** Hoppers and droppers move stacks without asking anybody. A relic has no business in one. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        // Covers stacks that only contain a tracked item as well as tracked items themselves.
        if (plugin.relicItems().containsTracked(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (plugin.relicItems().containsTracked(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        Item dropped = event.getItemDrop();
        ItemStack stack = dropped.getItemStack();
        RelicItems items = plugin.relicItems();
        if (!items.containsTracked(stack)) {
            return;
        }

        // A tracked stack without a relic tag, such as a map, gives an empty tag and is refused
        // here.
        Optional<RelicItems.Tag> tag = items.read(stack);
        // Without a readable relic tag or permission to store, the drop is refused.
        if (tag.isEmpty() || !StorageRules.canStore(plugin, player)) {
            event.setCancelled(true);
            plugin.warnings().warn(player, items.isMap(stack) ? "map.blocked.drop" : "relic.blocked.drop");
            // The rescan a tick later runs after the cancelled drop has put the item back in the
            // inventory.
            plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, false), null, 1L);
            return;
        }
        RelicType type = plugin.registry().get(tag.get().relicId()).orElse(null);
        RelicRecord record = plugin.relics().record(tag.get().relicId());
        if (type == null || record == null) {
            return; // Unknown relic: the drop goes through untouched.
        }

        // The record's generation must match the tag for a copy held by this player; otherwise the
        // dropped copy is refused and the inventory rescanned.
        if (GenerationCheck.check(record, tag.get().generation(), new GenerationCheck.InPlayer(player.getUniqueId()))
                != GenerationCheck.Verdict.VALID) {
            // Not a valid copy in this player's hands: refuse and rescan the player.
            event.setCancelled(true);
            plugin.schedulers().entityDelayed(player, task -> plugin.scanner().scanPlayer(player, false), null, 1L);
            return;
        }
        try {
            // The release is keyed to the record's generation, not the tag's; its result carries
            // the generation the ground item is rebuilt with.
            Optional<RelicRecord> released = plugin.relics().release(type.id(), record.generation(),
                StoredLocation.of(player.getLocation()), AuditAction.DROP, Actor.of(player));
            if (released.isEmpty()) {
                event.setCancelled(true); // the release did not go through
                return;
            }
            // The ground entity gets a freshly made item carrying the released generation, so the
            // old stamp no longer matches.
            dropped.setItemStack(plugin.relicItems().create(type, released.get().generation()));
            RelicActions.protect(dropped);
        } catch (StorageException e) {
            // On a storage failure the drop is cancelled, so the item stays with the player and
            // the record is unchanged.
            plugin.getLogger().log(Level.SEVERE, "Couldn't save " + player.getName() + " dropping " + type.id(), e);
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Frames store items, allays pick them up, armour stands dress in them.
        Entity target = event.getRightClicked();
        if (!(target instanceof ItemFrame) && !(target instanceof Allay)
            && !(target instanceof ArmorStand)) {
            return;
        }
        // The hand from the event is used, so an offhand interaction checks the offhand item.
        ItemStack hand = event.getPlayer().getInventory().getItem(event.getHand());
        if (plugin.relicItems().containsTracked(hand)) {
            event.setCancelled(true);
            plugin.warnings().warn(event.getPlayer(), warning(plugin.relicItems().isMap(hand), "blocked.interact"));
        }
    }

    /** Equipping an armour stand with a tracked item stows it just like a frame does. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        if (plugin.relicItems().containsTracked(event.getPlayerItem())) {
            event.setCancelled(true);
            plugin.warnings().warn(event.getPlayer(), warning(plugin.relicItems().isMap(event.getPlayerItem()), "blocked.interact"));
        }
    }

    /** Refuses right-clicking a block that takes the held item when that item is tracked. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractBlock(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        if (!plugin.relicItems().containsTracked(event.getItem())) {
            return;
        }
        if (takesItemsOnClick(event.getClickedBlock().getType())) {
            event.setCancelled(true);
            plugin.warnings().warn(event.getPlayer(), warning(plugin.relicItems().isMap(event.getItem()), "blocked.interact"));
        }
    }

    private static boolean takesItemsOnClick(Material type) {
        return switch (type) {
            case DECORATED_POT, CHISELED_BOOKSHELF, VAULT, JUKEBOX, LECTERN,
                FLOWER_POT, COMPOSTER, CAMPFIRE, SOUL_CAMPFIRE -> true;
            // Shelf variants are matched by name.
            default -> type.name().endsWith("_SHELF");
        };
    }

    /** A tracked item can't be placed as a block. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (plugin.relicItems().containsTracked(event.getItemInHand())) {
            event.setCancelled(true);
            plugin.warnings().warn(event.getPlayer(), "relic.blocked.use");
        }
    }

    /** Nor can it be consumed. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (plugin.relicItems().isTracked(event.getItem())) {
            event.setCancelled(true);
            plugin.warnings().warn(event.getPlayer(), "relic.blocked.use");
        }
    }

    /**
     * Not ignoreCancelled: prepare events are checked whatever earlier handlers did, and clearing
     * the result removes the output.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvil(PrepareAnvilEvent event) {
        if (anyRelic(event.getInventory().getContents())) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGrindstone(PrepareGrindstoneEvent event) {
        if (anyRelic(event.getInventory().getContents())) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSmithing(PrepareSmithingEvent event) {
        if (anyRelic(event.getInventory().getContents())) {
            event.setResult(null);
        }
    }

    /** Only the crafting grid is checked. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCraft(PrepareItemCraftEvent event) {
        // getMatrix covers only the grid slots, not the result slot.
        if (anyRelic(event.getInventory().getMatrix())) {
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareEnchant(PrepareItemEnchantEvent event) {
        if (plugin.relicItems().isTracked(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        if (plugin.relicItems().isTracked(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * Null slots are passed to containsTracked as they come.
     */
    private boolean anyRelic(ItemStack[] stacks) {
        for (ItemStack stack : stacks) {
            if (plugin.relicItems().containsTracked(stack)) {
                return true;
            }
        }
        return false;
    }
}
