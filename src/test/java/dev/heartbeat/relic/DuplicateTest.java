/*
 * Checks that a relic copy that should not exist is removed and reported by every scan the plug-in
 * runs. Steve holds the live relic. Bob then gets stale copies (generation below live), forged
 * ones (above live) and a misplaced one (live, but not the holder). Each trigger must add exactly
 * one COPY_DELETED row and tell the admin: join, respawn, opening a container, a creative slot
 * event, a ground pickup, a second live copy, a chunk load and the timed container sweep. A second
 * test expects a holder who lost the item to be reissued a newer generation on join.
 */
package dev.heartbeat.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** R6, R7: copies found by each scan are deleted and reported; a missing held relic is reissued. */
class DuplicateTest extends CustodyBase {

    @Override
    protected String config() {
        // Sweeping containers every minute lets server.tick(20 * 60), that is 1200 ticks at 20 per
        // second, reach the sweep.
        return """
                protection:
                  container-sweep-minutes: 1
                """;
    }

    private StandInPlayer admin;

    /**
     * Counts COPY_DELETED rows before the trigger, clears the admin's messages, runs the trigger
     * and settles, then expects exactly one new row and an admin report.
     */
    private void deletes(Runnable trigger) {
        long before = rows(AuditAction.COPY_DELETED);
        admin.clearReceived();
        trigger.run();
        settle();
        assertEquals(before + 1, rows(AuditAction.COPY_DELETED));
        assertTrue(told(admin, "Removed a copy of Storm Crown"), admin.messages().toString());
    }

    @Test
    void copiesFoundByEachScanAreDeleted() throws Exception {
        admin = server.join("Admin");
        admin.setOp(true);
        server.join("Steve");
        console("hb give Steve " + RELIC);
        // After the give the live generation here is 1, so live - 1 is 0, which the report quotes
        // as "gen 0, live 1".
        long live = record().generation();
        StandInPlayer bob = server.join("Bob");

        // A stale copy brought along on join.
        server.quit(bob);
        // The copy is added while Bob is offline, so it is found by the join scan.
        bob.getInventory().addItem(copy(live - 1));
        deletes(() -> server.join("Bob"));
        assertTrue(told(bob, "A copy of Storm Crown crumbled to dust."), bob.messages().toString());
        assertTrue(told(admin, "(old copy, gen 0, live 1) from Bob's inventory."), admin.messages().toString());
        assertEquals("STALE in Bob's inventory", plugin.storage().history(RELIC, 1, 0).getFirst().detail());

        // live + 3, here 4, is above the live generation and is reported as forged.
        bob.getInventory().addItem(copy(live + 3));
        deletes(() -> server.getPluginManager().callEvent(new PlayerRespawnEvent(bob, bob.getLocation(), false)));
        assertTrue(told(admin, "forged"), admin.messages().toString());

        // A copy with the live generation in the wrong player's inventory is reported as
        // misplaced.
        bob.getInventory().addItem(copy(live));
        deletes(() -> bob.openInventory(chest(5, 5)));
        assertTrue(told(admin, "misplaced"), admin.messages().toString());
        assertTrue(carried(bob).isEmpty());

        bob.getInventory().setItem(0, copy(live + 3));
        deletes(() -> server.getPluginManager().callEvent(new InventoryCreativeEvent(bob.getOpenInventory(),
                InventoryType.SlotType.QUICKBAR, 27, bob.getInventory().getItem(0))));
        assertTrue(carried(bob).isEmpty());

        Item onGround = world().dropItem(bob.getLocation(), copy(live - 1));
        deletes(() -> server.getPluginManager().callEvent(new EntityPickupItemEvent(bob, onGround, 0)));
        assertTrue(carried(bob).isEmpty());

        // Two live copies held together: one goes.
        StandInPlayer steve = server.getPlayer("Steve");
        steve.getInventory().addItem(copy(live));
        deletes(() -> steve.openInventory(chest(5, 5)));
        assertTrue(told(admin, "duplicate"), admin.messages().toString());

        // Chunk 6,6 covers blocks 96 to 111, so the frame at x 100 z 100 lands in it; reloading
        // the chunk after the unload is the trigger.
        world().getChunkAt(6, 6);
        ItemFrame frame = world().spawn(new Location(world(), 100, 64, 100), ItemFrame.class,
                f -> f.setItem(copy(live - 1)));
        world().unloadChunk(6, 6);
        deletes(() -> world().getChunkAt(6, 6));
        assertTrue(frame.getItem() == null || frame.getItem().isEmpty());

        Inventory chest = chest(9, 9);
        chest.setItem(0, copy(live + 3));
        deletes(() -> server.tick(20 * 60));
        assertTrue(chest.getItem(0) == null || chest.getItem(0).isEmpty());
        // After all scans Steve still holds exactly one item with the live generation: the
        // duplicate check removed only the extra copy.
        assertEquals(List.of(live), carried(steve));
    }

    @Test
    void missingHeldRelicIsReissuedOnJoin() {
        StandInPlayer steve = server.join("Steve");
        console("hb give Steve " + RELIC);
        long before = record().generation();
        server.quit(steve);
        // Clearing the inventory while offline leaves the record naming Steve as holder with no
        // item to match.
        steve.getInventory().clear();
        server.join("Steve");
        settle();
        // Reissuing bumps the generation, so an old item that turns up later counts as stale.
        assertTrue(record().generation() > before);
        assertEquals(List.of(record().generation()), carried(steve));
        assertTrue(told(steve, "Storm Crown returned to you."), steve.messages().toString());
        assertEquals(AuditAction.REISSUE, audit(RELIC).getFirst());
    }
}
