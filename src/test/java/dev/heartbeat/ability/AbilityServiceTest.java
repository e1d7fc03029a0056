/*
 * Exercises what happens around an ability use, driven by a right-click event and read back from
 * the action-bar text the bearer receives. It checks that a use is refused while on cooldown, in a
 * world listed under disabled-worlds, or with an older generation of the relic. It checks that a
 * failed use explains itself without starting a cooldown, and that the ready notice comes once and
 * is consumed by a later use. It also checks that a use zeroes the relic's idle clock, and that
 * passive potion effects end whether the relic is taken while its bearer is online or offline.
 */
package dev.heartbeat.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/** What the service decides around a use: refusals, the idle clock, and passives ending with the relic. */
class AbilityServiceTest extends AbilityTestBase {

    /**
     * Disables abilities in world_nether, the world the first test moves its bearer into.
     */
    @Override
    protected String config() {
        // Only the disabled-worlds list is set here; every other setting comes from the base test
        // setup.
        return """
                abilities:
                  disabled-worlds: [world_nether]
                """;
    }

    @Test
    void useIsRefusedOnCooldownInADisabledWorldAndForAnOldCopy() {
        StandInPlayer bearer = bearer("Bearer", "gale_boots");
        // The first use of gale_boots succeeds and shows its "whoosh" message, which starts the
        // cooldown the next use runs into.
        use(bearer);
        assertTrue(bar(bearer).contains("whoosh"), bar(bearer));

        // Velocity is zeroed first so the check below proves the refused use gave no push at all.
        bearer.setVelocity(new Vector());
        use(bearer);
        assertTrue(bar(bearer).contains("Gale Boots is ready in 8s"), bar(bearer));
        assertEquals(new Vector(), bearer.getVelocity());

        // Even with the cooldown still running, the refusal message checked here is the
        // disabled-world one.
        move(bearer, server.getWorld("world_nether").getSpawnLocation());
        use(bearer);
        assertTrue(bar(bearer).contains("don't work here"), bar(bearer));

        StandInPlayer holder = bearer("Holder", "void_key");
        // The copy is minted one generation below the record's current one, so it is a real relic
        // item that no longer matches the live record.
        ItemStack old = plugin.relicItems().create(plugin.registry().get("void_key").orElseThrow(),
                plugin.relics().record("void_key").generation() - 1);
        holder.getInventory().setItem(EquipmentSlot.HAND, old);
        use(holder);
        // Z staying at 0.5 and an action bar with no messages show the old copy is ignored
        // silently, not refused with a message.
        assertEquals(0.5, holder.getLocation().getZ(), "an old generation does nothing");
        assertTrue(holder.actionBars().isEmpty(), bar(holder));
    }

    @Test
    void aFailedUseTellsWhyAndStartsNoCooldown() {
        StandInPlayer bearer = bearer("Bearer", "storm_crown");
        use(bearer);
        // With no other player near, the storm_crown use finds nothing within 30 blocks and fails.
        assertTrue(bar(bearer).contains("Nothing to strike within 30 blocks"), bar(bearer));
        use(bearer);
        // The second use fails the same way instead of reporting "ready in", which shows the
        // failure started no cooldown.
        assertTrue(bar(bearer).contains("Nothing to strike"), bar(bearer));
        assertFalse(bar(bearer).contains("ready in"), bar(bearer));
    }

    /** A cooldown that runs out unused is announced once; a use after it ran out takes it, so none follows. */
    @Test
    void readyIsAnnouncedOnceAndNotAfterAUse() throws Exception {
        Path relics = root.resolve("plugins/Heartbeat/relics.yml");
        // Cuts the 30-second cooldown to 0.2 seconds and reloads, so one 250 ms sleep outlasts it;
        // if the text is absent, replace changes nothing and the 30-second cooldown stays.
        Files.writeString(relics, Files.readString(relics).replace("cooldown-seconds: 30", "cooldown-seconds: 0.2"));
        console("hb reload");
        StandInPlayer bearer = bearer("Bearer", "storm_crown");
        StandInPlayer target = server.join("Target");
        // The target stands 8 blocks away along Z, well inside the 30-block strike range.
        move(target, at(0.5, 8.5));
        use(bearer);
        settle();
        assertTrue(bar(bearer).contains("struck Target"), bar(bearer));
        // The 250 ms sleep passes the 0.2 s cooldown in real time; the two carry passes that
        // follow give the notice two chances to repeat, and the count must stay at 1.
        Thread.sleep(250);
        carry();
        carry();
        assertEquals(1, bearer.actionBars().stream().filter(text -> text.contains("Storm Crown is ready.")).count(),
                bar(bearer));

        // This second strike restarts the cooldown.
        use(bearer);
        settle();
        // After this sleep the cooldown has run out, but no carry pass has run yet to announce it.
        Thread.sleep(250);
        move(target, at(100.5, 100.5));
        // The use at 88 comes before any carry pass, takes the expired cooldown itself, and fails
        // because the target was moved out of range. use() clears earlier messages, so a "ready"
        // line afterwards would come from the carry pass after the use.
        use(bearer);
        carry();
        assertTrue(bar(bearer).contains("Nothing to strike"), bar(bearer));
        assertFalse(bar(bearer).contains("is ready."), bar(bearer));
    }

    @Test
    void usingAnAbilityResetsTheIdleClock() {
        StandInPlayer bearer = bearer("Bearer", "iron_aegis");
        // 40 ticks with no use lets the idle clock build up past zero.
        server.tick(40);
        assertTrue(idleMillis("iron_aegis") > 0);

        use(bearer);
        // The clock reads exactly 0 right after a use.
        assertEquals(0, idleMillis("iron_aegis"));
    }

    @Test
    void aBearerWhoLosesTheRelicLosesItsPassive() {
        StandInPlayer aegis = bearer("Aegis", "iron_aegis");
        StandInPlayer tide = bearer("Tide", "tide_heart");
        // One carry pass applies each bearer's passive effect.
        carry();
        assertNotNull(aegis.getPotionEffect(PotionEffectType.SLOWNESS));
        assertNotNull(tide.getPotionEffect(PotionEffectType.WATER_BREATHING));

        console("hb take Aegis");
        // A carry pass after the take removes the effect from the online player.
        carry();
        assertNull(aegis.getPotionEffect(PotionEffectType.SLOWNESS), "taken while online");

        // Tide quits first, so the take happens while Tide is offline; Tide rejoins as a new
        // player object, which is why the variable is reassigned.
        server.quit(tide);
        console("hb take Tide");
        tide = server.join("Tide");
        // Settling after the join gives the join handling its chance to strip the leftover effect.
        settle();
        assertNull(tide.getPotionEffect(PotionEffectType.WATER_BREATHING), "taken while offline");
    }

    private long idleMillis(String relicId) {
        // Looks up the play-clock tracker entry by the relic's current record.
        return plugin.playClock().tracker().get(plugin.relics().record(relicId)).idleMillis();
    }
}
