/*
 * Ticks the server and reads back the sidebar objective, the bearer's boss bar and the waypoint
 * transmit-range attribute. This checks that each display follows relic state and config. config()
 * uses dotted keys to set single values inside the base display section. It turns the sidebar off
 * by default, sets a 3-second red phase on a 10-second heartbeat, and makes bounty grow one level
 * a second. The helpers at the end turn scoreboard lines and boss bar names into plain text for
 * comparison.
 */
package dev.heartbeat.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.attribute.Attribute;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import standin.entity.StandInPlayer;
import standin.scoreboard.StandInScoreboard;

/** The sidebar, the bearer's boss bar and the locator bar, ticking a 10-second heartbeat. */
class DisplaysTest extends PluginTestBase {

    @Override
    protected String config() {
        // display: is taken by the base config; a dotted key sets one value inside it.
        return """
                display.sidebar-default: false
                display.bearer-boss-bar.red-seconds: 3
                heartbeat:
                  interval-seconds: 10
                bounty:
                  levels-per-hour: 3600
                """;
    }

    @Test
    void theSidebarIsToggledAndListsEveryRelicWithHolderAndBounty() {
        StandInPlayer viewer = server.join("Viewer");
        server.join("Bearer");
        console("hb give Bearer bloodstone");
        server.tick(40);
        // While the sidebar is off, the viewer keeps the server's main scoreboard instead of one
        // of its own.
        assertSame(server.getScoreboardManager().getMainScoreboard(), viewer.getScoreboard());

        // The default is off here, so the first toggle shows the sidebar.
        assertTrue(as(viewer, "/hb sidebar").endsWith("Sidebar shown."));
        server.tick(40);
        settle();
        List<String> lines = lines(viewer);
        // 13 lines: one per relic (12) plus the "Next beat" footer.
        assertEquals(13, lines.size(), lines.toString());
        // A borne relic shows its holder and ☠ followed by the bounty level.
        assertTrue(lines.getFirst().matches("Bloodstone Bearer ☠\\d+"), lines.getFirst());
        // The second line is the second relic in order, which is dormant.
        assertEquals("Ember Gauntlet dormant", lines.get(1));
        assertTrue(lines.getLast().startsWith("Next beat: "), lines.getLast());

        // Toggling again puts the viewer back on the main scoreboard.
        as(viewer, "/hb sidebar");
        server.tick(20);
        settle();
        assertSame(server.getScoreboardManager().getMainScoreboard(), viewer.getScoreboard());
    }

    @Test
    void relicsAddedOnReloadKeepTheSidebarInRelicOrder() throws IOException {
        Path config = root.resolve("plugins/Heartbeat/config.yml");
        // The dotted relics.enabled key is appended after the base config and limits the plugin to
        // these 10 relics.
        Files.writeString(config, "relics.enabled: [bloodstone, ember_gauntlet, gale_boots, hollow_mask, hourglass,"
                + " iron_aegis, mirror_shard, storm_crown, tide_heart, verdant_seed]\n", StandardOpenOption.APPEND);
        console("hb reload");
        StandInPlayer viewer = server.join("Viewer");
        as(viewer, "/hb sidebar");
        server.tick(40);
        settle();
        // 10 relics plus the footer gives 11 lines.
        assertEquals(11, lines(viewer).size(), lines(viewer).toString());

        // Adds the last two relics after verdant_seed, so the enabled list covers all 12 again.
        Files.writeString(config, Files.readString(config).replace("verdant_seed]", "verdant_seed, void_key, wardens_bell]"));
        console("hb reload");
        server.tick(20);
        settle();
        List<String> lines = lines(viewer);
        // The new relics take indices 10 and 11, right after Verdant Seed at index 9, and the
        // footer moves down below them.
        assertEquals(List.of("Verdant Seed dormant", "Void Key dormant", "Warden's Bell dormant"),
                lines.subList(9, 12), lines.toString());
    }

    @Test
    void theBearersBossBarCountsDownAndTurnsToItsWarningColour() {
        StandInPlayer bearer = server.join("Bearer");
        console("hb give Bearer bloodstone");
        server.tick(20);
        // The bearer has just one boss bar, the countdown bar.
        BossBar bar = bearer.bossBars().iterator().next();
        assertTrue(plain(bar).startsWith("You bear a relic. Next heartbeat in"), plain(bar));
        assertEquals(BossBar.Color.PURPLE, bar.color());
        // Progress falls as the beat gets nearer, so after one more second it is below the first
        // reading.
        float full = bar.progress();
        server.tick(20);
        assertTrue(bar.progress() < full);

        // Ticks whole seconds until at most 3 remain. The extra second after the loop puts the bar
        // inside the 3-second red window.
        while (plugin.heartbeat().secondsUntilNextBeat() > 3) {
            server.tick(20);
        }
        server.tick(20);
        assertTrue(plain(bar).startsWith("The heartbeat comes in"), plain(bar));
        assertEquals(BossBar.Color.RED, bar.color());

        // Taking the relic removes the bearer's bar within a second.
        console("hb take Bearer");
        server.tick(20);
        assertTrue(bearer.bossBars().isEmpty());
    }

    @Test
    void bearersAreHiddenFromTheLocatorBarWhileTheyHoldARelic() throws IOException {
        StandInPlayer bearer = server.join("Bearer");
        console("hb give Bearer bloodstone");
        // A bearer's transmit range is 0 at once, hiding them from the locator bar. Taking the
        // relic restores it to 60.
        assertEquals(0, range(bearer));
        console("hb take Bearer");
        assertEquals(60, range(bearer));
        console("hb give Bearer bloodstone");
        assertEquals(0, range(bearer));

        Files.writeString(root.resolve("plugins/Heartbeat/config.yml"),
                "heartbeat.hide-bearers-from-locator-bar: false\n", StandardOpenOption.APPEND);
        console("hb reload");
        assertEquals(60, range(bearer));
    }

    private static double range(StandInPlayer player) {
        return player.getAttribute(Attribute.WAYPOINT_TRANSMIT_RANGE).getValue();
    }

    private static List<String> lines(StandInPlayer player) {
        // The scoreboard is cast to the test server's scoreboard type to read the plain lines of
        // the sidebar objective.
        return ((StandInScoreboard) player.getScoreboard()).objective(DisplaySlot.SIDEBAR).lines().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    private static String plain(BossBar bar) {
        return PlainTextComponentSerializer.plainText().serialize(bar.name());
    }
}
