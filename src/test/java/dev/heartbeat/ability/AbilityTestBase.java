package dev.heartbeat.ability;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.heartbeat.PluginTestBase;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;

import standin.entity.StandInPlayer;
import standin.world.StandInWorld;

/** Bearers given a relic by command, and the right-click that uses it. */
abstract class AbilityTestBase extends PluginTestBase {

    /** A player who joins and is given the relic, which lands in the main hand. */
    protected StandInPlayer bearer(String name, String relicId) {
        StandInPlayer player = server.join(name);
        console("hb give " + name + " " + relicId);
        // Stops here if the give did not reach this player.
        assertTrue(plugin.relics().record(relicId).isHeldBy(player.getUniqueId()), relicId + " given");
        // Drops the join and give output so that later checks see only what follows.
        player.clearReceived();
        return player;
    }

    /** A right-click on air with the main hand's item, as the game fires it. */
    protected void use(StandInPlayer player) {
        // Cleared before each use, so bar() holds only this use's replies.
        player.clearReceived();
        // Null clicked block and face, as with a click on air.
        fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(),
                null, null, EquipmentSlot.HAND));
    }

    /** One pass of the carry loop. */
    protected void carry() {
        // A pass is taken as 10 ticks, with settle() letting its queued work finish.
        server.tick(10);
        settle();
    }

    protected static void move(StandInPlayer player, Location to) {
        player.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    protected static String bar(StandInPlayer player) {
        return String.join("\n", player.actionBars());
    }

    protected StandInWorld world() {
        return server.defaultWorld();
    }

    /** On the ground at x, z of the default world, facing south. */
    protected Location at(double x, double z) {
        // GROUND + 1 is standing on top of the ground block.
        return new Location(world(), x, StandInWorld.GROUND + 1, z, 0, 0);
    }

    protected static DamageSource hitBy(DamageType type, Entity attacker) {
        // Cause and direct entity are both the attacker, as in a melee hit.
        return DamageSource.builder(type).withCausingEntity(attacker).withDirectEntity(attacker).build();
    }
}
