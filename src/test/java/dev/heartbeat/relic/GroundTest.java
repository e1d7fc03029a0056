/*
 * Follows a relic that lies on the ground. Dropping the held relic leaves it UNCLAIMED, adds a
 * DROP row and makes the item invulnerable, and the item keeps the record's generation. Damage,
 * despawn, merge, container pickup, pick-item, mob pickup and combustion events on it are
 * cancelled. When the entity is removed, a new one is put back in the same place with a RESTORE
 * row; out of the world, with the restless move cancelled, it lands on top of its column. A chunk
 * unload saves the item's place without an audit row, and a chunk load restores a relic whose
 * entity vanished meanwhile.
 */
package dev.heartbeat.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import dev.heartbeat.api.RelicRestlessEvent;
import dev.heartbeat.storage.AuditAction;
import io.papermc.paper.event.player.PlayerPickItemEvent;
import standin.entity.StandInItem;
import standin.entity.StandInPlayer;

/** R5, R8–R11: a relic on the ground is dropped, kept whole, put back and followed across chunk loads. */
class GroundTest extends CustodyBase {

    @Override
    protected String config() {
        return """
                anti-hoarding:
                  storage-blocked: false
                """;
    }

    @Test
    void droppedWithQItLiesIndestructible() {
        StandInPlayer steve = server.join("Steve");
        console("hb give Steve " + RELIC);
        ItemStack held = steve.getInventory().getItem(0);
        // The stack is taken out of the slot and dropped as an entity before the event fires,
        // matching what a Q drop has done by then.
        steve.getInventory().setItem(0, null);
        Item item = world().dropItem(steve.getLocation(), held);
        assertFalse(fire(new PlayerDropItemEvent(steve, item)).isCancelled());
        assertEquals(RelicState.UNCLAIMED, record().state());
        assertEquals(AuditAction.DROP, audit(RELIC).getFirst());
        assertEquals(record().generation(), plugin.relicItems().read(item).orElseThrow().generation());
        assertTrue(((StandInItem) item).isInvulnerable());

        DamageSource blast = DamageSource.builder(DamageType.GENERIC).build();
        assertTrue(fire(new EntityDamageEvent(item, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, blast, 5)).isCancelled());
        assertTrue(fire(new ItemDespawnEvent(item, item.getLocation())).isCancelled());
        // A plain item, not a relic, for the merge attempt.
        Item other = world().dropItem(steve.getLocation(), ItemStack.of(org.bukkit.Material.NETHER_STAR));
        assertTrue(fire(new ItemMergeEvent(other, item)).isCancelled());
        assertTrue(fire(new InventoryPickupItemEvent(chest(1, 1), item)).isCancelled());
        assertTrue(fire(new PlayerPickItemEvent(steve, item.getItemStack())).isCancelled());
        assertTrue(fire(new EntityPickupItemEvent(world().spawnMob(steve.getLocation(), EntityType.ZOMBIE), item, 0)).isCancelled());
        assertTrue(item.isValid());
        assertEquals(RelicState.UNCLAIMED, record().state());
        // Catching fire is refused too (and makes the relic restless, which moves it away).
        assertTrue(fire(new EntityCombustEvent(item, 5)).isCancelled());
    }

    @Test
    void destroyedItemIsPutBack() {
        server.join("Steve");
        StandInItem item = (StandInItem) spawn(3, 3);
        item.remove(EntityRemoveEvent.Cause.DESPAWN);
        settle();
        Item back = ground();
        // The relic comes back as a new entity at the same block.
        assertNotEquals(item, back);
        assertEquals(3, back.getLocation().getBlockX());
        assertEquals(AuditAction.RESTORE, audit(RELIC).getFirst());
        assertEquals(record().generation(), plugin.relicItems().read(back).orElseThrow().generation());

        // Out of the world: a cancelled restless move puts it back on top of its column.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(RelicRestlessEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        ((StandInItem) back).teleport(new Location(world(), 3.5, -80, 3.5), PLUGIN);
        ((StandInItem) back).remove(EntityRemoveEvent.Cause.OUT_OF_WORLD);
        settle();
        // Top of the column here is y 64, and the second restore makes two RESTORE rows.
        assertEquals(64, ground().getLocation().getBlockY());
        assertEquals(2, rows(AuditAction.RESTORE));
    }

    @Test
    void chunkUnloadSavesThePlaceAndChunkLoadRestoresAMissingRelic() {
        server.join("Steve");
        // The chunk is loaded first so the spawned item lies in a loaded chunk, where ground() can
        // find it.
        world().getChunkAt(6, 6);
        Item item = spawn(100, 100);
        int before = audit(RELIC).size();
        ((StandInItem) item).teleport(new Location(world(), 105.5, 64, 106.5), PLUGIN);
        assertTrue(world().unloadChunk(6, 6));
        settle();
        // The unload stored the moved position in the record but added no audit row.
        assertEquals(105, record().location().blockX());
        assertEquals(before, audit(RELIC).size());

        // The entity is lost while the chunk is away; loading the chunk puts the relic back.
        world().removeEntity((StandInItem) item);
        world().getChunkAt(6, 6);
        settle();
        Item back = ground();
        // The restored item is placed at the saved z of 106.
        assertEquals(106, back.getLocation().getBlockZ());
        assertEquals(AuditAction.RESTORE, audit(RELIC).getFirst());
    }
}
