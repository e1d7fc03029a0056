package dev.heartbeat.ability;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.config.Settings;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Where abilities work and whom they may touch: {@code abilities.*} in config.yml, the WorldGuard
 * flag and PvP state when WorldGuard is there, and claim protection.
 */
public final class AbilityRules {

    /** Set once the flag registration reached WorldGuard; only then is {@link WorldGuardHook} loaded. */
    private static volatile boolean hooked;

    private final HeartbeatPlugin plugin;
    /** Null without WorldGuard, so its classes are never touched then. */
    private final WorldGuardHook worldGuard;

    AbilityRules(HeartbeatPlugin plugin) {
        this.plugin = plugin;
        // The hook is read once, here, so these rules must be built after registerWorldGuardFlag
        // has run.
        this.worldGuard = hooked ? new WorldGuardHook() : null;
    }

    /**
     * Registers the {@code heartbeat-abilities} flag when WorldGuard is installed. Runs in onLoad,
     * where no plug-in is enabled yet, so presence is asked rather than enabled state.
     */
    public static void registerWorldGuardFlag(HeartbeatPlugin plugin) {
        // Presence is checked by name only.
        if (plugin.getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            return;
        }
        try {
            // hooked is set only after this returns. A LinkageError, such as a missing API class,
            // leaves it false, so WorldGuardHook is never built.
            WorldGuardHook.registerFlag(plugin.getLogger());
            hooked = true;
        } catch (LinkageError e) {
            plugin.getLogger().warning("WorldGuard is installed but its API couldn't be reached ("
                    + e + "); the " + WorldGuardHook.FLAG_NAME + " flag and PvP checks are off.");
        }
    }

    /** Whether abilities work here: switched on, not in a disabled world, not denied by the flag. */
    public boolean allowedAt(Location at) {
        Settings.Abilities settings = plugin.settings().abilities();
        // A location without a world is never allowed, and this check also guards the getName
        // call.
        return settings.enabled() && at.getWorld() != null
                && !settings.disabledWorlds().contains(at.getWorld().getName())
                && (!settings.worldGuard() || worldGuard == null || worldGuard.abilitiesAllowed(at));
    }

    /**
     * Whether a bearer's ability may touch the target: never the bearer, abilities allowed at both
     * ends, and for players PvP allowed at both ends and no claim protection.
     */
    public boolean canAffect(UUID bearerId, Location bearerAt, LivingEntity target) {
        if (target.getUniqueId().equals(bearerId)) {
            return false;
        }
        Location at = target.getLocation();
        if (!allowedAt(bearerAt) || !allowedAt(at)) {
            return false;
        }
        if (!(target instanceof Player player)) {
            return true;
        }
        // Claim protection is checked for players only; mobs are always fair game once the places
        // pass.
        if (plugin.transfers().protection().isProtected(player.getUniqueId())) {
            return false;
        }
        // PvP must be allowed at both the bearer's and the target's location.
        return !plugin.settings().abilities().worldGuard() || worldGuard == null
                || (worldGuard.pvpAllowed(bearerAt) && worldGuard.pvpAllowed(at));
    }

    /** Hearts as damage points, capped at {@code abilities.max-damage-percent} of the target's max health. */
    public double damage(double hearts, LivingEntity target) {
        AttributeInstance max = target.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute, the target's current health is the base for the cap.
        double cap = (max == null ? target.getHealth() : max.getValue())
                * plugin.settings().abilities().maxDamagePercent() / 100;
        // For example, 6 hearts on a 20-health target at 75 percent deal 12, capped at 15.
        return Math.max(0, Math.min(hearts * 2, cap));
    }
}
