package dev.heartbeat.relic;

import dev.heartbeat.HeartbeatPlugin;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The storage rule: which inventories count as storage, which as the player's own, and which
 * warning a rejected deposit gets.
 */
public final class StorageRules {
    /**
     * Stores relics anyway.
     */
    public static final String BYPASS_PERMISSION = "heartbeat.bypass.storage";

    /**
     * May hold relics.
     */
    public static final String BEARER_PERMISSION = "heartbeat.bearer";

    /**
     * Block inventories whose location the scan writes down.
     */
    private static final Set<InventoryType> STORABLE = EnumSet.of(InventoryType.CHEST, InventoryType.BARREL);

    /** A player's own inventories. */
    private static final Set<InventoryType> OWN_INVENTORY =
            EnumSet.of(InventoryType.CRAFTING, InventoryType.CREATIVE, InventoryType.PLAYER);

    /** Storage as the warning names it: the things that hold items on purpose. */
    private static final Set<InventoryType> PLAIN_STORAGE = EnumSet.of(
            InventoryType.CHEST, InventoryType.BARREL, InventoryType.ENDER_CHEST,
            InventoryType.SHULKER_BOX, InventoryType.HOPPER, InventoryType.DISPENSER,
            InventoryType.DROPPER, InventoryType.DECORATED_POT, InventoryType.SHELF,
            InventoryType.CHISELED_BOOKSHELF);

    private StorageRules() {
    }

    /** May this player deposit a relic into the block inventory they have opened? */
    public static boolean canStore(HeartbeatPlugin plugin, Player player) {
        // When the storage block setting is off, everyone may store; when on, only holders of the
        // bypass permission.
        return !plugin.settings().storageBlocked() || player.hasPermission(BYPASS_PERMISSION);
    }

    /**
     * The block behind a chest or barrel inventory, for the scan to write down. {@code null} for
     * every other inventory type, for holders that are not blocks or double chests, and when
     * there is no location with a world.
     */
    public static StoredLocation storableBlock(Inventory inventory) {
        // Only chests and barrels have their block written down; other storage types return null
        // here even though the warning calls them storage.
        if (!STORABLE.contains(inventory.getType())) {
            return null;
        }
        InventoryHolder holder = inventory.getHolder();
        // A double chest's holder is not a BlockInventoryHolder, so it is allowed separately.
        if (!(holder instanceof BlockInventoryHolder) && !(holder instanceof DoubleChest)) {
            return null;
        }
        Location location = inventory.getLocation();
        // A location without a world cannot be stored, so it gives null like any other
        // non-storable inventory.
        return location != null && location.getWorld() != null ? StoredLocation.of(location) : null;
    }

    /** Whether the inventory is one of the player's own. */
    public static boolean isOwnInventory(Inventory top) {
        return OWN_INVENTORY.contains(top.getType());
    }

    /**
     * The warning message key for a rejected deposit.
     */
    public static String warningFor(Inventory top) {
        // Any type not on the plain storage list, such as crafting and other work blocks, gets the
        // crafting warning.
        return PLAIN_STORAGE.contains(top.getType()) ? "relic.blocked.storage" : "relic.blocked.crafting";
    }
}
