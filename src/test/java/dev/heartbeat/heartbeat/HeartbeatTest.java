/*
 * Checks the timed heartbeat, its rising warning before each beat, how a listener can cancel a
 * beat or drop a target, masked bearers and map holders, and the hunter's compass and its recipe,
 * using a 5-second interval. A NORMAL-priority listener registered before each test first passes
 * every HeartbeatEvent to the replaceable shape consumer and then records it in beats. This lets a
 * test change a beat and then read what was fired. config() first writes a messages.yml that gives
 * each cue its own sound name, so cues() can tell the bearer, everyone and warning sounds apart.
 * The remaining helpers put a hunter's compass in hand and read its name and lodestone.
 */
package dev.heartbeat.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Material;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.heartbeat.PluginTestBase;
import dev.heartbeat.api.HeartbeatEvent;
import dev.heartbeat.api.HeartbeatTarget;
import standin.entity.StandInPlayer;
import standin.inventory.StandInCraftingInventory;
import standin.item.StandInItemMeta;
import standin.world.StandInWorldBorder;

/** The pulse, the warning before it and the hunter's compass, with a 5-second heartbeat. */
class HeartbeatTest extends PluginTestBase {

    /**
     * A concurrent list, so events recorded by the listener can be read while the server keeps
     * running.
     */
    private final List<HeartbeatEvent> beats = new CopyOnWriteArrayList<>();
    /**
     * A no-op by default; a test replaces it to cancel a beat or remove a target.
     */
    private Consumer<HeartbeatEvent> shape = event -> { };

    @Override
    protected String config() {
        // Each cue gets a sound of its own so the test can tell who heard which.
        write("messages.yml", """
                sounds.heartbeat-bearer.sound: "test:bearer"
                sounds.heartbeat-everyone.sound: "test:everyone"
                sounds.heartbeat-warning.sound: "test:warning"
                """);
        // A 2-second warning with repeats every 10 ticks that tighten to every 4 gives several
        // rising cues before each beat.
        return """
                heartbeat:
                  interval-seconds: 5
                  warning-seconds: 2
                  warning:
                    start-interval-ticks: 10
                    end-interval-ticks: 4
                  compass-recipe:
                    shape: ["GC"]
                    ingredients:
                      G: GOLD_INGOT
                      C: COMPASS
                """;
    }

    @BeforeEach
    void listen() {
        server.getPluginManager().registerEvent(HeartbeatEvent.class, new Listener() { }, EventPriority.NORMAL,
                (listener, event) -> {
                    // shape runs before the event is recorded, so beats holds the same object the
                    // consumer changed.
                    shape.accept((HeartbeatEvent) event);
                    beats.add((HeartbeatEvent) event);
                }, plugin, false);
    }

    @Test
    void beatsEveryIntervalAndEachPlayerHearsTheCueTheyChose() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer other = server.join("Other");
        StandInPlayer deaf = server.join("Deaf");
        console("hb give Bearer bloodstone");
        as(deaf, "/hb sound off");
        // The choice is kept with the player, so it holds after a rejoin.
        server.quit(deaf);
        // Rejoining proves the "off" choice is kept with the player.
        deaf = server.join("Deaf");
        clear(bearer, other, deaf);

        // 80 ticks is 4 seconds, short of the 5-second interval, so no beat has fired yet.
        server.tick(80);
        assertTrue(beats.isEmpty());
        // 25 more ticks make 105, or 5.25 seconds, past the first beat.
        server.tick(25);
        settle();
        assertEquals(1, beats.size());
        HeartbeatEvent beat = beats.getFirst();
        assertEquals(HeartbeatEvent.Cause.TIMER, beat.getCause());
        assertEquals(List.of("bloodstone"), beat.getTargets().stream().map(HeartbeatTarget::getRelicId).toList());
        assertEquals(bearer.getUniqueId(), beat.getTargets().getFirst().getBearer());
        // Each player hears only the cue that fits them: the bearer hears the bearer cue, others
        // hear the everyone cue, and a player with sound off hears nothing.
        assertEquals(List.of("test:bearer"), cues(bearer));
        assertEquals(List.of("test:everyone"), cues(other));
        assertEquals(List.of(), cues(deaf));

        // Another 100 ticks is one more 5-second interval, so exactly one more beat.
        server.tick(100);
        settle();
        assertEquals(2, beats.size());
    }

    @Test
    void aListenerMayCancelTheBeatOrDropATarget() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer hunter = server.join("Hunter");
        console("hb give Bearer bloodstone");
        holdCompass(hunter);
        clear(bearer, hunter);

        shape = event -> event.setCancelled(true);
        // A cancelled beat plays no cue, and the compass keeps its waiting text.
        assertTrue(console("hb beat").toLowerCase().contains("cancel"));
        assertEquals(List.of(), cues(bearer));
        assertTrue(name(hunter).contains("waiting"), name(hunter));

        // Dropping the only target still plays the beat, but the former target now hears the
        // everyone cue, and the compass says nothing was heard.
        shape = event -> event.removeTarget("bloodstone");
        console("hb beat");
        assertEquals(List.of("test:everyone"), cues(bearer));
        assertTrue(name(hunter).contains("no heartbeat heard"), name(hunter));
        assertTrue(beats.getLast().getTargets().isEmpty());
        assertEquals(HeartbeatEvent.Cause.COMMAND, beats.getLast().getCause());
        // The beat number is 1 because the cancelled beat before it was not counted.
        assertEquals(1, beats.getLast().getBeatNumber(), "a cancelled beat is not counted");
    }

    @Test
    void aMaskedBearerIsLeftOutOfEveryNthBeatAndTold() {
        StandInPlayer bearer = server.join("Bearer");
        console("hb give Bearer hollow_mask");
        // The map of a relic listed before the mask doesn't take the place of the mask's bar.
        StandInPlayer victim = server.join("Victim");
        console("hb give Victim bloodstone");
        // The masked bearer kills the victim, which gives the bearer bloodstone's map as well, so
        // each beat has two targets.
        victim.damage(100, DamageSource.builder(DamageType.PLAYER_ATTACK)
                .withCausingEntity(bearer).withDirectEntity(bearer).build());
        victim.respawn();
        settle();
        // Over three command beats, only the third leaves the mask out, so the count falls from 2
        // to 1. The bar warns of this before the beat and a message follows it.
        for (int beat = 1; beat <= 3; beat++) {
            // One second of ticks updates the bar before each beat is checked.
            server.tick(20);
            String bar = PlainTextComponentSerializer.plainText().serialize(bearer.bossBars().iterator().next().name());
            assertEquals(beat == 3, bar.startsWith("The mask hides you"), bar);
            bearer.clearReceived();
            console("hb beat");
            assertEquals(beat < 3 ? 2 : 1, beats.getLast().getTargets().size(), "beat " + beat);
            assertEquals(beat == 3, bearer.messages().contains("❤ Heartbeat » The heartbeat passes you by."), "beat " + beat);
        }
    }

    @Test
    void theMapHolderOfADarkRelicIsTrackedAndHiddenFromTheLocatorBar() throws IOException {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer killer = server.join("Killer");
        StandInPlayer hunter = server.join("Hunter");
        console("hb give Bearer bloodstone");
        holdCompass(hunter);
        // The killer takes the dead bearer's relic as a map, so the killer becomes a map holder.
        bearer.damage(100, DamageSource.builder(DamageType.PLAYER_ATTACK)
                .withCausingEntity(killer).withDirectEntity(killer).build());
        bearer.respawn();
        settle();
        assertEquals(1, plugin.relics().mapsHeldBy(killer.getUniqueId()).size());
        // The map holder's range drops to 0, while the former bearer's range returns to 60.
        assertEquals(0, killer.getAttribute(Attribute.WAYPOINT_TRANSMIT_RANGE).getValue());
        assertEquals(60, bearer.getAttribute(Attribute.WAYPOINT_TRANSMIT_RANGE).getValue(), "shown again");

        console("hb beat");
        HeartbeatTarget target = beats.getLast().getTargets().getFirst();
        assertEquals(killer.getUniqueId(), target.getBearer());
        // The beat targets the map holder and marks them as such, and the hunter's compass names
        // the map.
        assertTrue(target.isMapHolder());
        assertTrue(name(hunter).contains("map of Bloodstone"), name(hunter));

        // With map-holder tracking switched off, the same beat has no target at all.
        Files.writeString(root.resolve("plugins/Heartbeat/config.yml"), "transfer.map-holder-tracked: false\n",
                StandardOpenOption.APPEND);
        console("hb reload");
        console("hb beat");
        assertTrue(beats.getLast().getTargets().isEmpty());
    }

    @Test
    void bearersAreWarnedWithRisingPitchAndARedScreenEdge() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer single = server.join("Single");
        console("hb give Bearer bloodstone");
        console("hb give Single ember_gauntlet");
        as(single, "/hb sound single");
        clear(bearer, single);

        boolean edge = false;
        // Ticks one at a time and stops at the first beat, or after 100 ticks (5 seconds) if none
        // comes.
        for (int tick = 0; tick < 100 && beats.isEmpty(); tick++) {
            server.tick();
            // A per-player world border appears only during the warning phase.
            if (bearer.getWorldBorder() != null) {
                edge = true;
                // Standing deep inside the border's warning zone tints the screen edge red.
                StandInWorldBorder border = (StandInWorldBorder) bearer.getWorldBorder();
                // The bearer stands inside a border whose warning distance exceeds its size, which
                // puts them inside the warning zone.
                assertTrue(border.isInside(bearer.getLocation()) && border.getWarningDistance() > border.getSize());
            }
        }
        assertTrue(edge, "red edge shown");
        // Only the warning cues are kept here, and each must be higher in pitch than the one
        // before.
        List<Float> pitches = bearer.played().stream().filter(s -> s.name().asString().equals("test:warning"))
                .map(Sound::pitch).toList();
        assertTrue(pitches.size() >= 3, pitches.toString());
        for (int i = 1; i < pitches.size(); i++) {
            assertTrue(pitches.get(i) > pitches.get(i - 1), pitches.toString());
        }
        // A player on single mode gets the beat cue but no warning cues.
        assertFalse(single.sounds().contains("test:warning"), "only full hears the warning");
        settle();
        // After the beat, the player's border is removed again.
        assertNull(bearer.getWorldBorder());
    }

    @Test
    void theCompassPointsAtTheNearestBearerOrSaysWhyNot() {
        StandInPlayer bearer = server.join("Bearer");
        StandInPlayer hunter = server.join("Hunter");
        StandInPlayer player = server.join("Player");
        // Without heartbeat.hunter, a player holding a compass is told they can't hunt.
        player.setPermission("heartbeat.hunter", false);
        StandInPlayer far = server.join("Far");
        console("hb give Far ember_gauntlet");
        console("hb give Bearer bloodstone");
        holdCompass(hunter);
        holdCompass(player);
        // Far is 50 blocks from the hunter and Bearer is 30, so the nearer bloodstone bearer is
        // the one chosen.
        far.teleport(hunter.getLocation().add(0, 0, -50), PlayerTeleportEvent.TeleportCause.PLUGIN);
        Location at = hunter.getLocation().add(30, 0, 0);
        bearer.teleport(at, PlayerTeleportEvent.TeleportCause.PLUGIN);

        console("hb beat");
        assertTrue(name(hunter).endsWith("Bloodstone 30 blocks"), name(hunter));
        // The compass's lodestone is set to the target's exact location.
        assertEquals(at, ((StandInItemMeta.Compass) StandInItemMeta.of(item(hunter))).lodestone());
        assertTrue(name(player).contains("you can't hunt"), name(player));
        hunter.clearReceived();
        server.tick(20);
        // A second later, the action bar repeats the compass reading.
        assertTrue(hunter.actionBars().getLast().contains("Bloodstone 30 blocks"), hunter.actionBars().toString());

        // Once Far's relic is taken, the only bearer left is in the nether, so the compass reports
        // another dimension.
        console("hb take Far");
        bearer.teleport(server.getWorld("world_nether").getSpawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        console("hb beat");
        assertTrue(name(hunter).endsWith("Bloodstone in another dimension"), name(hunter));

        console("hb take Bearer");
        console("hb beat");
        assertTrue(name(hunter).contains("no heartbeat heard"), name(hunter));
    }

    @Test
    void onlyHuntersCraftTheCompassFromTheConfiguredRecipe() throws IOException {
        Recipe recipe = server.getRecipe(plugin.hunterCompass().recipeKey());
        // The configured shape "GC" maps G to gold ingot in the registered recipe.
        assertEquals(List.of(Material.GOLD_INGOT), ((RecipeChoice.MaterialChoice)
                ((org.bukkit.inventory.ShapedRecipe) recipe).getChoiceMap().get('G')).getChoices());
        StandInPlayer hunter = server.join("Hunter");
        // As a permissions plug-in would, the node is set before the join is handled.
        server.getPluginManager().registerEvent(PlayerJoinEvent.class, new Listener() { }, EventPriority.LOWEST,
                (listener, event) -> ((StandInPlayer) ((PlayerJoinEvent) event).getPlayer())
                        .setPermission("heartbeat.hunter", false), plugin, false);
        StandInPlayer player = server.join("Player");
        // The recipe is discovered on join only for a player with the hunter node.
        assertTrue(hunter.hasDiscoveredRecipe(plugin.hunterCompass().recipeKey()));
        assertFalse(player.hasDiscoveredRecipe(plugin.hunterCompass().recipeKey()));

        assertTrue(plugin.hunterCompass().is(prepare(hunter, recipe).getResult()));
        // The preview clears the result for a non-hunter, and a direct craft is cancelled with a
        // message.
        assertNull(prepare(player, recipe).getResult());
        CraftItemEvent craft = fire(new CraftItemEvent(recipe, player.getOpenInventory(),
                InventoryType.SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertTrue(craft.isCancelled());
        assertTrue(player.messages().getLast().contains("You can't craft the Hunter's Compass."));

        // Rows of different lengths are refused with a warning; the plug-in still starts.
        Path config = root.resolve("plugins/Heartbeat/config.yml");
        // The rows "GC" and "G" differ in length, so the recipe is refused at startup. The plugin
        // stays enabled with no recipe registered.
        Files.writeString(config, Files.readString(config).replace("[\"GC\"]", "[\"GC\", \"G\"]"));
        restart();
        assertTrue(plugin.isEnabled());
        assertNull(server.getRecipe(plugin.hunterCompass().recipeKey()));
    }

    /** Puts the recipe's result in the player's grid and fires the craft preview. */
    private StandInCraftingInventory prepare(StandInPlayer player, Recipe recipe) {
        // The player's open inventory is taken as the crafting grid.
        StandInCraftingInventory grid = (StandInCraftingInventory) player.getOpenInventory().getTopInventory();
        grid.setRecipe(recipe);
        // The compass is set as the result so that the preview handler decides whether to keep it
        // or clear it.
        grid.setResult(plugin.hunterCompass().create());
        fire(new PrepareItemCraftEvent(grid, player.getOpenInventory(), false));
        return grid;
    }

    private void holdCompass(StandInPlayer player) {
        player.getInventory().setItem(EquipmentSlot.HAND, plugin.hunterCompass().create());
    }

    private static ItemStack item(StandInPlayer player) {
        return player.getInventory().getItemInMainHand();
    }

    private static String name(StandInPlayer player) {
        // The compass's custom name, as plain text, carries the tracking reading.
        return PlainTextComponentSerializer.plainText().serialize(StandInItemMeta.of(item(player)).customName());
    }

    /** The beat cues heard, without the warning before the beat. */
    private static List<String> cues(StandInPlayer player) {
        // Removes warning cues so that only beat cues remain.
        return player.sounds().stream().filter(sound -> !sound.equals("test:warning")).toList();
    }

    private static void clear(StandInPlayer... players) {
        for (StandInPlayer player : players) {
            player.clearReceived();
        }
    }

    private void write(String file, String text) {
        try {
            // createDirectories makes the data folder if it is missing and does nothing if it
            // exists.
            Path data = Files.createDirectories(root.resolve("plugins/Heartbeat"));
            Files.writeString(data.resolve(file), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
