/*
 * Starts the server with a second plug-in, Reader, that declares a dependency on Heartbeat and
 * takes HeartbeatApi in its onEnable. One test then checks that every API answer follows live
 * state. The relic starts dormant and becomes borne once given. The heartbeat countdown and the
 * bounty move as ticks pass. After the bearer is killed the relic goes dark and its map goes to
 * the killer. Once Heartbeat is disabled, HeartbeatApi.get throws.
 */
package dev.heartbeat.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import standin.StandIn;
import standin.entity.StandInPlayer;

/** HeartbeatApi as a plug-in that depends on Heartbeat reaches it. */
class HeartbeatApiTest extends PluginTestBase {

    /** Another plug-in: takes the API in its onEnable, as the javadoc tells it to. */
    public static final class Reader extends JavaPlugin {
        /**
         * Static so the test can read the instance the server created; start() clears it before
         * each server start.
         */
        static HeartbeatApi api;

        @Override
        public void onEnable() {
            // This runs while the server starts, after Heartbeat is enabled, because the
            // plugin.yml written in start() lists Heartbeat under depend.
            api = HeartbeatApi.get();
        }
    }

    @Override
    protected String config() {
        // Sixty bounty levels an hour and fast timers let 40 ticks raise the bounty above zero and
        // visibly shorten the heartbeat countdown.
        return """
                bounty:
                  levels-per-hour: 60
                debug:
                  fast-timers: true
                """;
    }

    @Override
    protected void start() {
        // The reader directory gets only a plugin.yml whose main class is Reader; it is passed to
        // the server as a second plug-in source beside target/classes.
        Path reader = root.resolve("reader");
        try {
            Files.createDirectories(reader);
            Files.writeString(reader.resolve("plugin.yml"),
                    "name: Reader\nversion: 1\nmain: " + Reader.class.getName() + "\ndepend: [Heartbeat]\n");
        } catch (IOException e) {
            // An I/O failure while writing plugin.yml is rethrown unchecked, which fails the
            // setup.
            throw new UncheckedIOException(e);
        }
        // Cleared first, so an instance left over from an earlier start can't pass the test.
        Reader.api = null;
        // This replaces the base start so the Reader directory joins the plug-in sources; the
        // Heartbeat instance is then fetched by name for the test's own checks.
        server = StandIn.start(root.toFile(), standIns(), new File("target/classes"), reader.toFile());
        plugin = (dev.heartbeat.HeartbeatPlugin) server.getPluginManager().getPlugin("Heartbeat");
    }

    @Test
    void anotherPluginReadsTheLiveState() {
        HeartbeatApi api = Reader.api;
        assertEquals(plugin.registry().ids(), api.getRelicIds());
        // An id the registry doesn't know comes back as an empty Optional, not an error.
        assertEquals(Optional.of(RelicStatus.DORMANT), api.getStatus("bloodstone"));
        assertEquals(Optional.empty(), api.getStatus("nothing"));

        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer hunter = server.join("Hunter");
        console("hb give Bearer bloodstone");
        ItemStack relic = first(bearer, plugin.registry().get("bloodstone").orElseThrow().material());
        assertEquals(Optional.of(RelicStatus.BORNE), api.getStatus("bloodstone"));
        assertEquals(bearer.getUniqueId(), api.getBearer("bloodstone"));
        assertEquals("bloodstone", api.getRelic(bearer));
        assertEquals(List.of("bloodstone"), api.getRelics(bearer.getUniqueId()));
        // A player who holds no relic gets null.
        assertNull(api.getRelic(hunter));
        assertTrue(api.isRelic(relic) && api.isTracked(relic) && !api.isAwakeningMap(relic));
        assertEquals(Optional.of("bloodstone"), api.getRelicId(relic));
        ItemStack stone = new ItemStack(Material.STONE, 1);
        // A plain stone stack counts as neither relic nor tracked item, and a null stack is not an
        // awakening map.
        assertFalse(api.isRelic(stone) || api.isTracked(stone) || api.isAwakeningMap(null));

        // The countdown is sampled before 40 ticks pass so the later reading can be compared with
        // it.
        int beat = api.getSecondsUntilNextHeartbeat();
        assertEquals(0, api.getBountyLevel("bloodstone"));
        server.tick(40);
        assertTrue(api.getSecondsUntilNextHeartbeat() < beat, "countdown runs");
        assertTrue(api.getBountyLevel("bloodstone") > 0, "bounty grows while borne");

        // The hunter kills the bearer: the relic goes dark and the hunter holds its map.
        bearer.damage(1000, DamageSource.builder(DamageType.PLAYER_ATTACK).withCausingEntity(hunter).build());
        // The 60 ticks after the killing blow give the death and map handout time to finish before
        // the state is read.
        server.tick(60);
        settle();
        assertEquals(Optional.of(RelicStatus.DARK), api.getStatus("bloodstone"));
        assertNull(api.getBearer("bloodstone"));
        assertEquals(hunter.getUniqueId(), api.getMapHolder("bloodstone"));
        ItemStack map = first(hunter, Material.FILLED_MAP);
        // The map counts as tracked but is not itself a relic.
        assertTrue(api.isTracked(map) && !api.isRelic(map));

        server.getPluginManager().disablePlugin(plugin);
        // With Heartbeat disabled, get refuses with IllegalStateException rather than handing out
        // a stale API.
        assertThrows(IllegalStateException.class, HeartbeatApi::get);
    }

    private static ItemStack first(StandInPlayer player, Material material) {
        // Returns the first inventory stack of that material and throws if there is none, so a
        // missing item fails the test here.
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == material).findFirst().orElseThrow();
    }
}
