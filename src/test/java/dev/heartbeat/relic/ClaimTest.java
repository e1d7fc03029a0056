/*
 * Tests how an unclaimed relic gets its first bearer. Picking up the ground item fires
 * RelicClaimEvent. If a listener cancels it, the item stays and the record stays UNCLAIMED.
 * Otherwise the picker becomes holder in state BORNE, the ground item goes and they carry the
 * current generation. They also get messages and a sound, and a CLAIM row is audited. Pickup is
 * refused without heartbeat.bearer or at the carry limit. A copy found in an inventory is dropped
 * at the feet of a player who may not carry relics, and claimed by one who may.
 */
package dev.heartbeat.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.junit.jupiter.api.Test;

import dev.heartbeat.api.RelicClaimEvent;
import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** R1, R2: an unclaimed relic is claimed by picking it up or by finding a copy in the inventory. */
class ClaimTest extends CustodyBase {

    @Test
    void pickupClaimsUnlessAListenerCancels() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        Item item = spawn(3, 3);
        List<RelicClaimEvent> claims = new ArrayList<>();
        // A one-element array lets the anonymous listener read a value the test changes later,
        // since captured locals must be effectively final.
        boolean[] veto = {true};
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(RelicClaimEvent event) {
                claims.add(event);
                event.setCancelled(veto[0]);
            }
        }, plugin);

        // With the veto on, the pickup itself is cancelled, yet the claim event was still fired
        // once.
        assertTrue(fire(new EntityPickupItemEvent(steve, item, 0)).isCancelled());
        assertEquals(1, claims.size());
        assertTrue(item.isValid());
        assertEquals(RelicState.UNCLAIMED, record().state());

        veto[0] = false;
        // Earlier messages are cleared so the checks below see only those from the successful
        // claim.
        steve.clearReceived();
        alex.clearReceived();
        fire(new EntityPickupItemEvent(steve, item, 0));
        assertEquals(RELIC, claims.get(1).getRelicId());
        assertEquals(RelicState.BORNE, record().state());
        assertEquals(steve.getUniqueId(), record().holder());
        assertFalse(item.isValid());
        // Exactly one relic item is carried, and its generation matches the record.
        assertEquals(List.of(record().generation()), carried(steve));
        String said = String.join("\n", steve.messages());
        assertTrue(said.contains("You claimed Storm Crown"), said);
        assertTrue(said.contains("You are protected"), said);
        assertTrue(told(alex, "Steve claimed Storm Crown"), alex.messages().toString());
        assertFalse(steve.sounds().isEmpty());
        assertEquals(AuditAction.CLAIM, audit(RELIC).getFirst());
    }

    @Test
    void pickupRefusedWithoutPermissionOrAtTheLimit() {
        StandInPlayer guest = server.join("Guest");
        guest.setPermission("heartbeat.bearer", false);
        server.join("Holder");
        // Holder is given a different relic first, which puts them at the limit of 1 before
        // touching this one.
        console("hb give Holder bloodstone");
        StandInPlayer holder = server.getPlayer("Holder");
        Item item = spawn(3, 3);

        fire(new EntityPickupItemEvent(guest, item, 0));
        assertTrue(told(guest, "You can't carry relics."), guest.messages().toString());
        // Cleared so the check sees only the refusal of the second pickup.
        holder.clearReceived();
        fire(new EntityPickupItemEvent(holder, item, 0));
        assertTrue(told(holder, "You can't carry more than 1 relic(s)."), holder.messages().toString());
        assertTrue(item.isValid());
        assertEquals(RelicState.UNCLAIMED, record().state());
    }

    @Test
    void copyInTheInventoryIsClaimedOrDroppedAtTheFeet() {
        spawn(3, 3);
        StandInPlayer guest = server.join("Guest");
        guest.setPermission("heartbeat.bearer", false);
        guest.getInventory().addItem(copy(record().generation()));
        // Opening a chest and settling is what gets the copy in the inventory noticed here.
        guest.openInventory(chest(1, 1));
        settle();
        assertTrue(carried(guest).isEmpty());
        assertTrue(told(guest, "Storm Crown lies at your feet."), guest.messages().toString());
        assertEquals(AuditAction.DROP, audit(RELIC).getFirst());
        assertEquals(RelicState.UNCLAIMED, record().state());
        // The dropped relic's record now points at the guest's block.
        assertEquals(guest.getLocation().getBlockX(), record().location().blockX());

        StandInPlayer steve = server.join("Steve");
        // Steve has the bearer permission, and the copy uses the generation the record holds after
        // the drop.
        steve.getInventory().addItem(copy(record().generation()));
        steve.openInventory(chest(1, 1));
        settle();
        assertEquals(steve.getUniqueId(), record().holder());
        assertEquals(List.of(record().generation()), carried(steve));
        assertEquals(AuditAction.CLAIM, audit(RELIC).getFirst());
    }
}
