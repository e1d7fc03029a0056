/*
 * With WorldGuard loaded, checks how a storm_crown use meets region flags. When the plug-in's own
 * flag is set to DENY, the use is refused with "don't work here". When only pvp is set to DENY,
 * the use goes ahead but the player target is spared, keeps full health, and the bearer is told
 * why.
 */
package dev.heartbeat.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.protection.flags.StateFlag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;
import standin.plugins.StandInWorldGuard;

/** The heartbeat-abilities flag and PvP, with WorldGuard loaded. */
class WorldGuardTest extends AbilityTestBase {

    /**
     * Returning true asks the base start for the optional plug-ins, which puts WorldGuard on the
     * server for this class.
     */
    @Override
    protected boolean standIns() {
        return true;
    }

    /**
     * Flag states are set through static StandInWorldGuard calls, so they are reset after every
     * test to keep them from carrying into the next one.
     */
    @AfterEach
    void clearFlags() {
        StandInWorldGuard.setState(WorldGuardHook.FLAG_NAME, null);
        StandInWorldGuard.setState("pvp", null);
    }

    @Test
    void deniedFlagRefusesUseAndDeniedPvpSparesPlayers() {
        StandInPlayer bearer = bearer("Bearer", "storm_crown");
        StandInPlayer target = server.join("Target");
        move(target, at(0.5, 8.5));

        StandInWorldGuard.setState(WorldGuardHook.FLAG_NAME, StateFlag.State.DENY);
        use(bearer);
        assertTrue(bar(bearer).contains("don't work here"), bar(bearer));

        // The abilities flag is cleared before pvp is denied, so the only refusal left to hit is
        // the one about striking a player.
        StandInWorldGuard.setState(WorldGuardHook.FLAG_NAME, null);
        StandInWorldGuard.setState("pvp", StateFlag.State.DENY);
        use(bearer);
        assertTrue(bar(bearer).contains("Target can't be struck here"), bar(bearer));
        // A health of 20, the full default, shows the strike did no damage.
        assertEquals(20, target.getHealth());
    }
}
