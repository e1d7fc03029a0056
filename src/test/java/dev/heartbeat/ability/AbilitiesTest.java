/*
 * Puts each relic in a player's hands in a running server and checks the result. A test fires
 * damage, interact, jump or flight events, or advances ticks, then checks health, velocity, potion
 * effects, blocks and action-bar text against each relic's numbers. Timed effects are checked by
 * ticking past them at 20 ticks per second, then calling settle so scheduled and async follow-up
 * work lands before the assertions. Two tests edit relics.yml on disk and run hb reload, so they
 * depend on the bundled file's exact text.
 */
package dev.heartbeat.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.data.Ageable;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.entity.StandInLiving;
import standin.entity.StandInPlayer;

/** Each relic's ability used by its bearer with a right-click, and its passive while carried. */
class AbilitiesTest extends AbilityTestBase {

    @Test
    void bloodstoneDrinksFromHitsAndBlocksOtherHealing() {
        StandInPlayer bearer = bearer("Bearer", "bloodstone");
        // Health starts below full so the life drawn from hits can show: 10 plus 15 percent of a
        // 4-damage hit gives 10.6.
        bearer.setHealth(10);
        StandInLiving zombie = world().spawnMob(at(2, 0), EntityType.ZOMBIE);

        zombie.damage(4, hitBy(DamageType.PLAYER_ATTACK, bearer));
        assertEquals(10.6, bearer.getHealth(), 1e-9, "15 percent of 4 while carried");
        // Ordinary regeneration must come back cancelled while the relic is carried.
        EntityRegainHealthEvent regen = fire(new EntityRegainHealthEvent(bearer, 2,
                EntityRegainHealthEvent.RegainReason.REGEN));
        assertTrue(regen.isCancelled());

        use(bearer);
        assertTrue(bar(bearer).contains("thirsts for 10 seconds"), bar(bearer));
        // While active the share rises: 10.6 plus 50 percent of 4 gives 12.6.
        zombie.damage(4, hitBy(DamageType.PLAYER_ATTACK, bearer));
        assertEquals(12.6, bearer.getHealth(), 1e-9, "50 percent of 4 while active");
        // 200 ticks are the 10 seconds the bar announced; settle then lets the end message arrive.
        server.tick(200);
        settle();
        assertTrue(bar(bearer).contains("is sated"), bar(bearer));
    }

    @Test
    void emberGauntletIgnitesHitsAndShrugsOffFire() {
        StandInPlayer bearer = bearer("Bearer", "ember_gauntlet");
        StandInLiving zombie = world().spawnMob(at(2, 0), EntityType.ZOMBIE);

        use(bearer);
        assertTrue(bar(bearer).contains("burns: 5 hits"), bar(bearer));
        zombie.damage(2, hitBy(DamageType.PLAYER_ATTACK, bearer));
        // 100 fire ticks are five seconds of burning, and this hit spends one of the five charged
        // hits.
        assertEquals(100, zombie.getFireTicks());
        assertTrue(bar(bearer).contains("4 burning hits left"), bar(bearer));

        // Fire damage to the bearer is cancelled outright and the burning is put out, so health
        // stays at 20 and fire ticks drop to 0.
        bearer.setFireTicks(80);
        bearer.damage(1, hitBy(DamageType.ON_FIRE, null));
        assertEquals(20, bearer.getHealth());
        assertEquals(0, bearer.getFireTicks());

        // Water is placed at the bearer's block without a physics update; the next carry pass must
        // notice it and end the effect with a message.
        world().getBlockAt(bearer.getLocation()).setType(Material.WATER, false);
        carry();
        assertTrue(String.join("\n", bearer.messages()).contains("was doused by water"), bearer.messages().toString());
    }

    @Test
    void galeBootsDashAndDoubleJumpAndSoftenFalls() {
        StandInPlayer bearer = bearer("Bearer", "gale_boots");

        use(bearer);
        // The dash lifts by 0.4, and since the bearer faces south here all horizontal push lies on
        // Z, with X left at zero.
        Vector dash = bearer.getVelocity();
        assertEquals(0.4, dash.getY(), 1e-9);
        assertTrue(dash.getZ() > 0.5 && Math.abs(dash.getX()) < 1e-9, "forward, facing south: " + dash);
        assertTrue(bar(bearer).contains("whoosh"), bar(bearer));

        // Raised three blocks so the bearer is airborne; the jump arms flight, and the flight
        // toggle is then cancelled and turned into a 0.8 upward push that disarms it.
        move(bearer, at(0.5, 0.5).add(0, 3, 0));
        server.getPluginManager().callEvent(new PlayerJumpEvent(bearer, bearer.getLocation(), bearer.getLocation()));
        assertTrue(bearer.getAllowFlight(), "a jump arms the double jump");
        PlayerToggleFlightEvent toggle = new PlayerToggleFlightEvent(bearer, true);
        server.getPluginManager().callEvent(toggle);
        assertTrue(toggle.isCancelled());
        assertEquals(0.8, bearer.getVelocity().getY(), 1e-9);
        assertFalse(bearer.getAllowFlight());

        // A 6-point fall is halved: 20 minus 3 gives 17.
        bearer.damage(6, hitBy(DamageType.FALL, null));
        assertEquals(17, bearer.getHealth(), 1e-9, "half the fall damage");
    }

    @Test
    void hollowMaskHidesTheBearerWhoCannotAct() {
        StandInPlayer bearer = bearer("Bearer", "hollow_mask");
        StandInPlayer viewer = server.join("Viewer");
        StandInLiving zombie = world().spawnMob(at(2, 0), EntityType.ZOMBIE);

        use(bearer);
        assertNotNull(bearer.getPotionEffect(PotionEffectType.INVISIBILITY));
        // The viewer's recorded equipment for the bearer must show an empty main hand while
        // hidden.
        assertTrue(viewer.sentEquipment().get(bearer.getUniqueId()).get(EquipmentSlot.HAND).isEmpty(),
                "viewers see empty hands");
        assertTrue(bar(bearer).contains("hidden for 15 seconds"), bar(bearer));

        // A second use while hidden is refused, and the bearer's hits deal nothing, so the zombie
        // stays at 20.
        use(bearer);
        assertTrue(String.join("\n", bearer.messages()).contains("can't do that while"), bearer.messages().toString());
        zombie.damage(4, hitBy(DamageType.PLAYER_ATTACK, bearer));
        assertEquals(20, zombie.getHealth());

        // 300 ticks cover the 15 hidden seconds; afterwards the effect is gone and the viewer sees
        // the held item again.
        server.tick(300);
        settle();
        assertNull(bearer.getPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(bar(bearer).contains("visible again"), bar(bearer));
        assertFalse(viewer.sentEquipment().get(bearer.getUniqueId()).get(EquipmentSlot.HAND).isEmpty());
    }

    @Test
    void hourglassSpeedsTheBearerAndRewinds() {
        StandInPlayer bearer = bearer("Bearer", "hourglass");
        double base = bearer.getAttribute(Attribute.MOVEMENT_SPEED).getValue();
        // The rewind later brings the bearer back here; carrying also raises movement speed 15
        // percent above the base read before.
        move(bearer, at(5.5, 5.5));
        carry();
        assertEquals(base * 1.15, bearer.getAttribute(Attribute.MOVEMENT_SPEED).getValue(), 1e-9);

        move(bearer, at(30.5, 30.5));
        // Hurt to 6 at a far spot, the bearer is rewound to 5.5, 5.5 and to full health of 20.
        bearer.setHealth(6);
        carry();
        use(bearer);
        assertEquals(5.5, bearer.getLocation().getX());
        assertEquals(5.5, bearer.getLocation().getZ());
        assertEquals(20, bearer.getHealth());
        assertTrue(bar(bearer).contains("turned back 5 seconds"), bar(bearer));
    }

    @Test
    void ironAegisSlowsGrantsResistanceAndTakesTheFirstBlow() {
        StandInPlayer bearer = bearer("Bearer", "iron_aegis");
        StandInLiving zombie = world().spawnMob(at(2, 0), EntityType.ZOMBIE);
        // Carrying alone gives Slowness at amplifier 0, level I; using adds Resistance at
        // amplifier 1, level II.
        carry();
        assertEquals(0, bearer.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());

        use(bearer);
        assertEquals(1, bearer.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        assertTrue(bar(bearer).contains("resistance for 8 seconds"), bar(bearer));

        // The first mob blow after use is absorbed whole; the second lands in full, and 20 minus 3
        // gives 17.
        bearer.damage(3, hitBy(DamageType.MOB_ATTACK, zombie));
        assertEquals(20, bearer.getHealth());
        assertTrue(bar(bearer).contains("took the blow"), bar(bearer));
        bearer.damage(3, hitBy(DamageType.MOB_ATTACK, zombie));
        assertEquals(17, bearer.getHealth(), "the fight is on now");
    }

    @Test
    void mirrorShardHidesTheNameAndCastsDecoys() {
        StandInPlayer bearer = bearer("Bearer", "mirror_shard");
        carry();
        // The bearer is added to a team named after the relic id whose name tags are never shown.
        Team team = server.getScoreboardManager().getMainScoreboard().getTeam("hb_mirror_shard");
        assertTrue(team.hasEntry("Bearer"));
        assertEquals(Team.OptionStatus.NEVER, team.getOption(Team.Option.NAME_TAG_VISIBILITY));

        use(bearer);
        // Decoys are found as Mannequin entities in the world, and exactly three must appear.
        List<Mannequin> decoys = world().getEntities().stream()
                .filter(Mannequin.class::isInstance).map(Mannequin.class::cast).toList();
        assertEquals(3, decoys.size());
        assertTrue(bar(bearer).contains("3 reflections"), bar(bearer));

        // A hit from another player bursts that decoy at once; after 200 ticks, ten seconds, none
        // of the three remain valid.
        decoys.getFirst().damage(2, hitBy(DamageType.PLAYER_ATTACK, server.join("Hunter")));
        assertFalse(decoys.getFirst().isValid(), "a hit decoy bursts");
        server.tick(200);
        settle();
        assertTrue(decoys.stream().noneMatch(Mannequin::isValid), "the rest vanish in time");
    }

    @Test
    void stormCrownStrikesTheTargetAndSparesItsBearer() {
        StandInPlayer bearer = bearer("Bearer", "storm_crown");
        StandInPlayer target = server.join("Target");
        move(target, at(0.5, 8.5));

        // The click is fired by hand, and only one tick runs before the bolt check, because the
        // lightning entity is checked while it still exists and before settle runs more ticks.
        server.getPluginManager().callEvent(new PlayerInteractEvent(bearer, Action.RIGHT_CLICK_AIR,
                bearer.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
        server.tick();
        assertTrue(world().getEntities().stream().anyMatch(LightningStrike.class::isInstance), "a bolt, briefly");
        settle();
        // Four hearts are 8 health points, so the target drops from 20 to 12.
        assertEquals(12, target.getHealth(), 1e-9, "4 hearts");
        assertNotNull(target.getPotionEffect(PotionEffectType.WEAKNESS));
        assertTrue(String.join("\n", target.messages()).contains("struck you"), target.messages().toString());
        assertTrue(bar(bearer).contains("struck Target"), bar(bearer));

        // Lightning damage to the bearer is cancelled, leaving health at 20.
        bearer.damage(5, hitBy(DamageType.LIGHTNING_BOLT, null));
        assertEquals(20, bearer.getHealth());
    }

    @Test
    void tideHeartBreathesWaterAndPullsPlayersIn() {
        StandInPlayer bearer = bearer("Bearer", "tide_heart");
        StandInPlayer near = server.join("Near");
        // Placed 4 blocks along +X from the bearer, so a pull toward the bearer has a negative X
        // and a fixed 0.35 lift.
        move(near, at(4.5, 0.5));
        carry();
        assertNotNull(bearer.getPotionEffect(PotionEffectType.WATER_BREATHING));
        assertNotNull(bearer.getPotionEffect(PotionEffectType.DOLPHINS_GRACE));

        use(bearer);
        Vector pull = near.getVelocity();
        assertTrue(pull.getX() < 0 && pull.getY() == 0.35, "toward the bearer: " + pull);
        assertNotNull(near.getPotionEffect(PotionEffectType.MINING_FATIGUE));
        assertTrue(String.join("\n", near.messages()).contains("drags you in"), near.messages().toString());
        assertTrue(bar(bearer).contains("pulled 1 player"), bar(bearer));
    }

    @Test
    void verdantSeedGrowsCropsAndRaisesAWall() {
        StandInPlayer bearer = bearer("Bearer", "verdant_seed");
        // A 13 by 13 field of newly placed wheat at age 0 surrounds the bearer, with the bearer's
        // own block left out.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                if (x != 0 || z != 0) {
                    world().getBlockAt(x, 64, z).setType(Material.WHEAT, false);
                }
            }
        }
        // Several carry passes run, and the check below asks only that at least one crop has aged,
        // not for a count.
        for (int i = 0; i < 5; i++) {
            carry();
        }
        int grown = 0;
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                if ((x != 0 || z != 0) && ((Ageable) world().getBlockAt(x, 64, z).getBlockData()).getAge() > 0) {
                    grown++;
                }
            }
        }
        assertTrue(grown > 0, "crops grow around the bearer");

        // Moved to open ground at block 100, 100 so the wall can be checked by coordinates: x 98
        // to 102, y 64 to 66 at z 102.
        move(bearer, at(100.5, 100.5));
        use(bearer);
        // Facing south, two blocks out: five wide, three high, vines draped in front of the top row.
        assertEquals(Material.OAK_LEAVES, world().getBlockAt(98, 64, 102).getType());
        assertEquals(Material.OAK_LEAVES, world().getBlockAt(102, 66, 102).getType());
        assertEquals(Material.VINE, world().getBlockAt(100, 66, 103).getType());
        assertTrue(bar(bearer).contains("the wall grows"), bar(bearer));
        // After 300 ticks, 15 seconds, both the wall blocks and the vines are gone.
        server.tick(300);
        settle();
        assertEquals(Material.AIR, world().getBlockAt(100, 65, 102).getType());
        assertEquals(Material.AIR, world().getBlockAt(100, 66, 103).getType());
    }

    @Test
    void verdantSeedRaisesAWallOfAMultiFacingBlock() throws Exception {
        // Swaps the wall block for one with several facings and reloads; if the bundled text isn't
        // matched exactly, the wall stays oak leaves and the test fails.
        Path relics = root.resolve("plugins/Heartbeat/relics.yml");
        Files.writeString(relics, Files.readString(relics).replace("wall-material: OAK_LEAVES",
                "wall-material: BROWN_MUSHROOM_BLOCK"));
        console("hb reload");
        StandInPlayer bearer = bearer("Bearer", "verdant_seed");
        move(bearer, at(100.5, 100.5));
        use(bearer);
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, world().getBlockAt(98, 64, 102).getType());
        assertEquals(Material.VINE, world().getBlockAt(100, 66, 103).getType());
    }

    @Test
    void voidKeyStepsThroughTheVoidAndIgnoresPearls() {
        StandInPlayer bearer = bearer("Bearer", "void_key");

        use(bearer);
        // From z 0.5 facing south, the step lands twelve blocks on at 12.5 and leaves food at 16.
        assertEquals(12.5, bearer.getLocation().getZ(), 1e-9, "twelve blocks ahead");
        assertEquals(16, bearer.getFoodLevel());
        assertTrue(bar(bearer).contains("through the void"), bar(bearer));

        // Ender pearl damage to the bearer is cancelled, so health stays at 20.
        bearer.damage(5, hitBy(DamageType.ENDER_PEARL, null));
        assertEquals(20, bearer.getHealth());
    }

    @Test
    void wardensBellRevealsAndHearsOtherBearers() throws Exception {
        StandInPlayer bearer = bearer("Bearer", "wardens_bell");
        // A second bearer 10 blocks away is the one the bell hears and reveals.
        StandInPlayer other = bearer("Other", "bloodstone");
        move(other, at(10.5, 0.5));
        // This first beat runs with the bundled hear-sound, before the file is edited.
        console("hb beat");
        // A sound of its own shows the bell's playback apart from the bearer's own beat; the
        // reload shows new numbers take effect.
        Path relics = root.resolve("plugins/Heartbeat/relics.yml");
        Files.writeString(relics, Files.readString(relics).replace("hear-sound: entity.warden.heartbeat",
                "hear-sound: block.note_block.bell"));
        console("hb reload");

        console("hb beat");
        assertTrue(bearer.sounds().contains("minecraft:block.note_block.bell"), bearer.sounds().toString());

        use(bearer);
        // Both the revealed bearer and the bell's own bearer must be glowing.
        assertNotNull(other.getPotionEffect(PotionEffectType.GLOWING));
        assertNotNull(bearer.getPotionEffect(PotionEffectType.GLOWING));
        assertTrue(String.join("\n", other.messages()).contains("reveals you"), other.messages().toString());
        assertTrue(bar(bearer).contains("1 revealed"), bar(bearer));
    }
}
