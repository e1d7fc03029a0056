/*
 * Tests relics that turn restless, with fast timers and very short idle limits so a few hundred
 * ticks cover the whole cycle. Each test registers its RelicRestlessEvent listener first, then
 * acts through console commands, ticks or fired events, and checks the record's state, the newest
 * audit action, chat and the item entities on the ground. The hazard test keeps one list of events
 * across four relics, so each check reads only the newest event, and each relic lies at its own
 * coordinates.
 */
package dev.heartbeat.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.junit.jupiter.api.Test;

import dev.heartbeat.api.RelicRestlessEvent;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.storage.AuditAction;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.entity.StandInItem;
import standin.entity.StandInPlayer;

/** Relics that turn restless: an idle bearer loses theirs; an unclaimed one flees hazards. */
class RestlessTest extends Fights {

    @Override
    protected String config() {
        // Fast timers: each play-clock pass is a game minute; warned after one, moved after two.
        return """
                debug:
                  fast-timers: true
                anti-hoarding:
                  restless-after-idle-hours: 0.001
                  restless-warning-minutes: 1
                """;
    }

    @Test
    void idleBearerIsWarnedThenTheRelicLeaves() {
        StandInPlayer bearer = bearer("Bearer", "bloodstone");
        List<RelicRestlessEvent> events = on(RelicRestlessEvent.class, e -> {});
        // 25 ticks reach the first play-clock pass, which only warns the bearer.
        server.tick(25);
        settle();
        assertTrue(chat(bearer).contains("Bloodstone grows restless."), chat(bearer));
        // The newest title is serialized to plain text, so only its words are compared.
        assertEquals("Restless", PlainTextComponentSerializer.plainText().serialize(bearer.titles().getLast().title()));
        assertEquals(RelicState.BORNE, record("bloodstone").state());

        // 20 more ticks, 45 in all, reach the second pass, where the relic leaves.
        server.tick(20);
        settle();
        // The list was registered after the give, so the idle move is its only and first event.
        assertEquals(RelicRestlessEvent.Cause.IDLE, events.get(0).getCause());
        assertEquals(RelicState.UNCLAIMED, record("bloodstone").state());
        // get(0) is expected to be the newest audit action.
        assertEquals(AuditAction.RESTLESS, audit("bloodstone").get(0));
        assertEquals(0, relicItems(bearer, "bloodstone"));
        assertTrue(chat(bearer).contains("Bloodstone grew tired of waiting and left you."), chat(bearer));
        assertTrue(chat(bearer).contains("Bloodstone left Bearer and now lies near"), chat(bearer));
        assertEquals(1, onGround("bloodstone", false).size());
    }

    @Test
    void unclaimedRelicFleesLavaFireCactusAndTheVoid() {
        List<RelicRestlessEvent> events = on(RelicRestlessEvent.class, e -> {});
        Item lava = lying("bloodstone", 20);
        // The damage event is fired directly on the item with cause LAVA; no lava block is placed.
        fire(new EntityDamageEvent(lava, EntityDamageEvent.DamageCause.LAVA,
                DamageSource.builder(DamageType.LAVA).build(), 4));
        assertMoved("bloodstone", lava, RelicRestlessEvent.Cause.LAVA, events);

        Item burning = lying("ember_gauntlet", 30);
        fire(new EntityCombustEvent(burning, 8));
        assertMoved("ember_gauntlet", burning, RelicRestlessEvent.Cause.FIRE, events);

        Item pricked = lying("gale_boots", 40);
        // The block is set without physics, and no event is fired, so the test runs 25 ticks to
        // let a play-clock pass find the cactus.
        pricked.getLocation().getBlock().setType(Material.CACTUS, false);
        server.tick(25);
        settle();
        assertMoved("gale_boots", pricked, RelicRestlessEvent.Cause.CACTUS, events);

        Item falling = lying("hollow_mask", 50);
        ((StandInItem) falling).remove(EntityRemoveEvent.Cause.OUT_OF_WORLD);
        settle();
        assertMoved("hollow_mask", falling, RelicRestlessEvent.Cause.VOID, events);
        assertTrue(String.join("\n", server.console().received()).contains("Hollow Mask fled the void"));
    }

    @Test
    void cancelledMovesKeepTheRelic() {
        // Cancels every restless event, whatever its cause.
        on(RelicRestlessEvent.class, e -> e.setCancelled(true));
        Item lava = lying("bloodstone", 20);
        fire(new EntityDamageEvent(lava, EntityDamageEvent.DamageCause.LAVA,
                DamageSource.builder(DamageType.LAVA).build(), 4));
        assertTrue(lava.isValid());
        // With the move cancelled, the latest audit action is still the SPAWN from hb spawn.
        assertEquals(AuditAction.SPAWN, audit("bloodstone").get(0));

        Item falling = lying("hollow_mask", 50);
        ((StandInItem) falling).remove(EntityRemoveEvent.Cause.OUT_OF_WORLD);
        settle();
        // The void removal still takes the old item, yet the relic stays unclaimed, about where it
        // lay, with one item on the ground.
        assertEquals(RelicState.UNCLAIMED, record("hollow_mask").state());
        assertEquals(50, record("hollow_mask").location().x(), 1);
        assertEquals(1, onGround("hollow_mask", false).size());
    }

    /** Places the relic unclaimed at x, 64, x and returns its item. */
    private Item lying(String relic, int x) {
        console("hb spawn " + relic + " " + x + " 64 " + x);
        // get(0) relies on this relic having no other item on the ground.
        return onGround(relic, false).get(0);
    }

    private void assertMoved(String relic, Item old, RelicRestlessEvent.Cause cause, List<RelicRestlessEvent> events) {
        // getLast matters because events pile up across hazards in one test; the relic id labels a
        // failure.
        assertEquals(cause, events.getLast().getCause(), relic);
        assertEquals(AuditAction.RESTLESS, audit(relic).get(0), relic);
        // The relic must now be a different item entity; the one it fled is gone.
        assertTrue(!old.isValid(), relic);
        Location now = onGround(relic, false).get(0).getLocation();
        // The record must follow the new item: its x may differ from the item's block x by at most
        // 1.
        assertEquals(now.getBlockX(), record(relic).location().x(), 1, relic);
    }
}
