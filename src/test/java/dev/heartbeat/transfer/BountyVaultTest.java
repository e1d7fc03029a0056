/*
 * Runs BountyTest's config with standIns() returning true, so an Economy provider can be read from
 * the services manager. It checks that the 5 money per level reaches the killer's balance at level
 * 1 and is named in the bounty chat line.
 */
package dev.heartbeat.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.milkbowl.vault.economy.Economy;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/** The bounty with the stand-in Vault economy loaded. */
class BountyVaultTest extends Fights {

    @Override
    protected String config() {
        return BountyTest.CONFIG;
    }

    @Override
    protected boolean standIns() {
        return true;
    }

    @Test
    void moneyIsDepositedThroughVault() {
        StandInPlayer killer = join("Killer");
        claimBounty(killer);
        Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
        assertEquals(5, economy.getBalance(killer));
        assertTrue(chat(killer).contains("Bounty: 10 XP, 70 diamonds and 5 for ending Victim's hold"), chat(killer));
    }
}
