/*
 * Follows relics through going dark and awakening again, using short timers so everything finishes
 * within seconds. A bearer killed by a player turns the relic DARK, and AwakeningService then
 * draws a spot 20 to 40 blocks from the kill and hands the killer a map whose name counts down.
 * When the wall-clock delay runs out, the relic lies UNCLAIMED at that spot. Other tests cover the
 * map moving between holders, awakening rows surviving a restart, and dormant relics woken by play
 * time or a boss kill. Each test reads results from relic records, ground items, blocks and sounds
 * sent to players, and the audit log, whose first entry is checked as the latest action.
 */
package dev.heartbeat.awakening;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.math.Position;

import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.api.RelicClaimEvent;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** Dark relics coming back through AwakeningService, their maps, and dormant relics woken by events. */
class AwakeningTest extends PluginTestBase {

    /**
     * Every test except the play-time one follows this relic; the restart test also uses
     * ember_gauntlet.
     */
    private static final String RELIC = "bloodstone";

    @Override
    protected String config() {
        // An awakening delay of 0.04 minutes is 2.4 seconds, and 0.001 play hours is 3.6 seconds.
        // max-per-player 2 lets one bearer hold bloodstone and ember_gauntlet together, and a
        // wither kill is set to wake bloodstone.
        return """
                transfer:
                  awaken-delay-minutes: 0.04
                  min-distance-from-kill: 20
                  max-distance-from-kill: 40
                  spot-search-attempts: 4
                  map:
                    name-step-seconds: 1
                relics:
                  max-per-player: 2
                awakening:
                  interval-play-hours: 0.001
                  boss-drops:
                    wither: bloodstone
                """;
    }

    private RelicRecord record() {
        // Read fresh on each call so every assertion sees the relic's current state.
        return plugin.relics().record(RELIC);
    }

    /** The player dies by the killer's hand, as a fight ends. */
    private void kill(StandInPlayer victim, Player killer) {
        // The 1000 damage is far above a player's health, and setting both the causing and the
        // direct entity makes the killer count as the one who struck the blow.
        victim.damage(1000, DamageSource.builder(DamageType.PLAYER_ATTACK)
                .withCausingEntity(killer).withDirectEntity(killer).build());
        settle();
    }

    /** Ticks one-second steps until the awakening's spot is drawn and its first map handed out. */
    private Awakening spotDrawn() {
        // Runs at most ten one-second steps and stops as soon as a spot is chosen. It returns the
        // awakening even if no spot was drawn, so callers must assert spotChosen themselves.
        for (int i = 0; i < 10 && !plugin.relics().awakening(RELIC).spotChosen(); i++) {
            server.tick(20);
            settle();
        }
        settle();
        return plugin.relics().awakening(RELIC);
    }

    /** How many awakening maps the player carries. */
    private long maps(Player player) {
        // Only stacks that readMap recognizes as awakening maps are counted.
        return java.util.Arrays.stream(player.getInventory().getContents())
                .filter(stack -> plugin.relicItems().readMap(stack).isPresent()).count();
    }

    private Object mapName(Player player) {
        // A one-slot array holds the name because the editMeta lambda can't assign a local
        // variable.
        Object[] name = new Object[1];
        java.util.Arrays.stream(player.getInventory().getContents())
                .filter(stack -> plugin.relicItems().readMap(stack).isPresent()).findFirst().orElseThrow()
                .editMeta(meta -> name[0] = ((standin.item.StandInItemMeta) meta).itemName());
        return name[0];
    }

    private List<Item> ground(boolean map) {
        List<Item> items = new ArrayList<>();
        // Only the default world is scanned, and items already marked dead are skipped.
        for (Entity entity : server.defaultWorld().getEntities()) {
            if (entity instanceof Item item && !item.isDead()) {
                ItemStack stack = item.getItemStack();
                // The map flag picks the check: readMap for awakening maps, read for relic items.
                if (map ? plugin.relicItems().readMap(stack).isPresent() : plugin.relicItems().read(stack).isPresent()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** A bearer killed in awakening-map mode: the killer gets the map, the relic surfaces at its spot. */
    @Test
    void killedBearerRelicGoesDarkAndSurfacesAtItsSpot() throws InterruptedException {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        console("hb give Bearer " + RELIC);
        kill(bearer, killer);
        assertEquals(RelicState.DARK, record().state());

        Awakening awakening = spotDrawn();
        assertTrue(awakening.spotChosen(), "spot drawn");
        assertNotNull(awakening.hint());
        assertTrue(awakening.mapId() >= 0, "map view made");
        assertTrue(awakening.isMapHeldBy(killer.getUniqueId()));
        assertEquals(1, maps(killer), "the killer carries the awakening map");
        // The distance is horizontal only; for example, a spot 30 east and 10 south of the kill
        // lies about 31.6 blocks away.
        double distance = Math.hypot(awakening.spot().x() - awakening.origin().x(),
                awakening.spot().z() - awakening.origin().z());
        // The bounds 19 to 41 allow one block of slack around the configured 20 to 40.
        assertTrue(distance >= 19 && distance <= 41, "spot " + distance + " blocks from the kill");

        // Name steps are a second here: a second on, the held map's name counts down and the build-up is heard.
        Object named = mapName(killer);
        // A real second passes, one name step, before the tick, so the displayed countdown has
        // changed.
        Thread.sleep(1000);
        server.tick(20);
        settle();
        assertNotEquals(named, mapName(killer), "the map's name counts down");
        assertTrue(killer.sounds().contains("minecraft:block.note_block.pling"), killer.sounds().toString());

        // Awakening runs on wall-clock time, so the test sleeps through the remaining milliseconds
        // plus 50 ms of margin and then ticks once so the due awakening is carried out.
        long wait = awakening.millisLeft(System.currentTimeMillis());
        Thread.sleep(Math.max(0, wait) + 50);
        server.tick(20);
        settle();
        assertEquals(RelicState.UNCLAIMED, record().state());
        // The record's location becomes the drawn spot, and the item on the ground sits in that
        // spot's block column.
        assertEquals(awakening.spot(), record().location());
        List<Item> items = ground(false);
        assertEquals(1, items.size(), "the relic lies at its spot");
        assertEquals(awakening.spot().blockX(), items.getFirst().getLocation().getBlockX());
        assertTrue(plugin.awakenings().isAwakened(RELIC, record().generation()));
        assertTrue(String.join("\n", killer.messages()).contains("has awakened near"), killer.messages().toString());
        assertTrue(killer.sounds().contains("minecraft:block.end_portal.spawn"), "announced with its sound");
        List<AuditAction> audit = audit(RELIC);
        // AWAKEN is the latest audit entry, and the DARK entry from the kill is still in the log.
        assertEquals(AuditAction.AWAKEN, audit.getFirst(), audit.toString());
        assertTrue(audit.contains(AuditAction.DARK), audit.toString());
    }

    /** Its spot's chunk unloaded by the time it is due, the relic still surfaces once, of the live generation, with its beam. */
    @Test
    void relicDueAtAnUnloadedSpotSurfacesOnceWithItsBeam() throws InterruptedException {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        console("hb give Bearer " + RELIC);
        kill(bearer, killer);
        Awakening awakening = spotDrawn();
        // Shifting right by 4 turns block coordinates into chunk coordinates (block 37 is in chunk
        // 2), so the spot's chunk is unloaded before the relic is due.
        assertTrue(server.defaultWorld().unloadChunk(awakening.spot().blockX() >> 4, awakening.spot().blockZ() >> 4));

        Thread.sleep(Math.max(0, awakening.millisLeft(System.currentTimeMillis())) + 50);
        // Two one-second ticks give the due awakening time to run even though its chunk had to be
        // loaded again.
        for (int second = 0; second < 2; second++) {
            server.tick(20);
            settle();
        }
        List<Item> items = ground(false);
        assertEquals(1, items.size(), "one relic at the spot");
        // The item on the ground carries the record's live generation, not an older one.
        assertEquals(record().generation(), plugin.relicItems().read(items.getFirst().getItemStack()).orElseThrow().generation());
        List<AuditAction> audit = audit(RELIC);
        assertEquals(AuditAction.AWAKEN, audit.getFirst(), audit.toString());
        // No RESTORE entry means the relic surfaced through the awakening alone, not a second time
        // through a restore.
        assertFalse(audit.contains(AuditAction.RESTORE), audit.toString());
        org.bukkit.Location stand = items.getFirst().getLocation();
        // The beam is judged by the block sent to the player one block below the item, not by the
        // world's real block.
        Position beacon = Position.block(stand.getBlockX(), stand.getBlockY() - 1, stand.getBlockZ());
        assertEquals(Material.BEACON, killer.sentBlocks().get(beacon).getMaterial(), "its beam stands");
    }

    /**
     * A map holder killed hands the map on; one who quits drops it; a destroyed dropped map is put back;
     * whoever picks it up holds it.
     */
    @Test
    void mapPassesOnDeathDropsOnQuitAndIsPickedUp() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        StandInPlayer hunter = server.join("Hunter");
        console("hb give Bearer " + RELIC);
        kill(bearer, killer);
        spotDrawn();

        // Killing the map holder hands the map to the hunter, and MAP_TAKEN is logged.
        kill(killer, hunter);
        assertTrue(plugin.relics().awakening(RELIC).isMapHeldBy(hunter.getUniqueId()));
        assertEquals(1, maps(hunter), "the hunter took the map");
        assertEquals(AuditAction.MAP_TAKEN, audit(RELIC).getFirst());

        // When the hunter quits, the map is dropped where they stood and the awakening's map state
        // becomes DROPPED.
        server.quit(hunter);
        settle();
        assertEquals(Awakening.MapState.DROPPED, plugin.relics().awakening(RELIC).mapState());
        assertEquals(0, maps(hunter), "the quitter's map is gone");
        assertEquals(1, ground(true).size(), "the map lies where the hunter quit");
        // The dropped map item is destroyed outright; after settling, a new one lies on the
        // ground, logged as MAP_RESTORE.
        ground(true).getFirst().remove();
        settle();
        List<Item> dropped = ground(true);
        assertEquals(1, dropped.size(), "a destroyed map is put back");
        assertEquals(AuditAction.MAP_RESTORE, audit(RELIC).getFirst());

        // The bearer died in the first kill, so they respawn before the pickup event is fired
        // directly at the dropped map.
        bearer.respawn();
        fire(new EntityPickupItemEvent(bearer, dropped.getFirst(), 0));
        assertTrue(plugin.relics().awakening(RELIC).isMapHeldBy(bearer.getUniqueId()));
        assertEquals(1, maps(bearer));
        assertTrue(ground(true).isEmpty());
        assertEquals(AuditAction.MAP_PICKUP, audit(RELIC).getFirst());
    }

    /** A bearer who logs out of a fight with an attacker already gone: the first map is dropped where they left. */
    @Test
    void combatLogWithTheKillerOfflineDropsTheFirstMapWhereTheBearerLeft() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        console("hb give Bearer " + RELIC);
        // A single point of damage only tags the fight. The killer quits first and the bearer
        // second, so the bearer combat-logs with the attacker already offline.
        bearer.damage(1, DamageSource.builder(DamageType.PLAYER_ATTACK)
                .withCausingEntity(killer).withDirectEntity(killer).build());
        server.quit(killer);
        server.quit(bearer);
        settle();
        assertEquals(RelicState.DARK, record().state());
        assertEquals(Awakening.MapState.DROPPED, plugin.relics().awakening(RELIC).mapState());

        spotDrawn();
        List<Item> maps = ground(true);
        assertEquals(1, maps.size(), "the map lies where the bearer logged out");
        // The map lies in the same block column the bearer was in when they left.
        assertEquals(bearer.getLocation().getBlockX(), maps.getFirst().getLocation().getBlockX());
    }

    /**
     * At start a dark relic whose awakening row was lost gets a new one, an overdue one is put off, and
     * a holder whose map is missing gets it again on joining.
     */
    @Test
    void startRestoresLostAwakeningsAndPutsOffOverdueOnes() throws SQLException {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        console("hb give Bearer " + RELIC);
        console("hb give Bearer ember_gauntlet");
        kill(bearer, killer);
        // The server is stopped so the database file can be edited directly, with no running
        // plug-in holding it.
        standin.StandIn.stop(server);
        // The bloodstone awakening row is deleted, and ember_gauntlet's awaken_at is set to 1 so
        // it is long overdue; each statement must change exactly one row.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("plugins/Heartbeat/heartbeat.db"));
             PreparedStatement delete = db.prepareStatement("DELETE FROM heartbeat_awakenings WHERE relic_id = ?");
             PreparedStatement overdue = db.prepareStatement("UPDATE heartbeat_awakenings SET awaken_at = ? WHERE relic_id = ?")) {
            delete.setString(1, RELIC);
            assertEquals(1, delete.executeUpdate());
            overdue.setLong(1, 1);
            overdue.setString(2, "ember_gauntlet");
            assertEquals(1, overdue.executeUpdate());
        }

        // Starting again on the same root reloads the edited database.
        start();
        assertEquals(RelicState.DARK, record().state());
        Awakening restored = plugin.relics().awakening(RELIC);
        assertNotNull(restored, "restored at start");
        assertEquals(Awakening.Cause.RESTORED, restored.cause());
        long left = plugin.relics().awakening("ember_gauntlet").millisLeft(System.currentTimeMillis());
        // The overdue awakening is pushed back by the restart grace, which leaves between 50 and
        // 60 seconds on its clock.
        assertTrue(left > 50_000 && left <= 60_000, "put off by the restart grace: " + left);
        assertTrue(spotDrawn().spotChosen(), "the restored awakening draws its spot near spawn");
        // The killer's map item didn't outlive the restart: the join scan reissues it.
        StandInPlayer back = server.join("Killer");
        settle();
        assertEquals(1, maps(back));
        assertEquals(AuditAction.MAP_REISSUE, audit("ember_gauntlet").getFirst());
    }

    /** A relic lost outside the awakening world awakens in it, near its spawn. */
    @Test
    void relicLostInTheNetherAwakensInTheMainWorld() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        console("hb give Bearer " + RELIC);
        // The kill happens far out in world_nether, 500 blocks along each axis.
        org.bukkit.Location nether = new org.bukkit.Location(server.getWorld("world_nether"), 500.5, 64, 500.5);
        bearer.teleport(nether, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
        killer.teleport(nether, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
        kill(bearer, killer);
        Awakening awakening = spotDrawn();
        assertEquals("world_nether", awakening.origin().world());
        // The origin stays in the nether, while the drawn spot lands in the main world.
        assertEquals("world", awakening.spot().world());
    }

    /** Enough play time (fast timers) wakes a dormant relic: it surfaces near spawn with its beam. */
    @Test
    void playTimeWakesADormantRelic() throws java.io.IOException {
        // Appending turns on fast timers for this test only; the restart then reloads config.yml
        // with them.
        java.nio.file.Files.writeString(root.resolve("plugins/Heartbeat/config.yml"),
                "\ndebug:\n  fast-timers: true\n", java.nio.file.StandardOpenOption.APPEND);
        restart();
        StandInPlayer player = server.join("Player");
        // Waits up to ten one-second ticks for any relic item to appear on the ground.
        for (int i = 0; i < 10 && ground(false).isEmpty(); i++) {
            server.tick(20);
            settle();
        }
        // The relic that wakes is not chosen by the test, so it takes whichever record became
        // UNCLAIMED.
        RelicRecord woken = plugin.relics().records().stream()
                .filter(r -> r.state() == RelicState.UNCLAIMED).findFirst().orElse(null);
        assertNotNull(woken, "a dormant relic awakened");
        assertTrue(plugin.awakenings().isAwakened(woken.relicId(), woken.generation()));
        assertEquals(1, ground(false).size(), "it lies where it awakened");
        // EVENT as the latest audit entry marks a wake from play time, not a dark relic's
        // awakening.
        assertEquals(AuditAction.EVENT, audit(woken.relicId()).getFirst());
        assertFalse(player.titles().isEmpty(), "announced");
    }

    /**
     * A boss kill wakes its relic where the killer stands; when it flees, its beam leaves with it; claiming it
     * tells listeners it was awakened.
     */
    @Test
    void bossKillWakesItsRelicAndItsClaimIsAwakened() {
        StandInPlayer player = server.join("Slayer");
        List<RelicClaimEvent> claims = new ArrayList<>();
        // A MONITOR listener registered with ignoreCancelled false records every claim event fired
        // during the test.
        server.getPluginManager().registerEvent(RelicClaimEvent.class, new Listener() {}, EventPriority.MONITOR,
                (listener, event) -> claims.add((RelicClaimEvent) event), plugin, false);
        // The wither spawns three blocks east of the player, and 10,000 damage credited to the
        // player kills it at once.
        var wither = server.defaultWorld().spawnMob(player.getLocation().clone().add(3, 0, 0), EntityType.WITHER);
        wither.damage(10_000, DamageSource.builder(DamageType.PLAYER_ATTACK)
                .withCausingEntity(player).withDirectEntity(player).build());
        settle();
        assertEquals(RelicState.UNCLAIMED, record().state());
        assertEquals(AuditAction.BOSS_DROP, audit(RELIC).getFirst());
        List<Item> items = ground(false);
        assertEquals(1, items.size(), "the relic lies where the boss fell");
        assertTrue(String.join("\n", player.messages()).contains("Slayer"), player.messages().toString());
        org.bukkit.Location stand = items.getFirst().getLocation();
        Position beacon = Position.block(stand.getBlockX(), stand.getBlockY() - 1, stand.getBlockZ());
        assertEquals(Material.BEACON, player.sentBlocks().get(beacon).getMaterial(), "its beam is shown");

        // Fleeing lava, it surfaces elsewhere with a new beam; the old stand gets its real blocks back.
        fire(new EntityDamageEvent(items.getFirst(), EntityDamageEvent.DamageCause.LAVA,
                DamageSource.builder(DamageType.LAVA).build(), 4));
        server.tick(20);
        settle();
        assertEquals(AuditAction.RESTLESS, audit(RELIC).getFirst());
        assertNotEquals(Material.BEACON, player.sentBlocks().get(beacon).getMaterial(), "the old beam is gone");
        items = ground(false);

        // Picking the relic up fires exactly one claim, and that claim reports that the relic was
        // awakened.
        fire(new EntityPickupItemEvent(player, items.getFirst(), 0));
        assertEquals(RelicState.BORNE, record().state());
        assertEquals(1, claims.size());
        assertTrue(claims.getFirst().isAwakened(), "claimed awakened");
    }
}
