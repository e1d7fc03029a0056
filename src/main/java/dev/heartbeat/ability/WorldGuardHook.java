package dev.heartbeat.ability;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.logging.Logger;

import org.bukkit.Location;

/**
 * The WorldGuard integration: a state flag that lets server staff switch relic
 * abilities off in a region, and a check whether PvP is denied somewhere.
 */
final class WorldGuardHook
{
    /**
     * The flag's name.
     */
    static final String FLAG_NAME = "heartbeat-abilities";

    /**
     * The flag's own object, captured at registration. Null until
     * {@link #registerFlag} got a usable flag.
     */
    private static volatile StateFlag abilitiesFlag;

    /**
     * Registers the flag, or adopts an existing state flag of the same name.
     */
    static void registerFlag(Logger logger)
    {
        // Flags must be registered before WorldGuard loads regions, so this is expected to run
        // early.
        FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
        try
        {
            // Defaults to allow, so regions without the flag set are unaffected.
            StateFlag flag = new StateFlag(FLAG_NAME, true);
            // Throws on a name clash or when the registry is already locked.
            registry.register(flag);
            abilitiesFlag = flag;
        }
        catch (FlagConflictException | IllegalStateException clash)
        {
            // Registration failed; fall back to a flag that already has the name.
            Flag<?> existing = registry.get(FLAG_NAME);
            // Another plugin, or an earlier load of this one, may hold the name; any state flag is
            // reused as it stands.
            if (existing instanceof StateFlag state)
            {
                abilitiesFlag = state;
            }
            else
            {
                // A non-state flag can't be queried for allow or deny.
                logger.warning("Couldn't add the WorldGuard flag " + FLAG_NAME + ": "
                        + clash.getMessage());
            }
        }
    }

    /**
     * Whether {@link #registerFlag} got the flag in.
     */
    static boolean flagRegistered()
    {
        // False means abilitiesAllowed never blocks anything.
        return abilitiesFlag != null;
    }

    private RegionQuery query()
    {
        // A new query per check; it reads current region state.
        return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
    }

    /**
     * Whether abilities are allowed at this location. Always true when the flag
     * isn't registered.
     */
    boolean abilitiesAllowed(Location at)
    {
        // Read once into a local so the null check and use see the same value.
        StateFlag flag = abilitiesFlag;
        // Null association: the check is by location only, not a player's membership or bypass.
        return flag == null
                || query().queryState(BukkitAdapter.adapt(at), null, flag) != StateFlag.State.DENY;
    }

    /**
     * Whether PvP isn't denied at this location.
     */
    boolean pvpAllowed(Location at)
    {
        // Only an explicit DENY blocks; unset or ALLOW both count as allowed.
        return query().queryState(BukkitAdapter.adapt(at), null, Flags.PVP) != StateFlag.State.DENY;
    }
}
