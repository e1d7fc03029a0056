/*
 * Covers what happens to a relic when its bearer dies or quits. Each test makes a bearer with
 * bearer(), causes a death, kill or quit, lets the server tick or settle, and then checks the
 * record's state, the newest audit entry, the map holder, items and chat. A killed bearer's relic
 * goes DARK and the killer gets its map. Cancelling the RelicTransferEvent keeps the relic with
 * the victim. Dying with no killer makes it dark even when keepInventory is set. Leaving soon
 * after being hit counts as a kill, and the map passes to its holder's killer or drops when the
 * holder leaves.
 */
package dev.heartbeat.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;

import dev.heartbeat.api.RelicTransferEvent;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.storage.AuditAction;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.entity.StandInPlayer;

/** A bearer killed in awakening-map mode, or dying with no killer. */
class DeathTest extends Fights {

    @Test
    void killedBearerLosesTheRelicAndTheKillerHoldsTheMap() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        StandInPlayer killer = join("Killer");
        // The no-op handler just records each RelicTransferEvent fired.
        List<RelicTransferEvent> events = on(RelicTransferEvent.class, e -> {});
        kill(killer, victim);
        server.tick(60);
        settle();

        // One death fires exactly one transfer event.
        assertEquals(1, events.size());
        assertEquals(RelicTransferEvent.Outcome.AWAKENING_MAP, events.get(0).getOutcome());
        assertEquals(RelicTransferEvent.Cause.KILLED, events.get(0).getCause());
        assertEquals(RelicState.DARK, record("bloodstone").state());
        // audit() lists the newest action first, as the later checks with MAP_TAKEN and MAP_DROP
        // show.
        assertEquals(AuditAction.DARK, audit("bloodstone").get(0));
        assertTrue(plugin.relics().awakening("bloodstone").isMapHeldBy(killer.getUniqueId()));
        assertEquals(1, mapItems(killer, "bloodstone"));
        assertTrue(chat(killer).contains("Killer killed Victim; Bloodstone went dark and Killer holds its map"),
                chat(killer));
        assertEquals("BLOODSTONE", PlainTextComponentSerializer.plainText().serialize(killer.titles().get(0).title()));
        // With false, onGround looks for the relic item; the map checks below pass true.
        assertTrue(onGround("bloodstone", false).isEmpty());
        assertEquals(0, relicItems(victim, "bloodstone"));
    }

    @Test
    void cancelledTransferKeepsTheRelicWithTheVictim() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        StandInPlayer killer = join("Killer");
        // Every transfer is cancelled, so the death leaves the record with the victim.
        on(RelicTransferEvent.class, e -> e.setCancelled(true));
        kill(killer, victim);
        assertTrue(record("bloodstone").isHeldBy(victim.getUniqueId()));
        assertTrue(onGround("bloodstone", false).isEmpty());
        victim.respawn();
        settle();
        // The relic comes back into the victim's inventory once they respawn.
        assertEquals(1, relicItems(victim, "bloodstone"));
    }

    @Test
    void deathWithoutKillerGoesDarkAndKeptInventoryLosesTheItem() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        // keepInventory is forced on, yet the relic item must still leave the victim.
        on(PlayerDeathEvent.class, e -> e.setKeepInventory(true));
        victim.damage(1000);
        settle();

        assertEquals(RelicState.DARK, record("bloodstone").state());
        assertEquals(0, relicItems(victim, "bloodstone"));
        assertTrue(chat(victim).contains("Bloodstone went dark as Victim died"), chat(victim));
        // With no killer there is no one to hold the map.
        assertTrue(plugin.relics().awakening("bloodstone").mapHolder() == null);
    }

    @Test
    void quittingInCombatCountsAsKilledByTheLastAttacker() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        StandInPlayer calm = bearer("Calm", "ember_gauntlet");
        StandInPlayer killer = join("Killer");
        // This recent hit makes Victim's quit count as a kill by Killer; Calm quits without one.
        hit(killer, victim, 2);
        server.quit(victim);
        server.quit(calm);
        settle();

        assertEquals(RelicState.DARK, record("bloodstone").state());
        assertTrue(plugin.relics().awakening("bloodstone").isMapHeldBy(killer.getUniqueId()));
        assertTrue(chat(killer).contains("Victim fled the fight; Bloodstone went dark"), chat(killer));
        assertEquals(0, relicItems(victim, "bloodstone"));
        // Without a recent hit, leaving keeps the relic.
        assertTrue(record("ember_gauntlet").isHeldBy(calm.getUniqueId()));
    }

    @Test
    void mapHolderPassesTheMapToTheirKillerOrDropsItOnLeaving() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        StandInPlayer holder = join("Holder");
        StandInPlayer hunter = join("Hunter");
        // The first kill gives Holder the map after the ticks below.
        kill(holder, victim);
        server.tick(60);
        settle();
        assertEquals(1, mapItems(holder, "bloodstone"));

        // Killing the map holder passes the map on; five ticks are enough here for the MAP_TAKEN
        // entry.
        kill(hunter, holder);
        server.tick(5);
        assertEquals(AuditAction.MAP_TAKEN, audit("bloodstone").get(0));
        assertEquals(1, mapItems(hunter, "bloodstone"));
        assertTrue(onGround("bloodstone", true).isEmpty());
        assertTrue(chat(hunter).contains("Hunter took the map of Bloodstone from Holder."), chat(hunter));

        // Leaving drops the map on the ground; Victim, still online, gets the message.
        server.quit(hunter);
        settle();
        assertEquals(AuditAction.MAP_DROP, audit("bloodstone").get(0));
        assertEquals(0, mapItems(hunter, "bloodstone"));
        assertEquals(1, onGround("bloodstone", true).size());
        assertTrue(chat(victim).contains("The map of Bloodstone fell from Hunter."), chat(victim));
    }
}
