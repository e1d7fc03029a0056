/*
 * Runs with transfer.mode direct and two seconds of claim protection. A killer takes every relic
 * the victim carried and is then protected: hits on them are cancelled until they attack someone
 * or the time runs out. Trust, a shared team, a shared address, a repeat pair and the carry limit
 * each refuse the transfer, and the relic goes DARK instead with the reason named in chat. The
 * repeat-pair refusal holds across a restart.
 */
package dev.heartbeat.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import dev.heartbeat.api.RelicTransferEvent;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.storage.AuditAction;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.entity.StandInPlayer;

/** {@code transfer.mode: direct}: the killer takes the relic, unless a protection refuses it. */
class DirectTest extends Fights {

    @Override
    protected String config() {
        return """
                transfer:
                  mode: direct
                  claim-protection-seconds: 2
                """;
    }

    @Test
    void killerTakesTheRelicAndIsProtected() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        StandInPlayer killer = join("Killer");
        List<RelicTransferEvent> events = on(RelicTransferEvent.class, e -> {});
        kill(killer, victim);

        // events.get(0) is the transfer from this one kill.
        assertEquals(RelicTransferEvent.Outcome.DIRECT, events.get(0).getOutcome());
        assertTrue(record("bloodstone").isHeldBy(killer.getUniqueId()));
        assertEquals(AuditAction.TRANSFER, audit("bloodstone").get(0));
        assertEquals(1, relicItems(killer, "bloodstone"));
        assertTrue(onGround("bloodstone", false).isEmpty());
        String said = chat(killer);
        assertTrue(said.contains("You took Bloodstone from Victim."), said);
        assertTrue(said.contains("Killer took Bloodstone from Victim."), said);
        assertTrue(said.contains("You are protected for 2 seconds."), said);
        assertEquals("Killer took it from Victim",
                PlainTextComponentSerializer.plainText().serialize(victim.titles().get(0).subtitle()));

        // Claim protection: hits on the new bearer are cancelled until they attack someone.
        victim.respawn();
        // While protected, the 5 damage is cancelled, so health stays at the full 20.
        hit(victim, killer, 5);
        assertEquals(20, killer.getHealth());
        StandInPlayer other = join("Other");
        // Any attack by the new bearer ends their protection.
        hit(killer, other, 1);
        assertTrue(chat(killer).contains("You attacked; your protection has ended."), chat(killer));
        hit(victim, killer, 5);
        // Without protection the same hit lands: 20 - 5 = 15.
        assertEquals(15, killer.getHealth());
    }

    @Test
    void killerTakesEveryRelicTheBearerCarried() throws IOException {
        Path config = root.resolve("plugins/Heartbeat/config.yml");
        // Raising the limit lets the victim receive ember_gauntlet as a second relic, so the kill
        // has two to hand over.
        Files.writeString(config, Files.readString(config) + "relics.max-per-player: 2\n");
        console("hb reload");
        StandInPlayer victim = bearer("Victim", "bloodstone");
        console("hb give Victim ember_gauntlet");
        StandInPlayer killer = join("Killer");
        kill(killer, victim);
        assertTrue(record("bloodstone").isHeldBy(killer.getUniqueId()));
        assertTrue(record("ember_gauntlet").isHeldBy(killer.getUniqueId()));
    }

    @Test
    void protectionRunsOut() {
        StandInPlayer victim = bearer("Victim", "bloodstone");
        StandInPlayer killer = join("Killer");
        kill(killer, victim);
        // Cancelled while protected, so health stays 20.
        killer.damage(3);
        assertEquals(20, killer.getHealth());
        // 40 ticks at 20 per second is the 2 seconds set by claim-protection-seconds.
        server.tick(40);
        assertTrue(chat(killer).contains("Your protection has ended."), chat(killer));
        killer.damage(3);
        // After protection the 3 damage lands: 20 - 3 = 17.
        assertEquals(17, killer.getHealth());
    }

    /**
     * Each case uses its own players and relic, so an earlier refusal cannot affect a later one.
     */
    @Test
    void alliesSameAddressAndRepeatPairsAreRefused() {
        // Trusted by the killer with /hb trust.
        StandInPlayer friend = bearer("Friend", "bloodstone");
        StandInPlayer truster = join("Truster");
        as(truster, "/hb trust Friend");
        assertRefused(truster, friend, "bloodstone", "allies");

        // On the same scoreboard team.
        StandInPlayer mate = bearer("Mate", "ember_gauntlet");
        StandInPlayer captain = join("Captain");
        Team team = server.getScoreboardManager().getMainScoreboard().registerNewTeam("blue");
        team.addEntry("Mate");
        team.addEntry("Captain");
        assertRefused(captain, mate, "ember_gauntlet", "allies");

        // From the same address.
        StandInPlayer twin = bearer("Twin", "gale_boots");
        StandInPlayer sibling = join("Sibling");
        // Giving Twin the same address as Sibling triggers the address check.
        twin.setAddress(sibling.getAddress());
        assertRefused(sibling, twin, "gale_boots", "same address");

        // The same two players again within repeat-pair-hours.
        StandInPlayer first = bearer("First", "hollow_mask");
        StandInPlayer second = join("Second");
        // The first kill between the pair is allowed; only the reverse kill below is refused.
        kill(second, first);
        assertTrue(record("hollow_mask").isHeldBy(second.getUniqueId()));
        first.respawn();
        server.tick(40); // claim protection runs out
        assertRefused(first, second, "hollow_mask", "passed between them too recently");

        // A killer who already carries as many relics as allowed.
        StandInPlayer carrier = bearer("Carrier", "tide_heart");
        // Loaded already bears verdant_seed, so taking tide_heart is refused by the carry limit.
        StandInPlayer loaded = bearer("Loaded", "verdant_seed");
        assertRefused(loaded, carrier, "tide_heart", "can't carry it");
    }

    @Test
    void theRepeatPairIsRememberedAcrossARestart() {
        bearer("First", "bloodstone");
        // The first kill is stored before the restart; both players rejoin afterwards for the
        // reverse kill.
        kill(join("Second"), server.getPlayer("First"));
        restart();
        StandInPlayer second = join("Second");
        StandInPlayer first = join("First");
        assertRefused(first, second, "bloodstone", "passed between them too recently");
    }

    /**
     * Kills the victim and expects the relic DARK, none with the killer, and a chat line naming
     * the killer and the reason for the refusal.
     */
    private void assertRefused(StandInPlayer killer, StandInPlayer victim, String relic, String reason) {
        kill(killer, victim);
        assertEquals(RelicState.DARK, record(relic).state(), relic);
        assertEquals(0, relicItems(killer, relic));
        String said = chat(killer);
        assertTrue(said.contains("refused " + killer.getName() + " (" + reason + ") and went dark"), said);
    }
}
