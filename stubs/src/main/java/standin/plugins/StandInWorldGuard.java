// Stand-in server implementation (not WorldGuard): the "WorldGuard" plug-in and its flag state.
package standin.plugins;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Regions are one global area: a flag state set with {@link #setState} holds everywhere; an unset
 * flag answers its default. Flags register until this plug-in enables (as WorldGuard locks them).
 */
public final class StandInWorldGuard extends JavaPlugin {

    private static final Map<String, Flag<?>> FLAGS = new ConcurrentHashMap<>();
    private static final Map<String, StateFlag.State> STATES = new ConcurrentHashMap<>();
    private static volatile boolean locked;

    static {
        reset();
    }

    private static final FlagRegistry REGISTRY = new FlagRegistry() {
        @Override
        public void register(final Flag<?> flag) throws FlagConflictException {
            if (locked) {
                throw new IllegalStateException("New flags cannot be registered at this time");
            }
            if (FLAGS.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
                throw new FlagConflictException("A flag already exists by the name " + flag.getName());
            }
        }

        @Override
        public Flag<?> get(final String name) {
            return FLAGS.get(name.toLowerCase(Locale.ROOT));
        }
    };

    /**
     * Location and subject are ignored, unlike WorldGuard, which answers by the regions at the
     * location and the subject's membership of them.
     */
    private static final RegionQuery QUERY = (location, associable, flags) -> {
        StateFlag.State result = null;
        for (final StateFlag flag : flags) {
            final StateFlag.State state = STATES.getOrDefault(flag.getName().toLowerCase(Locale.ROOT),
                    flag.getDefault());
            if (state == StateFlag.State.DENY) {
                return state;
            }
            if (state == StateFlag.State.ALLOW) {
                result = state;
            }
        }
        return result;
    };

    private static final WorldGuardPlatform PLATFORM = () -> () -> QUERY;

    public static FlagRegistry registry() {
        return REGISTRY;
    }

    public static WorldGuardPlatform platform() {
        return PLATFORM;
    }

    /** Sets a flag's state everywhere (by flag name); null unsets it. */
    public static void setState(final String flag, final StateFlag.State state) {
        if (state == null) {
            STATES.remove(flag.toLowerCase(Locale.ROOT));
        } else {
            STATES.put(flag.toLowerCase(Locale.ROOT), state);
        }
    }

    /** Back to WorldGuard's own flags, no states, registration open. */
    public static void reset() {
        FLAGS.clear();
        // Only PVP is preloaded here, while WorldGuard's registry starts with all of its built-in
        // flags.
        FLAGS.put(Flags.PVP.getName(), Flags.PVP);
        STATES.clear();
        locked = false;
    }

    @Override
    public void onLoad() {
        reset();
    }

    @Override
    public void onEnable() {
        locked = true;
    }
}
