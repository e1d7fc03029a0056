/*
 * Drives the admin /hb subcommands through the console and checks each reply together with what it
 * changed: relic state, inventory contents, relic items on the ground and the audit rows. relicsIn
 * and groundRelics count relics by asking plugin.relicItems() to recognise each inventory stack or
 * dropped Item entity. edit rewrites one data-folder file in place and runs /hb reload, so a test
 * can change a single setting mid-run. Steps within a test depend on their order: a relic must be
 * given before it can be taken, and must be dormant before a bare spawn is allowed.
 */
package dev.heartbeat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.api.HeartbeatEvent;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.storage.AuditAction;
import standin.entity.StandInPlayer;

/** The admin /hb commands, run at the console as an admin types them. */
class AdminCommandsTest extends PluginTestBase {

    /**
     * Every data file lives under plugins/Heartbeat inside the server root provided by
     * PluginTestBase.
     */
    private Path dataFile(String name) {
        return root.resolve("plugins/Heartbeat/" + name);
    }

    /** Replaces text in a data-folder file and runs /hb reload; returns the reload answer. */
    private String edit(String file, String from, String to) throws IOException {
        // String.replace swaps every literal occurrence. If the text is absent, the file is
        // written back unchanged but the reload still runs, so a wrong search string makes the
        // edit do nothing without any error.
        Files.writeString(dataFile(file), Files.readString(dataFile(file)).replace(from, to));
        return console("hb reload");
    }

    /**
     * Counts only the stacks that the relic reader accepts, so ordinary items in the inventory are
     * never counted.
     */
    private long relicsIn(StandInPlayer player) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(stack -> plugin.relicItems().read(stack).isPresent()).count();
    }

    /**
     * Scans every entity in the default world and keeps only dropped Items that carry a relic.
     */
    private List<Item> groundRelics() {
        return server.defaultWorld().getEntities().stream()
                .filter(e -> e instanceof Item item && plugin.relicItems().read(item).isPresent())
                .map(Item.class::cast).toList();
    }

    @Test
    void giveTakeSpawnResetMoveTheRelicWithAuditRows() {
        StandInPlayer bearer = server.join("Bearer1");
        String gave = console("hb give Bearer1 bloodstone");
        assertTrue(gave.contains("Gave Bloodstone to Bearer1."), gave);
        assertTrue(bearer.messages().contains("❤ Heartbeat » You received Bloodstone."), bearer.messages().toString());
        assertEquals(1, relicsIn(bearer));
        // A successful give leaves the record BORNE as soon as the command returns.
        assertEquals(RelicState.BORNE, plugin.relics().record("bloodstone").state());

        // Taken while the bearer is offline: the relic is dormant at once, the copy goes on rejoin.
        server.quit(bearer);
        // Take works from the stored record while the bearer is offline. The record turns dormant
        // at once, and the item copy still in that inventory is removed later.
        assertTrue(console("hb take Bearer1").contains("Took Bloodstone from Bearer1."));
        assertEquals(RelicState.DORMANT, plugin.relics().record("bloodstone").state());
        // A second take finds no relic recorded for Bearer1, so the same command gives a different
        // answer.
        assertTrue(console("hb take Bearer1").contains("Bearer1 holds no relic."));
        assertTrue(console("hb take Nobody").contains("No player called Nobody is known here."));
        server.join("Bearer1");
        // The copy is removed after the rejoin; its removal shows up in the audit as COPY_DELETED.
        settle();
        assertEquals(0, relicsIn(bearer));

        // Spawn with coordinates puts the relic on the ground at that block in the default world.
        // This makes it UNCLAIMED and creates exactly one Item entity.
        String spawned = console("hb spawn bloodstone 10 70 20");
        assertTrue(spawned.contains("Bloodstone now lies at 10, 70, 20 in world."), spawned);
        assertEquals(RelicState.UNCLAIMED, plugin.relics().record("bloodstone").state());
        assertEquals(1, groundRelics().size());
        // Only a dormant relic can be spawned, so a second spawn of the now-unclaimed relic is
        // refused.
        assertTrue(console("hb spawn bloodstone").contains("is unclaimed, not dormant"));

        // Resetting by id also removes the relic item lying on the ground.
        assertTrue(console("hb reset bloodstone").contains("Reset 1 relic(s) to dormant."));
        assertEquals(RelicState.DORMANT, plugin.relics().record("bloodstone").state());
        assertEquals(List.of(), groundRelics());
        // Audit rows come newest first: give, take, copy deleted on rejoin, spawn, reset, read
        // from the bottom up.
        assertEquals(List.of(AuditAction.RESET, AuditAction.SPAWN, AuditAction.COPY_DELETED, AuditAction.TAKE, AuditAction.GIVE),
                audit("bloodstone"));

        console("hb give Bearer1 void_key");
        // A reset with no id counts all 12 relics, not just the ones it changed. Here only
        // void_key was not dormant, yet the reply still says 12.
        assertTrue(console("hb reset").contains("Reset 12 relic(s) to dormant."));
        assertEquals(AuditAction.RESET, audit("void_key").getFirst());
        assertEquals(0, relicsIn(bearer));
        assertTrue(console("hb give Bearer1 nothing").contains("There is no relic called nothing."));
    }

    @Test
    void giveRefusesAHolderAFullHandAndAFullInventoryWritingNothing() {
        server.join("Bearer1");
        StandInPlayer full = server.join("Full");
        // Fills every slot from 0 to getSize() - 1, so there is no free slot for a relic.
        for (int slot = 0; slot < full.getInventory().getSize(); slot++) {
            full.getInventory().setItem(slot, ItemStack.of(Material.DIRT));
        }
        console("hb give Bearer1 bloodstone");
        // There are three separate refusals: the same relic given twice, a second relic for a
        // player who already bears one, and a full inventory.
        assertTrue(console("hb give Bearer1 bloodstone").contains("Bearer1 already holds Bloodstone."));
        assertTrue(console("hb give Bearer1 void_key").contains("Bearer1 can't carry another relic."));
        assertTrue(console("hb give Full void_key").contains("Full's inventory is full."));
        // Refused gives write no audit rows; bloodstone keeps only its first GIVE.
        assertEquals(List.of(), audit("void_key"));
        assertEquals(List.of(AuditAction.GIVE), audit("bloodstone"));
    }

    @Test
    void aGivenRelicIsStillBorneAfterARestart() {
        server.join("Bearer1");
        console("hb give Bearer1 bloodstone");
        restart();
        // The info line is read after a restart, so the bearer must come back from storage.
        String info = console("hb info bloodstone");
        assertTrue(info.contains("State: borne by Bearer1"), info);
    }

    @Test
    void historyPagesNewestFirst() throws IOException {
        // Inserts history-page-size: 2 directly under the existing display: key. Three rows (give,
        // take, spawn) then split into page 1 with spawn and take, page 2 with give, and page 3
        // empty.
        edit("config.yml", "display:\n", "display:\n  history-page-size: 2\n");
        server.join("Bearer1");
        console("hb give Bearer1 bloodstone");
        console("hb take Bearer1");
        console("hb spawn bloodstone");

        String first = console("hb history bloodstone");
        assertTrue(first.startsWith("❤ Heartbeat » History of Bloodstone, page 1:"), first);
        // Newest first: the spawn row must come before the take row in the page text.
        assertTrue(first.indexOf(" spawn by CONSOLE") < first.indexOf(" take by CONSOLE"), first);
        assertFalse(first.contains(" give "), first);
        String second = console("hb history bloodstone 2");
        assertTrue(second.contains(" give by CONSOLE · Bearer1"), second);
        // Page 2 is a header line plus the single give row.
        assertEquals(2, second.lines().count());
        assertTrue(console("hb history bloodstone 3").contains("Nothing here."));
    }

    @Test
    void beatAnswersSentCancelledAndDisabled() throws IOException {
        server.join("Bearer1");
        console("hb give Bearer1 bloodstone");
        // The count is the number of relics the beat tracked, which is the one borne bloodstone.
        assertTrue(console("hb beat").contains("Heartbeat sent. 1 tracked."));

        Listener canceller = new Listener() { };
        // The last argument false means the executor also runs for events that are already
        // cancelled. Here it cancels every heartbeat.
        server.getPluginManager().registerEvent(HeartbeatEvent.class, canceller, EventPriority.NORMAL,
                (listener, event) -> ((HeartbeatEvent) event).setCancelled(true), plugin, false);
        assertTrue(console("hb beat").contains("Another plug-in cancelled the heartbeat."));

        // This depends on config.yml holding a "metrics: false" line. The heartbeat block is
        // inserted right after it.
        edit("config.yml", "metrics: false\n", "metrics: false\nheartbeat:\n  enabled: false\n");
        assertTrue(console("hb beat").contains("The heartbeat is switched off."));
    }

    @Test
    void reloadTakesChangedFilesAndKeyMissingFromThemFallBackToTheBundled() throws IOException {
        List<HeartbeatEvent.Cause> beats = new ArrayList<>();
        // A MONITOR listener only records the cause of each beat, so it sees every beat that was
        // fired.
        server.getPluginManager().registerEvent(HeartbeatEvent.class, new Listener() { }, EventPriority.MONITOR,
                (listener, event) -> beats.add(((HeartbeatEvent) event).getCause()), plugin, false);
        // A messages.yml holding one changed text and nothing else.
        Files.writeString(dataFile("messages.yml"), "command:\n  beat:\n    sent: \"Beat away: <count>.\"\n");
        // The interval drops to 5 seconds in the same reload that picks up the new messages.yml.
        String reloaded = edit("config.yml", "metrics: false\n", "metrics: false\nheartbeat:\n  interval-seconds: 5\n");

        assertEquals("❤ Heartbeat » Heartbeat reloaded.", reloaded);
        // <count> becomes 0 because no relic is borne, so the beat tracks nothing.
        assertEquals("Beat away: 0.", console("hb beat"));
        String info = console("hb info storm_crown");
        // Keys missing from the short messages.yml still resolve from the bundled texts, so no
        // "Missing message" text appears.
        assertFalse(info.contains("Missing message"), info);
        assertTrue(info.contains("Passive:"), info);

        // Drops the COMMAND beat from /hb beat, so only timer beats are counted.
        beats.clear();
        // 101 ticks at 20 a second is just over 5 seconds, which is enough for exactly one TIMER
        // beat at the new interval.
        server.tick(5 * 20 + 1);
        assertEquals(List.of(HeartbeatEvent.Cause.TIMER), beats);
    }
}
