/*
 * Issues the player subcommands either as a joined player through as(...) or at the console. It
 * then checks the replies, the relics menu and how it handles clicks, the sidebar, sound and trust
 * choices kept across a rejoin or restart, and tab suggestions. config() sets bounty
 * levels-per-hour to 3600, which is one level a second, so a bounty level appears within a few
 * ticked seconds. lore flattens an icon's lore to plain text so checks can match words anywhere in
 * it.
 */
package dev.heartbeat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import standin.entity.StandInPlayer;
import standin.item.StandInItemMeta;

/** The /hb commands every player has: relics, info, sidebar, sound, trust, and the suggestions. */
class PlayerCommandsTest extends PluginTestBase {

    @Override
    protected String config() {
        // 3600 levels an hour is one a second, so a bounty builds quickly enough to show in info.
        return "bounty:\n  levels-per-hour: 3600\n";
    }

    /**
     * Each lore Component is serialised to plain text and joined with newlines, so contains()
     * checks can match text on any lore line.
     */
    private static String lore(ItemStack icon) {
        List<String> lines = StandInItemMeta.of(icon).lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList();
        return String.join("\n", lines);
    }

    @Test
    void relicsMenuShowsEachRelicAndYieldsNothing() {
        server.join("Bearer1");
        console("hb give Bearer1 bloodstone");
        StandInPlayer viewer = server.join("Viewer");
        as(viewer, "hb relics");

        InventoryView view = viewer.getOpenInventory();
        Inventory menu = view.getTopInventory();
        // Empty menu slots are null and are dropped, leaving one icon per relic: 12.
        List<ItemStack> icons = Arrays.stream(menu.getContents()).filter(Objects::nonNull).toList();
        assertEquals(12, icons.size());
        // Finds the icon that names the bearer. orElseThrow fails the test if there is none.
        String borne = lore(icons.stream().filter(i -> lore(i).contains("Bearer1")).findFirst().orElseThrow());
        assertTrue(borne.contains("State: borne"), borne);
        // The other 11 icons must all read dormant, since only bloodstone was given.
        assertEquals(11, icons.stream().filter(i -> lore(i).contains("State: dormant")).count());

        InventoryClickEvent click = fire(new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, 0,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertTrue(click.isCancelled());
        // A drag with no cursor items and no slots is still cancelled.
        InventoryDragEvent drag = fire(new InventoryDragEvent(view, null, null, false, new HashMap<>()));
        assertTrue(drag.isCancelled());

        // The menu needs a player to open it, so the console is refused.
        assertTrue(console("hb relics").contains("Only players can do that."));
    }

    @Test
    void infoShowsStateBountyAndAbilitiesAndRefusesUnknownIds() {
        // Every registered id must show all three ability lines with no unresolved message key.
        // All are dormant because nothing has been given yet.
        for (String id : plugin.registry().ids()) {
            String lines = console("hb info " + id);
            assertFalse(lines.contains("Missing message"), lines);
            assertTrue(lines.contains("Passive:") && lines.contains("Active:") && lines.contains("Weakness:"), lines);
            assertTrue(lines.contains("State: dormant"), lines);
        }
        server.join("Bearer1");
        console("hb give Bearer1 bloodstone");
        // 60 ticks is 3 seconds, which at one level a second gives the bearer a bounty to show.
        server.tick(60);
        String info = console("hb info bloodstone");
        assertTrue(info.contains("State: borne by Bearer1"), info);
        assertTrue(info.contains("Bounty level"), info);

        // The refusal echoes the id exactly as it was typed.
        assertTrue(console("hb info NoSuchRelic").contains("There is no relic called NoSuchRelic."));
    }

    @Test
    void sidebarAndSoundChoicesAreKeptAcrossRejoin() {
        StandInPlayer player = server.join("Player1");
        // Without a sidebar-default setting, the first toggle hides the sidebar, so it starts out
        // shown.
        assertTrue(as(player, "hb sidebar").contains("Sidebar hidden."));
        assertTrue(as(player, "hb sound single").contains("Your heartbeat sound is now single."));
        // An unknown mode is refused, and the earlier choice of single is kept, as shown after the
        // rejoin.
        assertTrue(as(player, "hb sound loud").contains("Unknown sound mode loud."));

        server.quit(player);
        server.join("Player1");
        // Preferences are kept per UUID, so they can be read through the player object from before
        // the rejoin.
        assertFalse(plugin.prefs().sidebar(player.getUniqueId()));
        assertTrue(as(player, "hb sound").contains("Your heartbeat sound: single."));
        assertTrue(as(player, "hb sidebar").contains("Sidebar shown."));
        // The sidebar belongs to a player, so the console is refused here too.
        assertTrue(console("hb sidebar").contains("Only players can do that."));
    }

    @Test
    void trustListIsKeptAcrossRestart() {
        StandInPlayer owner = server.join("Bearer1");
        server.join("Friend");
        assertTrue(as(owner, "hb trust").contains("You trust nobody yet."));
        // "bearer1" in lower case still matches the caller, so names compare without regard to
        // case.
        assertTrue(as(owner, "hb trust bearer1").contains("You can't trust yourself."));
        assertTrue(as(owner, "hb trust Stranger").contains("No player called Stranger is known here."));
        assertTrue(as(owner, "hb trust Friend").contains("You now trust Friend."));
        // Trusting the same player twice adds no second entry and answers differently.
        assertTrue(as(owner, "hb trust Friend").contains("You already trust Friend."));

        restart();
        // After a restart the player object must be taken from a fresh join.
        owner = server.join("Bearer1");
        assertTrue(as(owner, "hb trust").contains("You trust: Friend"));
        // Untrust is suggested only from names already trusted, and the lower-case prefix "f"
        // still matches Friend.
        assertEquals(List.of("Friend"), server.commands().suggest(owner, "hb untrust f"));
        // The reply echoes the name as typed, lower case, not as stored.
        assertTrue(as(owner, "hb untrust friend").contains("You no longer trust friend."));
        assertTrue(as(owner, "hb untrust friend").contains("You don't trust friend."));
        assertTrue(as(owner, "hb trust").contains("You trust nobody yet."));
    }

    @Test
    void suggestionsOfferRelicsPlayersAndAll() {
        StandInPlayer player = server.join("Bearer1");
        server.join("Friend");
        assertEquals(List.of("bloodstone"), server.commands().suggest(player, "hb info bl"));
        // An empty prefix lists all 12 relic ids.
        assertEquals(12, server.commands().suggest(player, "hb info ").size());
        // Reset accepts "all" as a target and spawn does not, so only reset suggests it.
        assertTrue(server.commands().suggest(server.console(), "hb reset ").contains("all"));
        assertFalse(server.commands().suggest(server.console(), "hb spawn ").contains("all"));
        assertEquals(List.of("Friend"), server.commands().suggest(server.console(), "hb take f"));
        // Give suggests the online players' names.
        assertTrue(server.commands().suggest(server.console(), "hb give ").containsAll(List.of("Bearer1", "Friend")));
        assertEquals(List.of("Friend"), server.commands().suggest(player, "hb trust F"));
        // A player without admin nodes is offered no admin subcommands.
        assertEquals(List.of(), server.commands().suggest(player, "hb gi"));
    }
}
