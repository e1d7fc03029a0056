/*
 * Checks that a relic carried by a player is refused by every route tried here that would store,
 * use or alter it, and that the storage bypass permission lets it into a chest. Each check builds
 * a Bukkit event by hand, fires it through the plugin manager, runs settle(), then asserts the
 * event was cancelled and, when a text is given, that the player was warned. The relic is taken
 * out of slot 0 right after /hb give, so it exists only as the local stack handed to each event.
 * The first test ends with the record still BORNE, so no refused event changed who holds the
 * relic.
 */
package dev.heartbeat.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** R3, R4, R5 refused: a borne relic can't be stored, used or altered; with the storage bypass it goes into a chest. */
class HoldingTest extends CustodyBase {

    /**
     * Assigned at the start of each test and read by blocked and placeInto, so both must be set
     * before either helper runs.
     */
    private StandInPlayer steve;
    private ItemStack relic;

    /**
     * Clears the player's received messages first, so the warning check sees only what this event
     * produced; a null warning checks the cancellation alone.
     */
    private <T extends Cancellable> void blocked(T event, String warning) {
        steve.clearReceived();
        // The cast is needed because T is bound only by Cancellable, while callEvent takes an
        // Event.
        server.getPluginManager().callEvent((org.bukkit.event.Event) event);
        settle();
        assertTrue(event.isCancelled(), event.getClass().getSimpleName());
        if (warning != null) {
            assertTrue(told(steve, warning), event.getClass().getSimpleName() + " " + steve.messages());
        }
    }

    /**
     * Puts the relic on the cursor and builds a left click that places the whole stack into
     * container slot 0 of the view's top inventory; the caller fires it.
     */
    private InventoryClickEvent placeInto(InventoryView view) {
        steve.setItemOnCursor(relic);
        return new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL);
    }

    @Test
    void storingUsingAndAlteringAreRefused() {
        steve = server.join("Steve");
        console("hb give Steve " + RELIC);
        relic = steve.getInventory().getItem(0);
        // Removing the given item leaves the relic only in the local stack, so events can move it
        // around without a second copy in the inventory.
        steve.getInventory().setItem(0, null);
        Inventory chest = chest(2, 2);
        InventoryView view = steve.openInventory(chest);
        Location at = steve.getLocation();

        blocked(placeInto(view), "Relics can't be stored.");
        // The same warning again within display.warning-cooldown-seconds is not repeated.
        blocked(placeInto(view), null);
        // blocked cleared the messages before the second click, so this proves the repeat click
        // sent nothing about storing.
        assertFalse(told(steve, "stored"));
        // A drag spreading the relic into slot 0 is refused as well; its message is not checked.
        blocked(new InventoryDragEvent(view, null, relic, false, Map.of(0, relic)), null);
        steve.closeInventory();

        // With the chest closed, the open view's top inventory is the player's own crafting grid,
        // hence the cast.
        CraftingInventory grid = (CraftingInventory) steve.getOpenInventory().getTopInventory();
        grid.setItem(1, relic);
        grid.setResult(ItemStack.of(Material.STICK));
        // The craft-prepare event is not cancelled here; the refusal shows as the stick result
        // being cleared.
        fire(new PrepareItemCraftEvent(grid, steve.getOpenInventory(), false));
        assertNull(grid.getResult());
        // Emptying the grid keeps the relic from lingering there for the later checks.
        grid.setItem(1, null);

        Block table = world().getBlockAt(4, 64, 4);
        // The table block's type is never set, so both enchant refusals rest on the relic passed
        // in.
        blocked(new PrepareItemEnchantEvent(steve, view, table, relic, 0), null);
        blocked(new EnchantItemEvent(steve, view, table, relic, 1), null);
        Block below = world().getBlockAt(0, 63, 0);
        blocked(new BlockPlaceEvent(world().getBlockAt(0, 64, 0), world().getBlockAt(0, 64, 0).getState(), below,
                relic, steve, true, EquipmentSlot.HAND), "Relics can't be used that way.");
        // The cursor is cleared and the relic moved into the selected hotbar slot, so the hand
        // events below find it as the main-hand item.
        steve.setItemOnCursor(null);
        steve.getInventory().setItem(0, relic);
        steve.getInventory().setHeldItemSlot(0);
        blocked(new PlayerItemConsumeEvent(steve, relic, EquipmentSlot.HAND), null);
        ItemFrame frame = world().spawn(at, ItemFrame.class, null);
        // This event carries no item, so the refusal depends on the relic being in the hand set up
        // just above.
        blocked(new PlayerInteractEntityEvent(steve, frame, EquipmentSlot.HAND), "Relics can't be put there.");
        ArmorStand stand = world().spawn(at, ArmorStand.class, null);
        blocked(new PlayerArmorStandManipulateEvent(steve, stand, relic, null, EquipmentSlot.HEAD, EquipmentSlot.HAND), null);
        // The same block is reused for each type; setType with false skips physics updates.
        for (Material type : new Material[] {Material.DECORATED_POT, Material.OAK_SHELF}) {
            Block block = world().getBlockAt(6, 64, 6);
            block.setType(type, false);
            blocked(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, relic, block, BlockFace.UP), null);
        }
        Block hopper = world().getBlockAt(8, 64, 8);
        hopper.setType(Material.HOPPER, false);
        blocked(new InventoryMoveItemEvent(chest, relic, ((org.bukkit.inventory.BlockInventoryHolder) hopper.getState()).getInventory(), false), null);
        blocked(new BlockDispenseEvent(hopper, relic, new Vector()), null);
        blocked(new PlayerDropItemEvent(steve, world().dropItem(at, relic)), "Relics can't be dropped.");
        // None of the refused events changed the record, so the player still bears the relic.
        assertEquals(RelicState.BORNE, record().state());
    }

    @Test
    void storageBypassStoresInAChest() {
        steve = server.join("Steve");
        steve.setPermission("heartbeat.bypass.storage", true);
        console("hb give Steve " + RELIC);
        relic = steve.getInventory().getItem(0);
        steve.getInventory().setItem(0, null);
        Inventory chest = chest(2, 2);
        InventoryClickEvent click = placeInto(steve.openInventory(chest));
        // Fired directly rather than through blocked, because with the bypass the click must not
        // be cancelled.
        server.getPluginManager().callEvent(click);
        assertFalse(click.isCancelled());
        // The game applies the click.
        chest.setItem(0, relic);
        steve.setItemOnCursor(null);
        // settle() runs only after the click is applied, so the plugin finds the relic in the
        // chest rather than on the cursor.
        settle();

        // Stored in a chest, the relic is no longer borne and is recorded where the chest stands;
        // blockX 2 matches the first argument of chest(2, 2).
        assertEquals(RelicState.UNCLAIMED, record().state());
        assertEquals(2, record().location().blockX());
        assertEquals(AuditAction.STORE, audit(RELIC).getFirst());
        // Equal generations show the stack in the chest is the current copy of the relic.
        assertEquals(record().generation(), plugin.relicItems().read(chest.getItem(0)).orElseThrow().generation());
        assertTrue(carried(steve).isEmpty());
    }
}
