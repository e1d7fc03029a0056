package dev.heartbeat.ability;

import dev.heartbeat.relic.RelicType;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Void Key: teleports the bearer up to {@code teleport-blocks} along their crosshair for a hunger
 * cost, stopping short of the first unbreakable block within that range and never landing in lava.
 * Leaves a burst of portal particles at the point of origin; bearers take no ender pearl damage.
 */
final class VoidKey implements RelicAbility, Listener {

    static final String ID = "void_key";

    /** Candidate spots are stepped along the ray at this resolution. */
    private static final double STEP = 0.5;

    private final AbilityService service;

    VoidKey(AbilityService service) {
        this.service = service;
    }

    @Override
    public String relicId() {
        return ID;
    }

    @Override
    public CompletableFuture<UseResult> use(Player bearer, RelicType relic, AbilityNumbers numbers) {
        // A negative cost is clamped to 0 so it can never add hunger.
        int cost = Math.max(0, (int) numbers.number("hunger-cost"));
        if (bearer.getFoodLevel() < cost) {
            return CompletableFuture.completedFuture(UseResult.fail("abilities.void_key.too-hungry", Placeholder.unparsed("cost", Integer.toString(cost))));
        }

        Location to = destination(bearer, numbers.number("teleport-blocks"));
        if (to == null) {
            return CompletableFuture.completedFuture(UseResult.fail("abilities.void_key.no-space"));
        }
        Location from = bearer.getLocation();
        CompletableFuture<UseResult> result = new CompletableFuture<>();
        // Only spend the hunger on movement that actually happened, on the bearer's own thread.
        bearer.teleportAsync(to, PlayerTeleportEvent.TeleportCause.ENDER_PEARL).whenComplete((moved, error) -> {
            ScheduledTask scheduled = service.plugin().schedulers().entity(bearer, task -> {
                // A null result from a failed teleport counts as not moved, so no hunger is spent.
                if (!Boolean.TRUE.equals(moved)) {
                    result.complete(UseResult.fail("abilities.void_key.blocked"));
                    return;
                }
                bearer.setFoodLevel(Math.max(0, bearer.getFoodLevel() - cost));
                bearer.setFallDistance(0F);
                from.getWorld().spawnParticle(Particle.PORTAL, from.add(0, 1, 0), 40, 0.3, 0.6, 0.3, 0.3);
                bearer.getWorld().spawnParticle(Particle.REVERSE_PORTAL, bearer.getLocation().add(0, 1, 0), 40, 0.3, 0.6, 0.3, 0.05);
                bearer.getWorld().playSound(bearer.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1F, 0.6F);
                service.actionBar(bearer, "abilities.void_key.used", service.relic(ID));
                result.complete(UseResult.success());
            }, () -> result.complete(null));
            if (scheduled == null) { // the bearer could no longer be scheduled on
                result.complete(null);
            }
        });
        return result;
    }

    /** The furthest safe landing spot along the ray, or null when nothing within range qualifies. */
    private Location destination(Player bearer, double range) {
        Location eye = bearer.getEyeLocation();
        Vector direction = eye.getDirection();
        World world = bearer.getWorld();

        // How far the ray travels before striking an unbreakable block.
        double reach = range;
        // Sampled every half block from the eye. The first block with negative hardness caps reach
        // one step before it.
        for (double d = STEP; d <= range; d += STEP) {
            Block block = eye.clone().add(direction.clone().multiply(d)).getBlock();
            if (block.getType().getHardness() < 0) { // negative hardness = unbreakable
                // A barrier at d = 3.5 leaves reach = 3.0.
                reach = d - STEP;
                break;
            }
        }

        // Walk back from the furthest reach to the first spot with room for a two-block-tall player.
        double eyeHeight = bearer.getEyeHeight();
        int ceiling = world.getMinHeight() + world.getLogicalHeight();
        // Starts at reach rounded down to a 0.5 multiple and walks back. A spot within 1 block of
        // the eye is never returned.
        for (double d = Math.floor(reach / STEP) * STEP; d >= 1.0D; d -= STEP) {
            // The eye-height offset turns a point on the ray into a feet position.
            Location point = eye.clone().add(direction.clone().multiply(d)).subtract(0, eyeHeight, 0);
            Block feet = point.getBlock();
            Location spot = feet.getLocation().add(0.5, 0, 0.5); // centred on the block
            spot.setYaw(eye.getYaw());
            spot.setPitch(eye.getPitch());
            // The player's whole footprint must be inside the border, not just their centre.
            if (fits(feet)
                    && feet.getY() >= world.getMinHeight()
                    && feet.getY() + 2 <= ceiling
                    && insideBorder(world, feet)
                    && service.rules().allowedAt(spot)) {
                return spot;
            }
        }
        return null;
    }

    private static boolean insideBorder(World world, Block feet) {
        Location corner = feet.getLocation();
        // All four corners of the feet block are tested, so a spot next to the border is rejected.
        Location opposite = corner.clone().add(1, 0, 1);
        Location mixed = corner.clone().add(1, 0, 0);
        Location otherMixed = corner.clone().add(0, 0, 1);
        WorldBorder border = world.getWorldBorder();
        return border.isInside(corner)
                && border.isInside(opposite)
                && border.isInside(mixed)
                && border.isInside(otherMixed);
    }

    /** Both cells passable and neither lava. */
    private static boolean fits(Block feet) {
        Block head = feet.getRelative(0, 1, 0);
        return feet.isPassable() && head.isPassable()
                && feet.getType() != Material.LAVA && head.getType() != Material.LAVA;
    }

    // --- The pearl kinship ---

    /** Bearers of the Key take no ender pearl damage. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPearl(EntityDamageEvent event) {
        // LOW priority lets higher-priority listeners still act on the event after this cancel.
        if (event.getDamageSource().getDamageType() == DamageType.ENDER_PEARL
                && event.getEntity() instanceof Player player
                && service.isBearer(player, ID)) {
            event.setCancelled(true);
        }
    }
}
