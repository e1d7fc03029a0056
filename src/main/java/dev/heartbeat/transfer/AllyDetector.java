package dev.heartbeat.transfer;

import dev.heartbeat.HeartbeatPlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Team;

/**
 * The only place ally rules are evaluated.
 *
 * <p>Sources backed by other plugins are reached through reflection, so a missing plugin simply
 * counts as "not allies". A source that fails is switched off until the next restart.
 */
public final class AllyDetector {

    private final HeartbeatPlugin plugin;
    /**
     * Holds both unknown names and failed sources, so each warning is logged once per restart.
     */
    private final Set<String> broken = ConcurrentHashMap.newKeySet();
    private final Map<String, Source> sources = new ConcurrentHashMap<>();

    public AllyDetector(HeartbeatPlugin plugin, TrustList trust) {
        this.plugin = plugin;
        // Trust counts in either direction, so one-sided trust is enough.
        this.sources.put("trust", (a, b) -> trust.eitherTrusts(a.getUniqueId(), b.getUniqueId()));
        this.sources.put("scoreboard-teams", AllyDetector::sameTeam);
        this.sources.put("simpleclans", this::simpleClans);
        this.sources.put("towny", this::towny);
        this.sources.put("parties", this::parties);
        this.sources.put("mcmmo", this::mcmmo);
    }

    /** True when {@code a} and {@code b} are allies under any enabled rule. */
    public boolean allies(Player a, Player b) {
        for (String name : plugin.settings().transfer().allySources()) {
            String key = name.toLowerCase(Locale.ROOT);
            Source source = sources.get(key);
            if (source == null) {
                // add returns true only the first time, so an unknown name warns once.
                if (broken.add(key)) {
                    plugin.getLogger().warning("config.yml ally-sources: unknown source '" + name + "'.");
                }
                continue;
            }
            // A source that failed once is skipped for the rest of the run.
            if (broken.contains(key)) continue;
            try {
                if (source.allies(a, b)) return true;
            } catch (Exception | LinkageError e) {
                broken.add(key);
                plugin.getLogger().warning(
                        "Ally source '" + key + "' failed and is switched off until the next restart: " + e);
            }
        }
        return false;
    }

    // Sources

    private static boolean sameTeam(Player a, Player b) {
        Team team;
        try {
            // Team membership is looked up on a's scoreboard only; b counts only if listed in that
            // same team.
            team = a.getScoreboard().getEntryTeam(a.getName());
        } catch (UnsupportedOperationException e) {
            // The scoreboard cannot be read here; treat as no team.
            return false;
        }
        return team != null && team.hasEntry(b.getName());
    }

    private Plugin installed(String pluginName) {
        Plugin hooked = plugin.getServer().getPluginManager().getPlugin(pluginName);
        // A plugin that is loaded but disabled is treated like one that is absent.
        return hooked != null && hooked.isEnabled() ? hooked : null;
    }

    // Invokes a public method on the target's runtime class, resolved through a public declaring type.
    private static Object call(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        return publicMethod(target.getClass(), method, types).invoke(target, args);
    }

    /**
     * The method as declared by a public class or interface in {@code type}'s hierarchy, since
     * invoking it through a non-public implementation class would be refused. Falls back to the
     * first match when no public declaration is found.
     */
    private static Method publicMethod(Class<?> type, String name, Class<?>[] types) throws NoSuchMethodException {
        // getMethod already returns only public methods, but the declaring class may still be
        // non-public.
        Method found = type.getMethod(name, types);
        if (Modifier.isPublic(found.getDeclaringClass().getModifiers())) return found;

        // Walks superclasses and their direct interfaces; interfaces inherited by interfaces are
        // not searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (Modifier.isPublic(c.getModifiers())) {
                try {
                    return c.getMethod(name, types);
                } catch (NoSuchMethodException ignored) {
                }
            }
            for (Class<?> api : c.getInterfaces()) {
                if (Modifier.isPublic(api.getModifiers())) {
                    try {
                        return api.getMethod(name, types);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
        }
        return found; // not public anywhere reachable: the resulting fault is caught per source
    }

    // Loads the class through the owning plugin's class loader and invokes a static method on it.
    private static Object callStatic(Plugin owner, String className, String method,
            Class<?>[] types, Object... args) throws Exception {
        // The owner's class loader is needed because the class lives in another plugin jar.
        Class<?> type = Class.forName(className, true, owner.getClass().getClassLoader());
        return type.getMethod(method, types).invoke(null, args);
    }

    private boolean simpleClans(Player a, Player b) throws Exception {
        Plugin sc = installed("SimpleClans");
        if (sc == null) return false;
        Object manager = call(sc, "getClanManager", new Class<?>[0]);
        Object clanA = call(manager, "getClanByPlayerUniqueId", new Class<?>[] { UUID.class }, a.getUniqueId());
        Object clanB = call(manager, "getClanByPlayerUniqueId", new Class<?>[] { UUID.class }, b.getUniqueId());
        if (clanA == null || clanB == null) return false;
        Object tagB = call(clanB, "getTag", new Class<?>[0]);
        // Same clan tag counts as allies, as does a clan-level ally relation from a's side.
        return Objects.equals(call(clanA, "getTag", new Class<?>[0]), tagB)
                || Boolean.TRUE.equals(call(clanA, "isAlly", new Class<?>[] { String.class }, tagB));
    }

    private boolean towny(Player a, Player b) throws Exception {
        Plugin towny = installed("Towny");
        if (towny == null) return false;
        // Passes player names, not UUIDs, to the static check.
        return Boolean.TRUE.equals(callStatic(towny, "com.palmergames.bukkit.towny.utils.CombatUtil",
                "isAlly", new Class<?>[] { String.class, String.class }, a.getName(), b.getName()));
    }

    private boolean parties(Player a, Player b) throws Exception {
        Plugin parties = installed("Parties");
        if (parties == null) return false;
        Object api = callStatic(parties, "com.alessiodp.parties.api.Parties", "getApi", new Class<?>[0]);
        Object playerA = call(api, "getPartyPlayer", new Class<?>[] { UUID.class }, a.getUniqueId());
        Object playerB = call(api, "getPartyPlayer", new Class<?>[] { UUID.class }, b.getUniqueId());
        // A player with no party record is never an ally.
        if (playerA == null || playerB == null) return false;
        Object partyA = call(playerA, "getPartyId", new Class<?>[0]);
        // Equal party IDs mean same party; a null ID on a's side never matches.
        return partyA != null && partyA.equals(call(playerB, "getPartyId", new Class<?>[0]));
    }

    private boolean mcmmo(Player a, Player b) throws Exception {
        Plugin mcmmo = installed("mcMMO");
        if (mcmmo == null) return false;
        return Boolean.TRUE.equals(callStatic(mcmmo, "com.gmail.nossr50.api.PartyAPI", "inSameParty",
                new Class<?>[] { Player.class, Player.class }, a, b));
    }

    /** One rule. Throws are fine: {@link #allies} turns one into a switched-off source. */
    @FunctionalInterface
    private interface Source {
        boolean allies(Player a, Player b) throws Exception;
    }
}
