/*
 * Resolves heartbeat_ placeholders through PlaceholderAPI.setPlaceholders, first with no relic
 * given, then after one is given, and finally after the plugin is disabled. A null player resolves
 * the server-wide values; a player resolves their own bearer, relic and bounty values.
 */
package dev.heartbeat.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import standin.entity.StandInPlayer;

/** The heartbeat expansion in the stand-in PlaceholderAPI. */
class PlaceholdersTest extends PluginTestBase {

    @Override
    protected boolean standIns() {
        return true;
    }

    @Test
    void resolvesLiveValuesWhileEnabled() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer other = server.join("Other");
        // With nothing given, the holder reads Dormant, and 12 of 12 relics are dormant.
        assertEquals("Dormant 12 12", papi(null, "%heartbeat_holder_bloodstone% %heartbeat_count_dormant% %heartbeat_count_total%"));

        console("hb give Bearer bloodstone");
        // After one give: 1 borne and 11 dormant. The state text carries a § colour code.
        assertEquals("Bearer §cborne 1 11", papi(null,
                "%heartbeat_holder_bloodstone% %heartbeat_state_bloodstone% %heartbeat_count_borne% %heartbeat_count_dormant%"));
        // Right after the give, the bearer's bounty is still 0.
        assertEquals("bloodstone Yes 0", papi(bearer, "%heartbeat_relic_id% %heartbeat_bearer% %heartbeat_bounty%"));
        // A player without a relic gets an empty relic id, hence the leading space, plus "No" and
        // "None".
        assertEquals(" No None", papi(other, "%heartbeat_relic_id% %heartbeat_bearer% %heartbeat_relic%"));

        int next = Integer.parseInt(papi(null, "%heartbeat_next_beat_seconds%"));
        server.tick(40);
        // 40 ticks is 2 seconds, so the countdown drops by exactly 2.
        assertEquals(next - 2, Integer.parseInt(papi(null, "%heartbeat_next_beat_seconds%")));
        assertTrue(papi(null, "%heartbeat_next_beat%").matches(".*\\d.*"));

        String unknown = "%heartbeat_nonsense% %heartbeat_holder_nothing%";
        // Placeholders the expansion doesn't know, including an unknown relic id, are left as
        // typed.
        assertEquals(unknown, papi(null, unknown));

        server.getPluginManager().disablePlugin(plugin);
        // Once the plugin is disabled, its placeholders no longer resolve.
        assertEquals("%heartbeat_count_total%", papi(null, "%heartbeat_count_total%"));
    }

    private static String papi(StandInPlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
