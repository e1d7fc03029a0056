/*
 * Checks that a relic's recorded location is matched by world as well as coordinates. Two chests
 * stand at block 5, 64, 5, one in the overworld and one in the nether, and each gets a clone of a
 * freshly spawned relic; opening each chest lets the plugin judge its copy. The copy in the
 * recorded world stays, while the nether copy is removed with a COPY_DELETED audit entry and the
 * relic is put back above that chest. For block 5, 64, 5 this gives 5.5, 65, 5.5: the block
 * centre, one block up.
 */
package dev.heartbeat.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** Where a relic is recorded counts with its world. */
class StoredLocationTest extends PluginTestBase {

    @Test
    void sameSpotInAnotherWorldIsNotWhereTheRelicLies() {
        Inventory here = chest("world");
        Inventory nether = chest("world_nether");
        console("hb spawn bloodstone 5 64 5");
        Item lying = (Item) server.getWorld("world").getEntities().stream()
                .filter(Item.class::isInstance).findFirst().orElseThrow();
        // Clones give each chest its own stack, so removing one copy cannot touch the other.
        here.setItem(0, lying.getItemStack().clone());
        nether.setItem(0, lying.getItemStack().clone());
        StandInPlayer player = server.join("Player");

        player.openInventory(here);
        settle();
        assertTrue(plugin.relicItems().containsRelic(here.getItem(0)), "a copy at the recorded spot stays");
        player.openInventory(nether);
        settle();
        assertTrue(nether.getItem(0) == null || nether.getItem(0).isEmpty(), "the same coordinates in the nether are not the recorded spot");
        assertTrue(audit("bloodstone").contains(AuditAction.COPY_DELETED));
        // The unclaimed relic is put back above the chest it was found in.
        assertEquals(new StoredLocation("world_nether", 5.5, 65, 5.5), plugin.relics().record("bloodstone").location());
    }

    /**
     * Places a chest at 5, 64, 5 in the named world without physics and returns its inventory from
     * the block state.
     */
    private Inventory chest(String world) {
        Block block = server.getWorld(world).getBlockAt(5, 64, 5);
        block.setType(Material.CHEST, false);
        return ((Chest) block.getState()).getInventory();
    }
}
