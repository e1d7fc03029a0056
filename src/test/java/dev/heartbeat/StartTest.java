/*
 * Boots the plug-in for each test and checks that it enables, registers its relics, writes its
 * files, and trims /hb help to what the sender may run.
 */
package dev.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer;

/** The plug-in enabled in the stand-in server as the launcher starts it. */
class StartTest extends PluginTestBase {

    @Test
    void enablesAndWritesItsFiles() {
        assertTrue(plugin.isEnabled());
        // An exact count, so adding or removing a registered relic fails this check.
        assertEquals(12, plugin.registry().ids().size());
        // The test base writes config.yml itself; messages.yml and relics.yml come from the jar
        // copies, and heartbeat.db must exist once the plug-in is enabled.
        for (String file : new String[] {"config.yml", "messages.yml", "relics.yml", "heartbeat.db"}) {
            assertTrue(root.resolve("plugins/Heartbeat/" + file).toFile().isFile(), file);
        }
    }

    @Test
    void helpShowsWhatTheSenderMayUse() {
        String admin = console("hb");
        assertTrue(admin.contains("/hb give"), admin);
        assertTrue(admin.contains("/hb reload"), admin);

        StandInPlayer player = server.join("Player1");
        String help = as(player, "/hb");
        assertTrue(help.contains("/hb relics"), help);
        assertTrue(help.contains("/hb info"), help);
        assertFalse(help.contains("/hb give"), help);
        assertFalse(help.contains("/hb reload"), help);
    }
}
