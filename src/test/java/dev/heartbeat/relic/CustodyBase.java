package dev.heartbeat.relic;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import dev.heartbeat.PluginTestBase;
import standin.world.StandInWorld;

/** Helpers of the custody tests: one relic, its ground item, copies of it and chests. */
abstract class CustodyBase extends PluginTestBase {
    /**
     * The one relic all custody tests work with.
     */
    static final String RELIC = "storm_crown";

    RelicType type() {
        return plugin.registry().get(RELIC).orElseThrow();
    }

    RelicRecord record() {
        return plugin.relics().record(RELIC);
    }

    StandInWorld world() {
        return server.defaultWorld();
    }

    /** Spawns the dormant relic unclaimed at x 64 z with /hb spawn; returns its ground item. */
    Item spawn(int x, int z) {
        // y is always 64.
        console("hb spawn " + RELIC + " " + x + " 64 " + z);
        return ground();
    }

    /** The relic's item lying in a loaded chunk, or null. */
    Item ground() {
        // Skips items that are no longer valid, and returns the first match or null, so it expects
        // at most one relic item loaded.
        return world().getEntities().stream().filter(e -> e instanceof Item i && i.isValid()
                && plugin.relicItems().isRelic(i.getItemStack())).map(Item.class::cast).findFirst().orElse(null);
    }

    ItemStack copy(long generation) {
        return plugin.relicItems().create(type(), generation);
    }

    /** Generations of the relic items in the player's inventory. */
    List<Long> carried(Player player) {
        // Empty slots and items without a relic tag are skipped, so non-relic items add nothing to
        // the list.
        return java.util.Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .map(plugin.relicItems()::read).flatMap(java.util.Optional::stream).map(RelicItems.Tag::generation).toList();
    }

    /** Places a chest at x 64 z and returns its inventory. */
    Inventory chest(int x, int z) {
        Block block = world().getBlockAt(x, 64, z);
        // false applies no physics when the block is placed.
        block.setType(Material.CHEST, false);
        return ((BlockInventoryHolder) block.getState()).getInventory();
    }

    static boolean told(Player player, String text) {
        return ((standin.entity.StandInPlayer) player).messages().stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Counts only this relic's audit rows with the given action.
     */
    long rows(dev.heartbeat.storage.AuditAction action) {
        return audit(RELIC).stream().filter(action::equals).count();
    }
}
