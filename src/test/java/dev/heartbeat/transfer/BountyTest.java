package dev.heartbeat.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/** The bounty on a bearer held long enough: paid to their killer, with Vault money when Vault is there. */
class BountyTest extends Fights {

    /**
     * At level 1 the rewards are 10 XP, 70 diamonds and 5 money. The command runs with its
     * placeholders filled and the leading "/" dropped: "reward Killer Victim bloodstone 1".
     */
    static final String CONFIG = """
            debug:
              fast-timers: true
            bounty:
              levels-per-hour: 60
              max-level: 1
              rewards:
                xp-per-level: 10
                diamonds-per-level: 70
                vault-money-per-level: 5
                commands: ["/reward %killer% %bearer% %relic% %level%"]
            """;

    @Override
    protected String config() {
        return CONFIG;
    }

    @Test
    void killerGetsXpDiamondsAndTheCommandsRun() {
        StandInPlayer killer = join("Killer");
        // One free slot: one stack of diamonds fits, the rest drops.
        for (int slot = 1; slot < 36; slot++) killer.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        List<String> ran = claimBounty(killer);

        // 10 XP per level times level 1.
        assertEquals(10, killer.getTotalExperience());
        // Of 70 diamonds, 64 fill the free slot 0 and the other 6 are dropped as items.
        assertEquals(64, killer.getInventory().getItem(0).getAmount());
        assertEquals(6, server.defaultWorld().getEntities().stream().filter(e -> e instanceof Item i
                && i.getItemStack().getType() == Material.DIAMOND).mapToInt(e -> ((Item) e).getItemStack().getAmount()).sum());
        assertEquals(List.of("reward Killer Victim bloodstone 1"), ran);
        String said = chat(killer);
        // Money is set but no economy is there, so none is named.
        assertTrue(said.contains("Bounty: 10 XP and 70 diamonds for ending Victim's hold on Bloodstone."), said);
        assertTrue(said.contains("Killer claimed the level 1 bounty on Victim."), said);
    }
}
